package com.renrolin.tista;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import couponserver.CouponServer;

/**
 * Starts the coupon server replacement once and points the app at it; call server() from a
 * @BeforeClass, before Robolectric creates TistaApplication.
 */
public final class TestSupport {

    private static CouponServer server;

    private TestSupport() {
    }

    public static synchronized CouponServer server() {
        if (server == null) {
            server = CouponServer.start(0);
            System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, server.getBaseUrl());
        }
        return server;
    }

    /**
     * Lets background requests finish and runs what they post to the main looper, until the
     * condition holds (at most 30 s).
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** Runs steps with the app pointed at a test server answering method with code and json. */
    public static void withServer(String method, int code, String json, Steps steps) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/" + method, ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String target = System.getProperty(TistaApplication.TARGET_HOST_PROPERTY);
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        try {
            steps.run();
        } finally {
            System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, target);
            server.stop(0);
        }
    }
}
