package com.renrolin.tista;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the coupon server replacement: SplashActivity as the
 * launcher starts it, then the activity the splash leads to, whose texts it prints. Run it with
 * the README's start command; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Test
    public void start() throws Exception {
        Intent next = StartTest.launch();
        Activity arrived = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        final long end = System.currentTimeMillis() + 3000;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > end);
        System.out.println("Arrived at " + arrived.getClass().getSimpleName() + ", showing:");
        for (String text : TestSupport.texts(arrived.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
