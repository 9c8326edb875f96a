/*
 * Robolectric tests of the coupon details screen, reached two ways: by tapping a card in the main
 * activity's grid, which opens a slider page, or by launching ActivityCouponDetails directly with
 * a coupon id, as a push does. The screens are driven through helpers imported from OffersTest:
 * device, main, cards, drawer, page and alert. Those helpers poll with the main looper idled, so
 * each step waits for data to arrive. Before each test, freshDevice switches the app to a device
 * id built from the class and method name, so every test starts as its own device. Coupons used
 * and offers unsubscribed in one test therefore do not show up in another.
 */
package com.renrolin.tista;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolin.tista.net.operations.UseCouponOperation;
import com.renrolin.tista.ui.activities.ActivityCouponDetails;
import com.renrolin.tista.ui.activities.ImageActivity;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.FileManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.renrolin.tista.OffersTest.BUN;
import static com.renrolin.tista.OffersTest.COFFEE;
import static com.renrolin.tista.OffersTest.HEADPHONES;
import static com.renrolin.tista.OffersTest.RAIN;
import static com.renrolin.tista.OffersTest.SOFA;
import static com.renrolin.tista.OffersTest.alert;
import static com.renrolin.tista.OffersTest.app;
import static com.renrolin.tista.OffersTest.card;
import static com.renrolin.tista.OffersTest.cards;
import static com.renrolin.tista.OffersTest.device;
import static com.renrolin.tista.OffersTest.drawer;
import static com.renrolin.tista.OffersTest.main;
import static com.renrolin.tista.OffersTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailsTest {

    /**
     * Supplies the running test method's name, which freshDevice needs to build this test's device
     * id.
     */
    @Rule
    public TestName name = new TestName();

    /**
     * Kept so a test can switch briefly to a second device and then return to this one.
     */
    private String deviceId;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshDevice() {
        // For example, the test aDisabledCouponGreysOut runs as device
        // "CouponDetailsTest-aDisabledCouponGreysOut".
        deviceId = getClass().getSimpleName() + "-" + name.getMethodName();
        device(deviceId);
    }

    /** Waits for an alert with this text, presses one of its buttons and returns its label. */
    private static CharSequence answer(String text, int button) throws Exception {
        // Idling the main looper after the click lets the dismissal and the button's handler run
        // before the caller goes on. The returned label lets callers check which wording the
        // dialog used.
        Button pressed = alert(text).getButton(button);
        pressed.performClick();
        ShadowLooper.idleMainLooper();
        return pressed.getText();
    }

    private static View useButton(Toolbar toolbar) {
        // The menu item carries an action layout, and the tests click and check the view inside it
        // that has the same id, not the menu item itself.
        return toolbar.getMenu().findItem(R.id.action_use_coupon).getActionView().findViewById(R.id.action_use_coupon);
    }

    /** Waits until the details menu has been built for a loaded limited coupon. */
    private static void useShown(final Toolbar toolbar) throws Exception {
        // The null check comes first because the item exists only once the menu has been built. A
        // coupon that is not limited leaves the inner view INVISIBLE, and the wait would then time
        // out.
        TestSupport.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_use_coupon) != null
                && toolbar.getMenu().findItem(R.id.action_use_coupon).isVisible()
                && useButton(toolbar).getVisibility() == View.VISIBLE);
    }

    private static void use(Toolbar toolbar, String confirm) throws Exception {
        // Clicks use, waits for the confirmation alert, presses its positive button and checks
        // that button's label. The slider page confirms with "OK" and the pushed activity with
        // "Yes".
        useButton(toolbar).performClick();
        assertEquals(confirm, answer(app().getString(R.string.use_coupon_message), DialogInterface.BUTTON_POSITIVE));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void waitShown(final View root, final int id) throws Exception {
        TestSupport.waitUntil(() -> shows(root, id));
    }

    private static void assertUsedAt(String text) {
        // Accepts "Used: " followed by a four-digit year, then two-digit month, day, hour, minute
        // and second.
        assertTrue(text, text.matches("Used: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    private static MainActivity limitedCouponPage(String title) throws Exception {
        // The offers grid must have loaded before the drawer switches to coupons, and the coupon
        // grid must list both limited coupons before a card is tapped.
        MainActivity activity = main();
        cards(activity, COFFEE, SOFA, RAIN);
        drawer(activity, R.id.nav_coupons);
        card(cards(activity, HEADPHONES, BUN), title).performClick();
        return activity;
    }

    /** Opens the details as a push or a beacon does, the first frame drawn before the server answers. */
    private static ActivityCouponDetails details(int couponId) {
        // The coupon id is passed under the extra key the activity reads. No main activity is
        // involved here.
        Intent pushed = new Intent(app(), ActivityCouponDetails.class).putExtra("ActivityCouponDetails.id", couponId);
        // The activity is built up to visible, and the main looper then runs for only 100 ms
        // before resume. The first frame is therefore drawn before the server's answer has been
        // handled.
        ActivityController<ActivityCouponDetails> controller = Robolectric.buildActivity(ActivityCouponDetails.class, pushed)
                .create().start().postCreate(null).visible();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller.resume().get();
    }

    @Test
    public void couponPageShowsDetailsOpensMapDialerAndLinkRemembersFavouriteAndUnsubscribes() throws Exception {
        // SOFA is coupon 2. Its slider page is ready once the unsubscribe button shows.
        MainActivity activity = main();
        card(cards(activity, COFFEE, SOFA, RAIN), SOFA).performClick();
        View sofa = page(activity, 2).getView();
        waitShown(sofa, R.id.btn_unsubscribe);
        assertEquals(Arrays.asList("Lindholm Interiør", SOFA, "Twenty percent off all sofas this month.", "Read more",
                "Storgata 14, 0155 Oslo", "+47 22 00 10 02", "https://lindholm-interior.example.com", "Unsubscribe"),
                TestSupport.texts(sofa));
        // Coupon 1 has no read-more link, so that view is GONE. Sofa is not a limited coupon, so
        // its use button stays INVISIBLE.
        assertEquals(View.GONE, page(activity, 1).getView().findViewById(R.id.read_more).getVisibility());
        assertEquals(View.INVISIBLE, useButton(activity.findViewById(R.id.toolbar)).getVisibility());

        sofa.findViewById(R.id.read_more).performClick();
        // Each getNextStartedActivity call takes the next queued intent, so every click's intent
        // is checked in the order the clicks were made.
        assertEquals("https://lindholm-interior.example.com/sofas", shadowOf(activity).getNextStartedActivity().getDataString());
        sofa.findViewById(R.id.address).performClick();
        // The address goes into a geo query URI with spaces encoded as %20 and the comma as %2C.
        // The phone number in the tel: URI keeps its spaces.
        assertEquals("geo:0,0?q=Storgata%2014%2C%200155%20Oslo", shadowOf(activity).getNextStartedActivity().getDataString());
        sofa.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+47 22 00 10 02", dial.getDataString());

        sofa.findViewById(R.id.favorite).performClick();
        assertTrue(sofa.findViewById(R.id.favorite).isSelected());
        // The favourite flag is stored under the coupon id.
        assertTrue(FileManager.getInstance(app()).isFavorite(2));

        sofa.findViewById(R.id.btn_unsubscribe).performClick();
        answer(app().getString(R.string.unsubscribed_successfully), DialogInterface.BUTTON_NEUTRAL);
        // After unsubscribing, back returns to the grid, which no longer lists SOFA.
        activity.onBackPressed();
        cards(activity, COFFEE, RAIN);
    }

    @Test
    public void usingALimitedCouponTurnsGreenThenRedAndCountsIt() throws Exception {
        // HEADPHONES is limited coupon 3, so its page shows the banner and a count.
        MainActivity activity = limitedCouponPage(HEADPHONES);
        View headphones = page(activity, 3).getView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        useShown(toolbar);
        assertTrue(shows(headphones, R.id.limited_banner));
        // Reads N from "Coupons left: N". For example, 5 left before use is expected to read 4 on
        // return.
        int left = Integer.parseInt(text(headphones, R.id.coupon_count).replace("Coupons left: ", ""));

        use(toolbar, "OK");
        waitShown(headphones, R.id.circle_green);
        // Once used, the count line is replaced by the time of use.
        assertUsedAt(text(headphones, R.id.coupon_count));
        long usedAt = FileManager.getInstance(app()).getUsedTime(3);
        // Sleeping 10 ms ensures that a use time recorded again would differ from the one already
        // stored.
        Thread.sleep(10);
        activity.invalidateOptionsMenu();  // the menu is prepared again: the use time stays
        ShadowLooper.idleMainLooper();
        assertEquals(usedAt, FileManager.getInstance(app()).getUsedTime(3));
        assertFalse(shows(headphones, R.id.circle_red));
        // Thirty seconds of looper time after use, the green circle gives way to the red one and
        // the banner hides.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shows(headphones, R.id.circle_red));
        assertUsedAt(text(headphones, R.id.circle_red));
        assertFalse(shows(headphones, R.id.limited_banner));

        activity.onBackPressed();
        // Reopening the coupon rebuilds the page from the server, and the used state must survive:
        // red circle, time of use, and one fewer coupon left.
        card(cards(activity, HEADPHONES, BUN), HEADPHONES).performClick();
        View again = page(activity, 3).getView();
        useShown(toolbar);
        assertTrue(shows(again, R.id.circle_red));
        assertUsedAt(text(again, R.id.circle_red));
        assertEquals("Coupons left: " + (left - 1), text(again, R.id.coupon_count));
    }

    @Test
    public void aUsedUpCouponShowsTheRedCircleWithItsMessage() throws Exception {
        // Coupon 4 is used from another device first, so when this device opens it there is no
        // count and no overlay. Using it then yields the red circle with the finished message
        // instead of the green one.
        device(deviceId + "-other");
        OffersTest.run(new UseCouponOperation(app(), 4));
        device(deviceId);
        MainActivity activity = limitedCouponPage(BUN);
        View bun = page(activity, 4).getView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        useShown(toolbar);
        assertFalse(shows(bun, R.id.coupon_count));
        assertFalse(shows(bun, R.id.circle_overlay));

        use(toolbar, "OK");
        waitShown(bun, R.id.circle_red);
        assertEquals(app().getString(R.string.finished_coupon_message), text(bun, R.id.circle_red));
        assertFalse(shows(bun, R.id.circle_green));
    }

    @Test
    public void couponImageOpensTheFullImageClosedByTapArrowOrBack() throws Exception {
        MainActivity activity = main();
        card(cards(activity, COFFEE, SOFA, RAIN), COFFEE).performClick();
        page(activity, 1).getView().findViewById(R.id.icon).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(full.getStringExtra(ImageActivity.EXTRA_IMAGE_URL).endsWith("/coupon-coffee-details.png"));

        for (int closer = 0; closer < 3; closer++) {
            // The same image intent is opened three times, once for each way of closing it. Each
            // run waits until the image has loaded before closing.
            final ImageActivity image = Robolectric.buildActivity(ImageActivity.class, full).setup().get();
            TestSupport.waitUntil(() -> ((ImageView) image.findViewById(R.id.icon)).getDrawable() != null);
            if (closer == 0) {
                image.findViewById(R.id.icon).performClick();
            } else if (closer == 1) {
                Toolbar toolbar = image.findViewById(R.id.toolbar);
                // The toolbar's navigation arrow is an ImageButton child. Clicking every
                // ImageButton child reaches it without its id.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
                }
            } else {
                image.onBackPressed();
            }
            assertTrue(image.isFinishing());
        }
    }

    @Test
    public void pushedLimitedCouponIsUsedOnceThenReportsItWasUsed() throws Exception {
        // The pushed screen confirms with "Yes", unlike the slider's "OK".
        ActivityCouponDetails first = details(3);
        View root = first.findViewById(android.R.id.content);
        useShown((Toolbar) first.findViewById(R.id.toolbar));
        assertEquals("Nordlys Elektro", text(root, R.id.title));
        assertEquals(HEADPHONES, text(root, R.id.subtitle));
        assertTrue(shows(root, R.id.limited_banner));
        assertTrue(text(root, R.id.coupon_count).startsWith("Coupons left: "));

        use((Toolbar) first.findViewById(R.id.toolbar), "Yes");
        waitShown(root, R.id.circle_green);
        // After 30 s the green circle turns red and shows the time of use.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertUsedAt(text(root, R.id.circle_red));

        // Opening the same coupon again on the same device and trying to use it ends in the red
        // circle with the used message.
        ActivityCouponDetails second = details(3);
        View again = second.findViewById(android.R.id.content);
        useShown((Toolbar) second.findViewById(R.id.toolbar));
        use((Toolbar) second.findViewById(R.id.toolbar), "Yes");
        waitShown(again, R.id.circle_red);
        assertEquals(app().getString(R.string.used_coupon_message), text(again, R.id.circle_red));
    }

    @Test
    public void aDisabledCouponGreysOut() throws Exception {
        // Coupon 6 is disabled. The wait passes once the container's background is a plain colour
        // equal to color_inactive.
        final View container = details(6).findViewById(R.id.container_details);
        TestSupport.waitUntil(() -> container.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) container.getBackground()).getColor() == app().getColor(R.color.color_inactive));
    }

    @Test
    public void pushedOfferUnsubscribesAndAnUnknownCouponShowsTheErrorAndCloses() throws Exception {
        // Offer 1 pushed on its own: marking it favourite is stored, and unsubscribing closes the
        // activity once the success alert is dismissed.
        ActivityCouponDetails coffee = details(1);
        View root = coffee.findViewById(android.R.id.content);
        waitShown(root, R.id.btn_unsubscribe);
        root.findViewById(R.id.favorite).performClick();
        assertTrue(root.findViewById(R.id.favorite).isSelected());
        assertTrue(FileManager.getInstance(app()).isFavorite(1));
        root.findViewById(R.id.btn_unsubscribe).performClick();
        answer(app().getString(R.string.unsubscribed_successfully), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(coffee.isFinishing());

        // An id the server does not know brings up the error alert, and its neutral button closes
        // the activity.
        ActivityCouponDetails unknown = details(99);
        answer(app().getString(R.string.error), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(unknown.isFinishing());
    }
}
