/*
 * Robolectric tests of the first-run flow, disclaimer, then privacy, then setup, and of the main
 * screen that follows: fragments chosen from the drawer, the header's app id and support link,
 * sharing and back handling. freshDevice gives each test a new ANDROID_ID, and call() sends that
 * same id as uuid when it reads or seeds settings on the test server, so the tests can compare the
 * server's view with the app's. start() asserts that each intent targets the expected activity
 * before building it, so every step checks how the previous screen hands over. Main-screen tests
 * set KEY_SETUP first, because without it the launch intent leads back into the first-run flow.
 */
package com.renrolin.tista;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrolin.tista.offers.ActiveOffersFragment;
import com.renrolin.tista.ui.activities.DisclaimerActivity;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.ui.activities.PrivacyActivity;
import com.renrolin.tista.ui.activities.SetupActivity;
import com.renrolin.tista.ui.fragments.OpeningHoursFragment;
import com.renrolin.tista.ui.fragments.SettingsFragment;
import com.renrolin.tista.ui.fragments.ShopsFragment;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.FileManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * A class-wide counter combined with System.nanoTime in freshDevice keeps every test's device
     * id distinct, so settings stored on the server by one test cannot reach another.
     */
    private static final AtomicInteger devices = new AtomicInteger();
    private String uuid;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshDevice() {
        uuid = "first-run-" + devices.incrementAndGet() + "-" + System.nanoTime();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, uuid);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Each step of the flow is checked by asserting that the intent the previous screen
        // started targets this activity. Robolectric's setup then runs the activity through
        // create, start, postCreate, resume and visible.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static DisclaimerActivity disclaimer() {
        return start(DisclaimerActivity.class, StartTest.launch());
    }

    private static PrivacyActivity privacy() {
        DisclaimerActivity disclaimer = disclaimer();
        // Accepting must finish the disclaimer and queue the privacy screen, which start() then
        // verifies.
        disclaimer.findViewById(R.id.accept).performClick();
        assertTrue(disclaimer.isFinishing());
        return start(PrivacyActivity.class, next(disclaimer));
    }

    private static SetupActivity setup() {
        PrivacyActivity privacy = privacy();
        // The same hand-over as the disclaimer's: accepting finishes privacy and must queue
        // SetupActivity.
        privacy.findViewById(R.id.accept).performClick();
        assertTrue(privacy.isFinishing());
        return start(SetupActivity.class, next(privacy));
    }

    private static String loadedUrl(Activity activity, int webViewId) {
        // The URL most recently loaded into the WebView with this id, as Robolectric recorded it.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** One API call to the coupon server replacement, as the app makes it. */
    private JsonObject call(String method, String body) throws Exception {
        // Sends the test's ANDROID_ID as the uuid parameter, so the server sees the same device
        // the app reports.
        HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().getBaseUrl() + method
                + "?uuid=" + uuid).openConnection();
        // With a body the request is sent as a POST, because HttpURLConnection switches to POST
        // once output is enabled. Without one it stays a GET.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads the reply one byte at a time to the end of the stream, then decodes it as
            // UTF-8 and parses it as a JSON object.
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        }
    }

    @Test
    public void disclaimerThenPrivacyLeadToSetup() throws Exception {
        // The disclaimer comes from app assets. Accepting both screens then has to reach setup.
        assertEquals("file:///android_asset/Disclaimer.html", loadedUrl(disclaimer(), R.id.disclaimer_webview));
        setup();
    }

    @Test
    @Config(qualifiers = "nb")
    public void disclaimerComesInTheDeviceLanguage() throws Exception {
        String url = loadedUrl(disclaimer(), R.id.disclaimer_webview);
        assertEquals("file:///android_asset/Disclaimer-nb.html", url);
        // Opening the asset proves the localized file exists. Stripping the prefix leaves
        // "Disclaimer-nb.html".
        app().getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void declineClosesDisclaimerAndPrivacy() {
        DisclaimerActivity disclaimer = disclaimer();
        // Declining finishes the screen and starts nothing else, for both the disclaimer and
        // privacy.
        disclaimer.findViewById(R.id.decline).performClick();
        assertTrue(disclaimer.isFinishing());
        assertNull(next(disclaimer));

        PrivacyActivity privacy = privacy();
        privacy.findViewById(R.id.decline).performClick();
        assertTrue(privacy.isFinishing());
        assertNull(next(privacy));
    }

    @Test
    public void earlierAgreementWithoutSetupIsAskedAgain() {
        // Agreement was stored but KEY_SETUP was not, so the disclaimer stays open, nothing is
        // launched and the stored agreement is cleared.
        FileManager.getInstance(app()).putAgreed(true).commit();
        DisclaimerActivity disclaimer = disclaimer();
        assertFalse(disclaimer.isFinishing());
        assertNull(next(disclaimer));
        assertFalse(FileManager.getInstance(app()).isAgreed());
    }

    @Test
    public void setupPostsSettingsSubscribesAllAndWelcomes() throws Exception {
        // Seeds a single category beforehand, so the later wait for 9 category ids shows that
        // setup subscribed to all of them rather than keeping the old choice.
        call("settings.json", "categories=3");
        SetupActivity setup = setup();
        ((Spinner) setup.findViewById(R.id.spinner_gender)).setSelection(1);
        ((Spinner) setup.findViewById(R.id.spinner_age)).setSelection(30);
        // Lets the spinners' selection handlers run before Done is pressed.
        ShadowLooper.idleMainLooper();
        setup.findViewById(R.id.done).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        Calendar birthday = Calendar.getInstance();
        // Age position 30 is expected to be saved as a birthday 30 years before today, formatted
        // by DateUtils.
        birthday.add(Calendar.YEAR, -30);
        FileManager prefs = FileManager.getInstance(app());
        assertTrue(prefs.getBooleanExtra("KEY_SETUP"));
        assertEquals(DateUtils.formatDate(birthday.getTime()), prefs.getStringExtra("KEY_BIRTHDAY"));
        // The settings may still be posting when the welcome dialog appears, so the server is
        // polled until all 9 categories arrive.
        TestSupport.waitUntil(() -> call("settings.json", null).getAsJsonObject("Settings")
                .getAsJsonArray("CategoryIds").size() == 9);
        JsonObject settings = call("settings.json", null).getAsJsonObject("Settings");
        // Gender position 1 is posted as GenderId 2.
        assertEquals(2, settings.get("GenderId").getAsInt());
        assertEquals(prefs.getStringExtra("KEY_BIRTHDAY"), settings.get("Birthday").getAsString());

        AlertDialog welcome = dialog();
        assertEquals(app().getString(R.string.welcome_message), message(welcome));
        // Confirming the welcome dialog starts MainActivity and finishes setup.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), next(setup).getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void setupOfflineShowsConnectivityAlert() {
        SetupActivity setup = setup();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network makes the offline alert show at once on Done, without any
        // wait. Setup is not saved and Done stays enabled.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        setup.findViewById(R.id.done).performClick();
        assertEquals(app().getString(R.string.error_network_connectivity), message(dialog()));
        assertFalse(FileManager.getInstance(app()).getBooleanExtra("KEY_SETUP"));
        assertTrue(setup.findViewById(R.id.done).isEnabled());
    }

    @Test
    public void setupServerErrorShowsErrorAndAllowsRetry() throws Exception {
        SetupActivity setup = setup();
        View done = setup.findViewById(R.id.done);
        // Inside the block settings.json answers 500. Done is disabled while the request is in
        // flight and comes back enabled with the error alert, so the user can retry.
        TestSupport.withServer("settings.json", 500, "{}", () -> {
            done.performClick();
            assertFalse(done.isEnabled());
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        });
        assertEquals(app().getString(R.string.error), message(dialog()));
        assertTrue(done.isEnabled());
        assertFalse(FileManager.getInstance(app()).getBooleanExtra("KEY_SETUP"));
    }

    private static MainActivity main() {
        // Granting location ahead of time keeps MainActivity from asking for it.
        // mainAskingForLocation leaves the permission ungranted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return mainAskingForLocation();
    }

    private static MainActivity mainAskingForLocation() {
        // KEY_SETUP makes the launch intent lead to MainActivity rather than to the first-run
        // flow.
        FileManager.getInstance(app()).putExtra("KEY_SETUP", true).commit();
        return start(MainActivity.class, StartTest.launch());
    }

    private static Fragment shown(MainActivity main) {
        // Idling first lets pending fragment transactions commit before the container is
        // inspected.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void assertSharesApp(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.share_app_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offersShowOnceLocationPermissionIsAnswered() {
        MainActivity main = mainAskingForLocation();
        // Without the permission, MainActivity first starts the permission request and shows no
        // fragment.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(main).getAction());
        assertNull(shown(main));
        // Even a denied answer lets the offers fragment show. With the permission already granted,
        // it shows at once.
        main.onRequestPermissionsResult(201, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shown(main) instanceof ActiveOffersFragment);

        assertTrue(shown(main()) instanceof ActiveOffersFragment);
    }

    @Test
    public void drawerOpensEachScreenAndShares() {
        MainActivity main = main();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_coupons, 0);
        Fragment coupons = shown(main);
        assertTrue(coupons instanceof ActiveOffersFragment);
        // The coupons item passes OFFER_TYPE_LIMITED to the offers fragment, and the fixed-offers
        // item passes OFFER_TYPE_GENERAL.
        assertEquals(MainActivity.OFFER_TYPE_LIMITED, coupons.getArguments().getString(ActiveOffersFragment.ARG_OFFER_TYPE));
        nav.getMenu().performIdentifierAction(R.id.nav_shops, 0);
        assertTrue(shown(main) instanceof ShopsFragment);
        nav.getMenu().performIdentifierAction(R.id.nav_opening_hours, 0);
        assertTrue(shown(main) instanceof OpeningHoursFragment);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue(shown(main) instanceof SettingsFragment);
        nav.getMenu().performIdentifierAction(R.id.nav_fixed_offers, 0);
        Fragment offers = shown(main);
        assertEquals(MainActivity.OFFER_TYPE_GENERAL, offers.getArguments().getString(ActiveOffersFragment.ARG_OFFER_TYPE));

        // Share only starts a chooser. The checked item stays on fixed offers, drawn in
        // color_primary, and the shown fragment does not change.
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        assertSharesApp(next(main));
        assertTrue(nav.getMenu().findItem(R.id.nav_fixed_offers).isChecked());
        assertEquals(app().getColor(R.color.color_primary),
                nav.getItemTextColor().getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertFalse(nav.getMenu().findItem(R.id.nav_share).isChecked());
        assertEquals(offers, shown(main));
    }

    @Test
    public void drawerShowsAppIdFromServer() throws Exception {
        // The DeviceId is read from the server before the app starts, so the header can be
        // compared with it.
        int deviceId = call("settings.json", null).getAsJsonObject("Settings").get("DeviceId").getAsInt();
        // Zero-pads to six digits and splits after three, so 4217 becomes "004217" and is shown as
        // "004 217".
        String padded = String.format("%06d", deviceId);
        MainActivity main = main();
        TextView appId = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.app_id);
        TestSupport.waitUntil(() -> appId.getText().length() > 0);
        assertEquals(app().getString(R.string.app_id, padded.substring(0, 3) + " " + padded.substring(3)),
                appId.getText().toString());
        // With no test mode in the settings, the test label stays GONE.
        assertEquals(View.GONE, main.findViewById(R.id.label_test).getVisibility());
    }

    @Test
    public void testModeFromServerShowsTestLabel() throws Exception {
        // With Mode "test" in the settings answer, the label shows and the mode is stored under
        // KEY_MODE.
        TestSupport.withServer("settings.json", 200, "{\"Settings\": {\"Mode\": \"test\", \"DeviceId\": 4217}}", () -> {
            View label = main().findViewById(R.id.label_test);
            TestSupport.waitUntil(() -> label.getVisibility() == View.VISIBLE);
        });
        assertEquals("test", FileManager.getInstance(app()).getStringExtra("KEY_MODE"));
    }

    @Test
    public void supportLinkAndShareButton() {
        MainActivity main = main();
        ViewGroup header = (ViewGroup) ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The support link is the header's second child view.
        View support = header.getChildAt(1);
        assertEquals(app().getString(R.string.support), ((TextView) support).getText().toString());
        support.performClick();
        Intent page = next(main);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(MainActivity.TOUCH_SUPPORT_URL, page.getDataString());

        // Idling lets the toolbar menu be built before its share action is looked up.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_share).getActionView().performClick();
        assertSharesApp(next(main));
    }

    /** Runs the drawer's slide, which Robolectric does not draw, to its end. */
    private static void settle(DrawerLayout drawer) {
        // Fifty steps of 16 ms each advance 800 ms of looper time, and after each step
        // computeScroll moves the drawer's scroller along.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void backClosesOpenDrawerFirst() {
        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the open drawer and leaves the activity running. The second
        // back finishes it.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
