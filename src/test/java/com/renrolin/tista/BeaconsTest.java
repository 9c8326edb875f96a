/*
 * Robolectric tests that drive the beacon features end to end: the boot manager and BeaconService,
 * the ranging and monitoring paths, the daily coupon cap, the distance resolver and the log
 * upload. The shared TestSupport server is the default target host, while a second local
 * HttpServer answers canned JSON and records request paths. AsyncTasks are rerouted to counted
 * daemon threads so settle() can wait until the main looper and every background operation are
 * idle. opened() then reads the activities the app started, and reset() stops all scanning and
 * restores the host after each test.
 */
package com.renrolin.tista;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.renrolin.tista.beacons.BeaconBootManager;
import com.renrolin.tista.beacons.BeaconBootsTrap;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.beacons.BeaconService;
import com.renrolin.tista.beacons.simple.BeaconMonitoringService;
import com.renrolin.tista.beacons.simple.RangingDistanceResolver;
import com.renrolin.tista.beacons.smart.EstimoteBeaconManager;
import com.renrolin.tista.receivers.LoggingAlarmReceiver;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.UuidFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconsTest {

    /**
     * All test beacons share this proximity UUID and differ by major, minor and MAC.
     */
    private static final UUID BEACON_UUID = UUID.fromString("0c6b7f4e-3a52-4d1e-9b8a-5f2e1d7c4a10");
    private static final int NEAR = -59, MID = -65, FAR = -80;  // about 1.0 m, 2.0 m and 9 m

    /**
     * Second server for canned answers; every path gets otherAnswer.
     */
    private static HttpServer other;
    private static String otherAnswer;
    /**
     * Synchronized because the server's handler threads add entries while the test thread reads
     * them.
     */
    private static final List<String> otherRequests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Daemon threads, so a stuck task cannot keep the JVM alive after the tests.
     */
    private static final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task);
        t.setDaemon(true);
        return t;
    });
    /**
     * Counts tasks that have been handed over but not finished; settle waits for zero.
     */
    private static final AtomicInteger running = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    private BeaconMonitoringService monitoring;
    private EstimoteBeaconManager smart;

    @BeforeClass
    public static void startServers() throws Exception {
        // Starts the shared server, which stays the default target host.
        TestSupport.server();
        // Port 0 lets the OS pick a free port, which answering() reads back.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            otherRequests.add(ex.getRequestURI().getPath());
            // Every request gets a 200 with the current canned JSON, whatever its path.
            byte[] body = otherAnswer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
    }

    @AfterClass
    public static void stopOther() {
        other.stop(0);
    }

    /** Runs the app's AsyncTasks on counted threads, so settle() knows when none is left. */
    @Before
    public void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counting before handing off closes the gap in which a task is queued but not yet
            // running, so settle cannot see zero too early.
            running.incrementAndGet();
            threads.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The finally block keeps the count right even when a task throws.
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void reset() {
        // Clears the fake scan so no beacon carries over into the next test.
        BeaconManager.setBeaconsInRange(null);
        BeaconBootsTrap.stopBeaconMonitoring();
        if (monitoring != null) {
            monitoring.stopMonitoring();
        }
        if (smart != null) {
            smart.stopMonitoring();
        }
        // Tests that switched to the canned server through answering() get the shared server back
        // here.
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, TestSupport.server().getBaseUrl());
        BeaconLogger.enableLoggingToFile(false);
        // Deleting the log keeps the log tests independent of each other.
        BeaconLogger.getLogFile().delete();
        otherRequests.clear();
    }

    @Test
    public void settingsWithBeaconsStartForegroundServiceThatRangesUntilStopped() throws Exception {
        // BLE is present and fine location is granted, which the service needs to scan.
        allowScan(true, true);
        ServiceController<BeaconService> service = startService();
        // A foreground start must post a notification that has an icon.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
        assertTrue(BeaconBootsTrap.isRunning());
        inRange(beacon(1, FAR));  // ScanType Ranging: a far beacon is not passed (monitoring would pass it)
        assertEquals(Collections.emptyList(), opened());
        // After destroy, scanning has stopped, so even a near beacon opens nothing.
        service.destroy();
        assertFalse(BeaconBootsTrap.isRunning());
        inRange(beacon(1, NEAR));
        assertEquals(Collections.emptyList(), opened());
    }

    @Test
    public void rangedBeaconsOpenTheirCouponsOverMainUpToTheDailyCap() throws Exception {
        // Caps the day at three coupons.
        FileManager.getInstance(app).putExtra(FileManager.KEY_MAX_COUPONS, 3).commit();
        allowScan(true, true);
        startService();
        inRange(beacon(1, MID), beacon(2, MID));  // inside 80% of beacon 2's 5 m, not of beacon 1's 2 m
        // Each coupon opens MainActivity and then its details; beacon 2 yields coupons 2 and 3.
        assertEquals(Arrays.asList("MainActivity", "ActivityCouponDetails 2", "MainActivity",
                "ActivityCouponDetails 3"), opened());
        inRange(beacon(1, NEAR), beacon(2, NEAR));  // beacon 2 again within the timeout: not passed
        assertEquals(Arrays.asList("MainActivity", "ActivityCouponDetails 1"), opened());
        // Two coupons from beacon 2 plus one from beacon 1 reach the cap of three.
        assertEquals(3, FileManager.getInstance(app).getIntExtra(FileManager.KEY_DAILY_COUPONS, 0));
        inRange(beacon(3, NEAR));  // the cap is reached: nothing more opens today
        assertEquals(Collections.emptyList(), opened());
        assertEquals(3, FileManager.getInstance(app).getIntExtra(FileManager.KEY_DAILY_COUPONS, 0));
    }

    @Test
    public void smartManagerWithAnEmptyListPassesNearBeaconsOnceAndStopsOrRestartsCleanly() throws Exception {
        FileManager.getInstance(app).putExtra(FileManager.KEY_MAX_COUPONS, 10).commit();
        // An empty beacon list, so the default range applies to every beacon.
        smart = new EstimoteBeaconManager(app, Collections.<BeaconEntity>emptyList());
        smart.startMonitoring();
        smart.stopMonitoring();  // before the service is ready
        // Settling between calls lets each asynchronous start or stop complete before the next
        // call.
        settle();
        smart.startMonitoring();
        settle();
        smart.startMonitoring();  // again, without a stop
        inRange(beacon(3, NEAR));  // inside the default 5 m
        // Beacon 3 yields coupon 5.
        assertEquals(Arrays.asList("MainActivity", "ActivityCouponDetails 5"), opened());
        Thread.sleep(1100);  // past the action's one-second repeat filter
        // An empty scan opens nothing.
        inRange();
        assertEquals(Collections.emptyList(), opened());
    }

    @Test
    public void monitoringPassesEveryEnteredBeaconAtAnyDistance() throws Exception {
        FileManager.getInstance(app).putExtra(FileManager.KEY_MAX_COUPONS, 10).commit();
        // The simple monitoring service, started directly without BeaconService.
        monitoring = new BeaconMonitoringService(app, null);
        monitoring.startMonitoring();
        // Far beacons still pass, because monitoring ignores distance.
        inRange(beacon(1, FAR), beacon(3, FAR));
        List<String> opened = opened();
        // Sorted because the two beacons' answers can arrive in either order: beacon 1 gives
        // coupon 1, beacon 3 gives coupons 4 and 5, and each coupon brings a MainActivity.
        Collections.sort(opened);
        assertEquals(Arrays.asList("ActivityCouponDetails 1", "ActivityCouponDetails 4",
                "ActivityCouponDetails 5", "MainActivity", "MainActivity", "MainActivity"), opened);
        // The empty scan counts as leaving, so the next scan enters beacon 3 again and passes it a
        // second time.
        inRange();
        inRange(beacon(3, FAR));
        assertEquals(Arrays.asList("MainActivity", "ActivityCouponDetails 5"), opened());
    }

    @Test
    public void rangingPassesOnlyInside80PercentAgainAfterTimeoutOrLeaving() throws Exception {
        List<BeaconEvent> passed = new ArrayList<>();
        RangingDistanceResolver resolver = new RangingDistanceResolver(passed::add);
        // 4.0 of 5.0 m is exactly 80 percent, which does not count as inside.
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 4.0), 5.0);
        assertEquals(0, passed.size());
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 3.9), 5.0);
        // 1.0 m right after a pass is within the timeout, so the beacon is not passed again.
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 1.0), 5.0);
        assertEquals(1, passed.size());
        // 6.0 m is outside the range, so the next 3.9 m reading counts as a new entry.
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 6.0), 5.0);
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 3.9), 5.0);
        assertEquals(2, passed.size());
        // The sleep outlasts the short timeout set here, so the same beacon passes again without
        // leaving.
        resolver.setTimeout(5);
        Thread.sleep(10);
        resolver.rangingEvent(new BeaconEvent(BEACON_UUID, 3.9), 5.0);
        assertEquals(3, passed.size());
    }

    @Test
    public void noServiceWithoutBeaconsOrOffline() throws Exception {
        // Settings without a Beacons list must not start the service.
        answering("{\"Settings\": {\"MaxCouponCount\": 5}}");
        BeaconBootManager.startBeaconMonitoring(app);
        settle();
        // A beacon without a uuid must not start it either.
        answering("{\"Settings\": {}, \"Beacons\": [{\"Beacon\": {\"id\": 1, \"title\": \"no uuid\"}}]}");
        BeaconBootManager.startBeaconMonitoring(app);
        settle();
        // Both calls reached the settings endpoint, so the service was refused after the settings
        // were fetched.
        assertEquals(2, Collections.frequency(otherRequests, "/api/settings.json"));
        assertNull(shadowOf(app).getNextStartedService());
        // Back on the shared server, a missing active network must also keep the service from
        // starting.
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, TestSupport.server().getBaseUrl());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BeaconBootManager.startBeaconMonitoring(app);
        settle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void scanNeedsBleAndLocationPermission() throws Exception {
        // Without BLE, the service starts but does not scan.
        allowScan(false, true);
        ServiceController<BeaconService> service = startService();
        assertFalse(BeaconBootsTrap.isRunning());
        allowScan(true, false);
        // Each startCommand checks again; start ids 2 and 3 follow the first one.
        service.startCommand(0, 2);
        assertFalse(BeaconBootsTrap.isRunning());
        allowScan(true, true);
        service.startCommand(0, 3);
        assertTrue(BeaconBootsTrap.isRunning());
    }

    @Test
    public void loggingAlarmUploadsTheLogAndEmptiesIt() throws Exception {
        // nanoTime makes the line unique, so texts left by earlier uploads cannot match it.
        String line = "sighted " + System.nanoTime();
        writeLog(line);
        // Uploads happen only while beacon logging is enabled.
        FileManager.getInstance(app).putExtra(FileManager.KEY_BEACON_LOGGING_ENABLED, true).commit();
        new LoggingAlarmReceiver().onReceive(app, new Intent(app, LoggingAlarmReceiver.class));
        // The file is emptied once the upload is accepted.
        TestSupport.waitUntil(() -> BeaconLogger.getLogFile().length() == 0);
        // The server's texts are looked up by device uuid, and the newest one must hold the line
        // in the logger's "tag :i: text" form.
        List<String> texts = TestSupport.server().logTexts(String.valueOf(UuidFactory.getUuId(app)));
        assertTrue(texts.get(texts.size() - 1).contains("BeaconsTest :i: " + line));
    }

    @Test
    public void logStaysWhenOffWhenMissingOrNotAccepted() throws Exception {
        // The canned server rejects every upload.
        answering("{\"Status\": \"ERROR\"}");
        writeLog("kept");
        // Logging is still off here, so no upload is tried.
        new LoggingAlarmReceiver().onReceive(app, new Intent(app, LoggingAlarmReceiver.class));
        settle();
        assertFalse(otherRequests.contains("/api/log.json"));
        FileManager.getInstance(app).putExtra(FileManager.KEY_BEACON_LOGGING_ENABLED, true).commit();
        new LoggingAlarmReceiver().onReceive(app, new Intent(app, LoggingAlarmReceiver.class));
        settle();
        // Once enabled, one upload is made, and because it was rejected the log is kept.
        assertEquals(1, Collections.frequency(otherRequests, "/api/log.json"));
        assertTrue(new String(Files.readAllBytes(BeaconLogger.getLogFile().toPath())).contains(":i: kept"));
        // With the log file gone, the next alarm uploads nothing.
        BeaconLogger.getLogFile().delete();
        new LoggingAlarmReceiver().onReceive(app, new Intent(app, LoggingAlarmReceiver.class));
        settle();
        assertEquals(1, Collections.frequency(otherRequests, "/api/log.json"));
    }

    /**
     * Sets the BLE feature flag and the fine-location permission that the scan checks.
     */
    private void allowScan(boolean ble, boolean location) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        if (location) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /** Starts as MainActivity does and runs the service Android is asked to start. */
    private ServiceController<BeaconService> startService() throws Exception {
        BeaconBootManager.startBeaconMonitoring(app);
        Intent[] started = new Intent[1];
        // The boot manager starts the service asynchronously, so the test waits for the request;
        // the one-element array carries the intent out of the lambda.
        TestSupport.waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(BeaconService.class.getName(), started[0].getComponent().getClassName());
        // Runs the first command with start id 1.
        return Robolectric.buildService(BeaconService.class, started[0]).create().startCommand(0, 1);
    }

    private void answering(String json) throws Exception {
        // Settles first so tasks from the previous step finish against the old answer and host.
        settle();
        otherAnswer = json;
        // Points the app at the canned server; the /api/ prefix matches the paths checked in
        // otherRequests.
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY,
                "http://127.0.0.1:" + other.getAddress().getPort() + "/api/");
    }

    private static void writeLog(String line) {
        // Creates the log directory if needed, so the first line can be written.
        BeaconLogger.getLogFile().getParentFile().mkdirs();
        // File logging is switched on only for this one line, leaving the rest of the test in
        // control of it.
        BeaconLogger.enableLoggingToFile(true);
        BeaconLogger.i("BeaconsTest", line);
        BeaconLogger.enableLoggingToFile(false);
    }

    /** Beacon n of the server's data (major 100 minor 1, 100/2, 200/1) at the given RSSI. */
    private static Beacon beacon(int n, int rssi) {
        // n must be a single digit to keep the MAC well formed.
        return new Beacon(BEACON_UUID, "D1:2C:3B:4A:5E:0" + n, n == 3 ? 200 : 100, n == 2 ? 2 : 1, -59, rssi);
    }

    private static void inRange(Beacon... beacons) throws Exception {
        // settle lets the scan's callbacks and the network calls they start finish.
        BeaconManager.setBeaconsInRange(Arrays.asList(beacons));
        settle();
    }

    /** Runs the main looper and every background operation started in the test until none is left. */
    private static void settle() throws Exception {
        // Loops because main-thread callbacks can start new tasks, and finished tasks post their
        // results back to the main looper.
        do {
            ShadowLooper.idleMainLooper();
            TestSupport.waitUntil(() -> running.get() == 0);
            ShadowLooper.idleMainLooper();
        } while (running.get() != 0);
    }

    /** The activities started since the last call, in order: class name, and the coupon id for details. */
    private List<String> opened() {
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity pops the newest intent first, so the list is reversed afterwards
        // into the order of starting.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = i.getComponent().getShortClassName();
            // Strips any package prefix, leaving the simple class name.
            name = name.substring(name.lastIndexOf('.') + 1);
            // Details intents get their coupon id appended, for example "ActivityCouponDetails 2".
            opened.add(i.hasExtra("ActivityCouponDetails.id")
                    ? name + " " + i.getIntExtra("ActivityCouponDetails.id", 0) : name);
        }
        Collections.reverse(opened);
        return opened;
    }
}
