/*
 * Tests push handling, Firebase token registration, location reporting and start-up work in
 * TistaApplication under Robolectric, using the shared coupon server to check what reached it.
 * push() builds a RemoteMessage from alternating keys and values and hands it to a new
 * FirebaseMessageService. Notifications, pending intents, started activities and location requests
 * are inspected through Robolectric shadows. Each test stores its own device uuid, and
 * restoreServer() resets the target host after every test; one test also calls it partway through
 * to bring the server back after pointing the app at a closed port.
 */
package com.renrolin.tista;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renrolin.tista.location.LocationReceiver;
import com.renrolin.tista.ui.activities.ActivityCouponDetails;
import com.renrolin.tista.ui.activities.DisclaimerActivity;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.LocationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import couponserver.CouponServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushLocationStartupTest {

    @Rule
    public final TestName name = new TestName();

    private static CouponServer server;
    private TistaApplication app;
    private String uuid;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.server();
    }

    @Before
    public void freshDevice() {
        // Cast to TistaApplication because the start-up tests call its onCreate() directly.
        app = (TistaApplication) RuntimeEnvironment.getApplication();
        uuid = "PushLocationStartupTest." + name.getMethodName();
        prefs().putExtra("pref_device_uuid", uuid).commit();
    }

    @After
    public void restoreServer() {
        System.setProperty(TistaApplication.TARGET_HOST_PROPERTY, server.getBaseUrl());
    }

    @Test
    public void pushShowsANotificationThatOpensTheCouponOverMain() {
        // The notification id is the couponId, so coupon 1 is fetched as notification 1; its title
        // shows the subtitle, its sub text the title and its body the message.
        push("message", "Half price today", "title", "Coffee", "subtitle", "Ærlig Kaffebar", "couponId", "1");

        Notification notification = notifications().getNotification(1);
        // The notification goes to a channel whose id is the application id, and that channel has
        // to exist on the manager.
        assertEquals(BuildConfig.APPLICATION_ID, notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(BuildConfig.APPLICATION_ID));
        assertEquals("Ærlig Kaffebar", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Coffee", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The last two saved intents put MainActivity beneath ActivityCouponDetails, with the
        // coupon id on the details intent.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[stack.length - 2].getComponent().getClassName());
        assertEquals(ActivityCouponDetails.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(1, stack[stack.length - 1].getIntExtra(ActivityCouponDetails.EXTRA_ID, 0));
        // In the default mode a push only posts the notification and opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushOpensTheCouponAtOnceOnlyInFirebaseModeWithTheAppInFront() {
        // setup() leaves the activity resumed, so the app counts as being in front.
        ActivityController<DisclaimerActivity> screen = Robolectric.buildActivity(DisclaimerActivity.class).setup();
        ShadowApplication shadowApp = shadowOf(app);
        // Even with the app in front, nothing opens until the stored mode is "Firebase".
        push("couponId", "5");
        assertNull(shadowApp.getNextStartedActivity());

        prefs().putExtra(FileManager.KEY_MODE, "Firebase").commit();
        push("couponId", "5");
        // In Firebase mode the details screen for coupon 5 is started first, and MainActivity
        // comes next in the queue.
        Intent details = shadowApp.getNextStartedActivity();
        assertEquals(ActivityCouponDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(5, details.getIntExtra(ActivityCouponDetails.EXTRA_ID, 0));
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // After pause the app is no longer in front, so even Firebase mode starts nothing.
        screen.pause();
        push("couponId", "5");
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void pushWithMissingFieldsFallsBackAndABadCouponIdShowsNothing() {
        // A couponId that is not a number, such as "12x", posts no notification at all.
        push("couponId", "12x");
        assertTrue(notifications().getAllNotifications().isEmpty());

        // With no fields at all, the title falls back to app_name and -1 serves as both the
        // notification id and the coupon extra.
        push();
        Notification notification = notifications().getNotification(-1);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(-1, stack[stack.length - 1].getIntExtra(ActivityCouponDetails.EXTRA_ID, 0));
    }

    @Test
    public void refreshedTokenIsPostedAndStoredAsSent() throws Exception {
        // Waits for TOKEN_SENT, then checks that the token was stored locally and that the server
        // recorded it with os "android" and the package name.
        Robolectric.buildService(FirebaseIntentService.class).create().get().onTokenRefresh();
        TestSupport.waitUntil(() -> prefs().getBooleanExtra(FirebaseIntentService.TOKEN_SENT));

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getStringExtra(FirebaseIntentService.TOKEN));
        Map<String, String> device = server.deviceInfo(uuid);
        assertEquals(token, device.get("token"));
        assertEquals("android", device.get("os"));
        assertEquals(app.getPackageName(), device.get("app"));
    }

    @Test
    public void tokenThatCouldNotBeSentIsSentAgainByMainActivity() throws Exception {
        // With the server unreachable the token is still stored, but TOKEN_SENT stays false.
        OperationsTest.pointAtClosedPort();
        Robolectric.buildService(FirebaseIntentService.class).create().get().onTokenRefresh();
        TestSupport.waitUntil(() -> prefs().getStringExtra(FirebaseIntentService.TOKEN) != null);
        assertFalse(prefs().getBooleanExtra(FirebaseIntentService.TOKEN_SENT));

        // Once the server is back, creating MainActivity alone sends the stored token.
        restoreServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitUntil(() -> prefs().getBooleanExtra(FirebaseIntentService.TOKEN_SENT));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.deviceInfo(uuid).get("token"));
    }

    @Test
    public void mainActivityRegistersForLocationsThatArePosted() throws Exception {
        // The permission is granted before the activity starts; MainActivity then registers
        // exactly one location request, and its PendingIntent targets LocationReceiver.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<PendingIntent> requests = shadowOf(locationManager()).getLocationUpdatePendingIntents();
        assertEquals(1, requests.size());
        assertEquals(LocationReceiver.class.getName(),
                shadowOf(requests.get(0)).getSavedIntent().getComponent().getClassName());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(59.95);
        location.setLongitude(10.8);
        location.setAccuracy(25);
        location.setAltitude(40);
        location.setTime(1700000000000L);
        // Delivering a fix through KEY_LOCATION_CHANGED makes the receiver post it; values arrive
        // as strings, so accuracy 25 becomes "25.0" and the time is sent in milliseconds.
        requests.get(0).send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
        TestSupport.waitUntil(() -> server.location(uuid) != null);
        Map<String, String> posted = server.location(uuid);
        assertEquals("59.95", posted.get("latitude"));
        assertEquals("10.8", posted.get("longitude"));
        assertEquals("25.0", posted.get("accuracy"));
        assertEquals("40.0", posted.get("altitude"));
        assertEquals("1700000000000", posted.get("timestamp"));
    }

    @Test
    public void couponListsAskWithTheLastKnownLocationOrTheDefault() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fragment in R.id.container is what LocationUtils receives, as the coupon list
        // screens do.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment offers = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // With no last known fix, the default point 59.91273, 10.74609 is used.
        assertLocation(59.91273, 10.74609, LocationUtils.getLastKnownLocation(offers));

        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(60.39);
        gps.setLongitude(5.32);
        gps.setAccuracy(10);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        assertLocation(60.39, 5.32, LocationUtils.getLastKnownLocation(offers));
        // Both fixes keep the default time; the GPS fix is still chosen, so at equal times the
        // smaller accuracy value wins.
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(63.43);
        network.setLongitude(10.39);
        network.setAccuracy(500);  // taken at the same time, but less accurate
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertLocation(60.39, 5.32, LocationUtils.getLastKnownLocation(offers));

        // Once the permission is denied, the default point comes back even though both providers
        // still hold fixes.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertLocation(59.91273, 10.74609, LocationUtils.getLastKnownLocation(offers));
    }

    @Test
    public void startUpResetsTheDailyCouponCountOnlyAfterADay() {
        // A reset one hour ago is too recent, so onCreate() keeps both the count of 3 and the
        // stored date.
        long hourAgo = System.currentTimeMillis() - 60 * 60 * 1000L;
        prefs().putExtra(FileManager.KEY_COUPONS_RESET_DATE, hourAgo).putExtra(FileManager.KEY_DAILY_COUPONS, 3).commit();
        app.onCreate();
        assertEquals(3, prefs().getIntExtra(FileManager.KEY_DAILY_COUPONS, -1));
        assertEquals(hourAgo, prefs().getLongExtra(FileManager.KEY_COUPONS_RESET_DATE, 0));

        // After 25 hours the count drops to 0 and the reset date becomes the start of the current
        // day, which lies between dayAgo and now.
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        prefs().putExtra(FileManager.KEY_COUPONS_RESET_DATE, dayAgo).commit();
        app.onCreate();
        assertEquals(0, prefs().getIntExtra(FileManager.KEY_DAILY_COUPONS, -1));
        Calendar reset = Calendar.getInstance();
        reset.setTimeInMillis(prefs().getLongExtra(FileManager.KEY_COUPONS_RESET_DATE, 0));
        assertTrue(reset.getTimeInMillis() > dayAgo && reset.getTimeInMillis() <= System.currentTimeMillis());
        // Every term is non-negative, so a sum of 0 means hour, minute, second and millisecond are
        // all zero, that is, midnight.
        assertEquals(0, reset.get(Calendar.HOUR_OF_DAY) + reset.get(Calendar.MINUTE)
                + reset.get(Calendar.SECOND) + reset.get(Calendar.MILLISECOND));
    }

    @Test
    public void startUpLoadsTheFirstCouponsImagesIntoTheCache() throws Exception {
        // onCreate() has to leave exactly six image files under cacheDir/images; the test polls
        // until that holds.
        File cache = new File(app.getCacheDir(), "images");
        app.onCreate();
        TestSupport.waitUntil(() -> cache.list() != null && cache.list().length == 6);
    }

    /**
     * Arguments alternate key, value, key, value; a call with none sends an empty data map.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service is built for every push, so no state carries over from one message to the
        // next.
        Robolectric.buildService(FirebaseMessageService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private FileManager prefs() {
        return FileManager.getInstance(app);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void assertLocation(double latitude, double longitude, Location location) {
        // A delta of 0 demands exact equality, which holds because the expected values are the
        // same literals that were set on the fixes.
        assertEquals(latitude, location.getLatitude(), 0);
        assertEquals(longitude, location.getLongitude(), 0);
    }
}
