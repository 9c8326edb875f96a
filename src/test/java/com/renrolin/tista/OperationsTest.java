/*
 * Tests the app's network operations against a shared coupon server, and against a local stub HTTP
 * server for malformed or failing answers. Each test drives operations through run(), which starts
 * an operation and blocks until its listener reports it finished, so results can be asserted
 * straight after. Before each test a per-test device uuid is stored in preferences, and the
 * server's records, such as logTexts(uuid), are looked up by that uuid. stub() and
 * pointAtClosedPort() redirect later operations by changing the target host system property, and
 * restoreServer() points it back at the shared server after every test.
 */
package com.renrolin.tista;

import android.app.Application;

import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.data.entities.Category;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.entities.DetailedCoupon;
import com.renrolin.tista.data.entities.DetailedShop;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.data.entities.Shop;
import com.renrolin.tista.data.entities.openingHours.OpeningHours;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.GetActiveCouponsOperation;
import com.renrolin.tista.net.operations.GetBeaconOperation;
import com.renrolin.tista.net.operations.GetCategoriesOperation;
import com.renrolin.tista.net.operations.GetDetailedCouponOperation;
import com.renrolin.tista.net.operations.GetDetailedShopOperation;
import com.renrolin.tista.net.operations.GetOpeningHoursOperation;
import com.renrolin.tista.net.operations.GetSettingsOperation;
import com.renrolin.tista.net.operations.GetShopsOperation;
import com.renrolin.tista.net.operations.PostLogFileOperation;
import com.renrolin.tista.net.operations.PostSettingsOperation;
import com.renrolin.tista.net.operations.SubscribeAllOperation;
import com.renrolin.tista.net.operations.UnsubscribeOperation;
import com.renrolin.tista.net.operations.UseCouponOperation;
import com.renrolin.tista.utils.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import couponserver.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies the Application, preferences and Android framework classes that
 * the operations need on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    /**
     * Gives the running method's name, which freshDevice() uses to build a distinct device uuid
     * per test.
     */
    @Rule
    public final TestName name = new TestName();

    /**
     * Static so that one server instance serves every test in the class; tests keep it for its
     * base URL and for reading back what was posted.
     */
    private static CouponServer server;
    private Application app;
    private String uuid;
    /**
     * Created lazily by stub() and null until a test calls it; restoreServer() stops it only when
     * it exists.
     */
    private HttpServer stub;
    /**
     * Volatile because the test thread writes these two fields while the HttpServer's own dispatch
     * thread reads them when it answers a request.
     */
    private volatile int stubStatus;
    private volatile String stubBody;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void freshDevice() {
        app = RuntimeEnvironment.getApplication();
        // For example, "OperationsTest.beaconCouponsAreFetched"; because each method gets its own
        // id, state one test leaves on the server does not show up in another.
        uuid = "OperationsTest." + name.getMethodName();
        // Stored before any operation runs, so each request in the test is made as this device.
        FileManager.getInstance(app).putExtra("pref_device_uuid", uuid).commit();
    }

    @After
    public void restoreServer() {
        if (stub != null) {
            stub.stop(0);
        }
        // Runs even when the test never redirected, so every test starts against the shared server
        // whatever the previous one did with stub() or pointAtClosedPort().
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, server.getBaseUrl());
    }

    @Test
    public void settingsAreReadWithBeaconsAndPostedBack() throws Exception {
        Settings settings = run(new GetSettingsOperation(app)).getResult();
        assertTrue(settings.getDeviceId() >= 4217);
        assertEquals("prod", settings.getMode());
        // A fresh device starts subscribed to all nine categories, the same ids that
        // GetCategoriesOperation lists.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9), settings.getCategoryIds());
        assertEquals("Ranging", settings.getBeaconConfig().getScanType());
        assertEquals(5.0, settings.getBeaconConfig().getDistance(), 0);
        List<BeaconEntity> beacons = settings.getBeaconList();
        assertEquals(3, beacons.size());
        assertEquals("D1:2C:3B:4A:5E:01", beacons.get(0).getMac());
        assertEquals(Integer.valueOf(100), beacons.get(0).getMajor());
        assertEquals(Integer.valueOf(1), beacons.get(0).getMinor());

        // Changes several fields locally and posts the whole object; the operation reports
        // Boolean.TRUE when the server accepts it.
        settings.setCategoryIds(Arrays.asList(3, 7));
        settings.setRangeId(1);
        settings.setGenderId(Settings.GENDER_MALE);
        settings.setDateOfBirth("1990-05-17");
        settings.setMaxCoupons(3);
        assertEquals(Boolean.TRUE, run(new PostSettingsOperation(app, settings)).getResult());

        // Reads the settings again to prove that the server kept each posted value and did not
        // assign a new device id.
        Settings stored = run(new GetSettingsOperation(app)).getResult();
        assertEquals(Arrays.asList(3, 7), stored.getCategoryIds());
        assertEquals(1, stored.getRangeId());
        assertEquals(Settings.GENDER_MALE, stored.getGenderId());
        assertEquals("1990-05-17", stored.getDateOfBirth());
        assertEquals(3, stored.getMaxCoupons());
        assertEquals(settings.getDeviceId(), stored.getDeviceId());
    }

    @Test
    public void unsubscribeHidesACouponAndSubscribeAllBringsItBack() throws Exception {
        // Unsubscribing coupon 1 drops it from the general list until SubscribeAllOperation
        // restores every subscription.
        assertEquals(Boolean.TRUE, run(new UnsubscribeOperation(app, 1)).getResult());
        assertFalse(ids(coupons("", "general")).contains(1));
        assertEquals(Boolean.TRUE, run(new SubscribeAllOperation(app)).getResult());
        assertTrue(ids(coupons("", "general")).contains(1));
    }

    @Test
    public void logFileIsPostedAndDeletedOnlyWhenTheServerSaysOk() throws Exception {
        File log = BeaconLogger.getLogFile();
        // The parent directory may not exist yet in a fresh test environment, and FileWriter would
        // fail without it.
        log.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("first line\nsecond line\n");
        }
        assertEquals(Boolean.TRUE, run(new PostLogFileOperation(app)).getResult());
        // A successful post sends the whole text once and then empties the file to zero length.
        assertEquals(Collections.singletonList("first line\nsecond line\n"), server.logTexts(uuid));
        assertEquals(0, log.length());

        try (FileWriter writer = new FileWriter(log)) {
            writer.write("kept\n");
        }
        // HTTP 200 with a Status other than OK gives FALSE rather than a network or JSON error.
        stub(200, "{\"Status\":\"ERROR\"}");
        assertEquals(Boolean.FALSE, run(new PostLogFileOperation(app)).getResult());
        // With nothing listening, the result is null instead of FALSE and the status is
        // ERROR_NETWORK.
        pointAtClosedPort();
        PostLogFileOperation offline = run(new PostLogFileOperation(app));
        assertNull(offline.getResult());
        assertEquals(Result.ERROR_NETWORK, offline.getResultStatus());
        // 5 is the byte length of "kept\n", which shows that neither failed post touched the file.
        assertEquals(5, log.length());
    }

    @Test
    public void shopsAreListedSearchedAndDetailed() throws Exception {
        // A null search returns all six shops.
        List<Shop> shops = run(new GetShopsOperation(app, null)).getList();
        assertEquals(6, shops.size());
        assertEquals("Ærlig Kaffebar", shops.get(0).getTitle());
        // The lower-case search still matches "Nordlys Elektro", shop 3, and nothing else.
        List<Shop> found = run(new GetShopsOperation(app, "elektro")).getList();
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getId());

        DetailedShop shop = run(new GetDetailedShopOperation(app, 3)).getResult();
        assertEquals("Nordlys Elektro", shop.getTitle());
        assertEquals("Storgata 16, 0155 Oslo", shop.getAddress());
        assertEquals("+47 22 00 10 03", shop.getPhone());
        assertTrue(shop.getImageUrl().contains("/images/"));
        assertEquals("Phones, headphones, computers and repairs.", shop.getBusiness().getDescription());
        assertEquals("https://nordlys-elektro.example.com", shop.getBusiness().getWebUrl());
    }

    @Test
    public void categoriesAndOpeningHoursAreRead() throws Exception {
        // The category list holds the same nine ids that a fresh device is subscribed to.
        List<Category> categories = run(new GetCategoriesOperation(app)).getList();
        assertEquals(9, categories.size());
        assertEquals(1, categories.get(0).getId());
        assertEquals("Home and interior", categories.get(0).getTitle());

        OpeningHours hours = run(new GetOpeningHoursOperation(app)).getResult();
        // Seven entries from Monday onward; the seventh, index 6, reads "Closed".
        assertEquals(7, hours.getTimeList().size());
        assertEquals("Monday", hours.getTimeList().get(0).getDay());
        assertEquals("10:00 - 20:00", hours.getTimeList().get(0).getTime());
        assertEquals("Closed", hours.getTimeList().get(6).getTime());
        assertTrue(hours.getDeviation().getDeviation().startsWith("Closed on public holidays"));
        assertTrue(hours.getDeviation().getDeviationShops().startsWith("Ærlig Kaffebar"));
    }

    @Test
    public void couponListsComeByTypeSearchAndGroupOrder() throws Exception {
        // The "limited" type holds coupons 3 and 4, and the search text "bun" keeps only coupon 4.
        assertEquals(Arrays.asList(3, 4), ids(coupons("", "limited")));
        assertEquals(Collections.singletonList(4), ids(coupons("bun", "limited")));

        Settings settings = run(new GetSettingsOperation(app)).getResult();
        // Narrows the subscription to category 2 and opens coupon 5's details before listing,
        // which is what puts coupon 5 at the head of the list as HISTORY.
        settings.setCategoryIds(Collections.singletonList(2));
        run(new PostSettingsOperation(app, settings));
        run(new GetDetailedCouponOperation(app, 5));
        // The 300 passed here shows up in image links as "/images/300/"; the coupons() helper
        // passes 0 instead.
        List<Coupon> general = run(new GetActiveCouponsOperation(app, null, "", 300, "general")).getList();
        // Expected order is history first, then coupons from subscribed categories, then other
        // active ones: 5, 1, 2.
        assertEquals(Arrays.asList(5, 1, 2), ids(general));
        assertEquals(Coupon.Type.HISTORY, general.get(0).getType());
        assertEquals(Coupon.Type.CATEGORIES, general.get(1).getType());
        assertEquals(Coupon.Type.ACTIVE, general.get(2).getType());
        assertTrue(general.get(1).getImage().getLink().contains("/images/300/"));
        assertEquals("Ærlig Kaffebar", general.get(1).getCompanyName());
    }

    @Test
    public void couponDetailsAndUseSucceedOnceThenFail() throws Exception {
        // An unused coupon is STATUS_VALID and has no use date.
        DetailedCoupon details = run(new GetDetailedCouponOperation(app, 1)).getResult();
        assertEquals("Two coffees for one", details.getTitle());
        assertEquals(DetailedCoupon.STATUS_VALID, details.getStatus());
        assertEquals("Storgata 12, 0155 Oslo", details.getAddress());
        assertEquals("59.9127", details.getLatitude());
        assertNull(details.getUseDate());

        // The first use succeeds, adds one to the hit count and sets a use date; a second use
        // returns STATUS_ERROR and leaves the count unchanged.
        DetailedCoupon used = run(new UseCouponOperation(app, 1)).getResult();
        assertEquals(DetailedCoupon.STATUS_SUCCESS, used.getStatus());
        assertEquals(details.getHitCount() + 1, used.getHitCount());
        assertNotNull(used.getUseDate());
        DetailedCoupon again = run(new UseCouponOperation(app, 1)).getResult();
        assertEquals(DetailedCoupon.STATUS_ERROR, again.getStatus());
        assertEquals(used.getHitCount(), again.getHitCount());
    }

    @Test
    public void beaconCouponsAreFetched() throws Exception {
        // The MAC is the first beacon in the default settings; the server answers with coupons 1
        // and 4 for it.
        GetBeaconOperation operation = run(new GetBeaconOperation(app, new BeaconEvent("D1:2C:3B:4A:5E:01", 1.5)));
        assertEquals(Result.SUCCESS, operation.getResultStatus());
        assertEquals(Arrays.asList(1, 4), ids(operation.getList()));
    }

    @Test
    public void noServerIsANetworkError() throws Exception {
        // Nothing listens on the chosen port, so the status is ERROR_NETWORK and no result is
        // kept.
        pointAtClosedPort();
        GetSettingsOperation operation = run(new GetSettingsOperation(app));
        assertEquals(Result.ERROR_NETWORK, operation.getResultStatus());
        assertNull(operation.getResult());
    }

    @Test
    public void answersThatAreNotTheExpectedJsonAreErrors() throws Exception {
        // HTML and a JSON array both count as ERROR_JSON; a 500 status gives ERROR_SERVER even
        // though its body looks like a valid shop list.
        stub(200, "<html>maintenance</html>");
        assertEquals(Result.ERROR_JSON, run(new GetShopsOperation(app, null)).getResultStatus());
        stub(200, "[1, 2]");
        assertEquals(Result.ERROR_JSON, run(new GetShopsOperation(app, null)).getResultStatus());
        stub(500, "{\"ShopList\": []}");
        assertEquals(Result.ERROR_SERVER, run(new GetShopsOperation(app, null)).getResultStatus());

        // Valid JSON that lacks each operation's expected fields; the operation's simple class
        // name is the assertion message, so a failure names the operation that did not report
        // ERROR_JSON.
        stub(200, "{\"Status\": \"OK\"}");
        List<AbstractAsyncOperation<?>> unwrapped = Arrays.<AbstractAsyncOperation<?>>asList(
                new GetSettingsOperation(app), new GetShopsOperation(app, null),
                new GetDetailedShopOperation(app, 1), new GetCategoriesOperation(app),
                new GetOpeningHoursOperation(app), new GetActiveCouponsOperation(app, null, "", 0, "general"),
                new GetDetailedCouponOperation(app, 1));
        for (AbstractAsyncOperation<?> operation : unwrapped) {
            run(operation);
            assertEquals(operation.getClass().getSimpleName(), Result.ERROR_JSON, operation.getResultStatus());
            assertNull(operation.getResult());
        }
    }

    /**
     * Fails the calling test unless the list request succeeded; it passes 0 where the image size
     * goes.
     */
    private List<Coupon> coupons(String search, String type) throws Exception {
        GetActiveCouponsOperation operation = run(new GetActiveCouponsOperation(app, null, search, 0, type));
        assertEquals(Result.SUCCESS, operation.getResultStatus());
        return operation.getList();
    }

    /**
     * Keeps the list order, so tests can assert the order of coupons as well as which ones came
     * back.
     */
    private static List<Integer> ids(List<? extends Coupon> coupons) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Coupon coupon : coupons) {
            ids.add(coupon.getId());
        }
        return ids;
    }

    /** Starts the operation as the app does and waits for its listeners to be told. */
    static <T extends AbstractAsyncOperation<?>> T run(T operation) throws Exception {
        // A one-element array lets the anonymous listener change a flag held by a final local
        // variable.
        final boolean[] finished = {false};
        operation.addListener(new AsyncOperationListener() {
            @Override
            public void onOperationStarted(AbstractAsyncOperation<?> operation) {
            }

            @Override
            public void onOperationFinished(AbstractAsyncOperation<?> operation) {
                finished[0] = true;
            }
        });
        // Starts the operation the same way the app does; waitUntil then holds until
        // onOperationFinished has set the flag, so getResult and getResultStatus are final when
        // the caller reads them.
        operation.executeOperation();
        TestSupport.waitUntil(() -> finished[0]);
        return operation;
    }

    static void pointAtClosedPort() throws IOException {
        int port;
        // Binding port 0 gets a free port from the system; the socket closes when the try block
        // ends, so later connections to that port fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, "http://127.0.0.1:" + port + "/api/");
    }

    /** Points the app at a server that answers every request with status and body. */
    private void stub(int status, String body) throws IOException {
        stubStatus = status;
        stubBody = body;
        // Only the first call in a test creates and starts the server; later calls just swap
        // status and body, which the handler reads again for every request.
        if (stub == null) {
            stub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            stub.createContext("/", exchange -> {
                // The length is taken from the UTF-8 bytes, not the characters, so the
                // Content-Length header matches what is written; for example "[1, 2]" is 6 bytes.
                byte[] bytes = stubBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(stubStatus, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            stub.start();
        }
        // Every operation run after this call goes to the stub until restoreServer() resets the
        // property.
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY,
                "http://127.0.0.1:" + stub.getAddress().getPort() + "/api/");
    }
}
