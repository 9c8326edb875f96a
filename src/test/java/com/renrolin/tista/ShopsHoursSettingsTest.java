/*
 * Robolectric tests that drive MainActivity through its navigation drawer against the local coupon
 * server. They cover the shop list and shop pages, the opening hours, the settings screen, and how
 * the offer list reacts to posted settings. Every screen is reached through open(), which builds
 * the activity on first use and then waits until the container holds a fragment of the asked type
 * with its view. Each wait goes through TestSupport.waitUntil, which idles the main looper while
 * background requests finish. Server-side state is read back by running GetSettingsOperation, and
 * adapter counts are recorded at each change notification.
 */
package com.renrolin.tista;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.Settings.Secure;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.data.model.SettingsDataModel;
import com.renrolin.tista.net.operations.GetSettingsOperation;
import com.renrolin.tista.offers.ActiveOffersFragment;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.ui.fragments.ActiveOfferFragment;
import com.renrolin.tista.ui.fragments.OpeningHoursFragment;
import com.renrolin.tista.ui.fragments.SettingsFragment;
import com.renrolin.tista.ui.fragments.ShopDetailsFragment;
import com.renrolin.tista.ui.fragments.ShopSliderFragment;
import com.renrolin.tista.ui.fragments.ShopsFragment;
import com.renrolin.tista.ui.utils.IconCategoryMap;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.TistaBroadcasts;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShopsHoursSettingsTest {

    /**
     * Titles in the order the settings screen lists them; index i carries category id i + 1, as
     * the icon check in the settings test assumes.
     */
    private static final List<String> CATEGORIES = Arrays.asList("Home and interior", "Food and drinks",
            "Children", "Clothing and shoes", "Electronics", "Hospitality", "Health and beauty", "Gifts",
            "Speciality shops");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the first open() call in a test, so each test builds and sets up its own
     * MainActivity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @BeforeClass
    public static void startServer() {
        // TestSupport.server() keeps the first server it starts, so every test class in the run
        // shares one server.
        TestSupport.server();
    }

    @Before
    public void freshDevice() {
        // Each test gets a new random ANDROID_ID, so no test runs under a device ID that another
        // test used.
        Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, UUID.randomUUID().toString());
        // With KEY_SETUP set, the splash leads to MainActivity instead of the disclaimer (see
        // StartTest).
        FileManager.getInstance(app).putExtra("KEY_SETUP", true).commit();
    }

    @Test
    public void shopsAreListedByLetterSearchedRefreshedAndOpenAtTheTappedShop() throws Exception {
        ShopsFragment shops = open(R.id.nav_shops, ShopsFragment.class);
        ListView list = shops.getView().findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() > 0);
        // Each shop row is preceded by a section letter: 6 letters and 6 shops make 12 rows, with
        // Æ and Ø sorted after S.
        assertEquals(Arrays.asList("K", "Kornblomst Bakeri", "L", "Lindholm Interiør", "N", "Nordlys Elektro",
                "S", "Solsikke Barneklær", "Æ", "Ærlig Kaffebar", "Ø", "Østli Sko"), rows(list));

        // Fires the pull-to-refresh listener directly; the spinner shows at once and stops when
        // the reload ends.
        SwipeRefreshLayout swipe = refresh(shops);
        assertTrue(swipe.isRefreshing());
        TestSupport.waitUntil(() -> !swipe.isRefreshing());

        // The observer is registered before the query, so counts sees every notification; [12, 10,
        // 10] means the first one still reports the unfiltered 12 rows.
        List<Integer> counts = countsOnChange(list.getAdapter());
        ((SearchView) shops.getView().findViewById(R.id.edit_search)).setQuery("o", true);
        // Only Ærlig Kaffebar has no lowercase "o", so 5 shops plus their 5 letters leave 10 rows.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 10);
        assertEquals(Arrays.asList(12, 10, 10), counts);
        assertEquals(Arrays.asList("K", "Kornblomst Bakeri", "L", "Lindholm Interiør", "N", "Nordlys Elektro",
                "S", "Solsikke Barneklær", "Ø", "Østli Sko"), rows(list));

        // In the filtered list, position 5 is Nordlys Elektro (K, Kornblomst, L, Lindholm, N,
        // Nordlys).
        list.performItemClick(null, 5, 0);
        TestSupport.waitUntil(() -> current() instanceof ShopSliderFragment && current().getView() != null);
        ViewPager pager = current().getView().findViewById(R.id.pager);
        // The slider pages only the 5 filtered shops, and Nordlys is the third of them, so it sits
        // at page 2.
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == 2);
        // Because the pager already created page 2, instantiateItem returns that fragment rather
        // than a new one.
        ShopDetailsFragment page = (ShopDetailsFragment) pager.getAdapter().instantiateItem(pager, 2);
        ImageView image = page.getView().findViewById(R.id.icon);
        // The shop icon loads in the background, so the test waits until a bitmap is actually set.
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        assertEquals(Arrays.asList("Phones, headphones, computers and repairs.", "+47 22 00 10 03"),
                TestSupport.texts(page.getView()).subList(0, 2));

        // Tapping the phone row starts ACTION_DIAL with a tel: URI made from the number exactly as
        // displayed.
        page.getView().findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+47 22 00 10 03", dial.getDataString());
        page.getView().findViewById(R.id.web_url).performClick();
        assertEquals("https://nordlys-elektro.example.com", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aShopTappedAfterARefreshOfTypedTextOpensThatListAndItsWaitDialogClosesOnStop() throws Exception {
        ShopsFragment shops = open(R.id.nav_shops, ShopsFragment.class);
        ListView list = shops.getView().findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 12);
        ((SearchView) shops.getView().findViewById(R.id.edit_search)).setQuery("o", false);
        refresh(shops);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 10);

        // The load started by the tap is held, so its wait dialog is still showing when the
        // activity stops.
        Dialog wait = OffersTest.waitDialogOfAHeldLoad(() -> list.performItemClick(null, 5, 0));
        // Stopping the activity must close the wait dialog of the pending load.
        controller.pause().stop();
        assertFalse(wait.isShowing());
        // Restores normal AsyncTask execution so that the load can finish after the restart.
        ShadowPausedAsyncTask.reset();
        controller.restart().start().resume();
        ViewPager pager = current().getView().findViewById(R.id.pager);
        // After the restart the slider still opens at the tapped shop among the 5 filtered ones.
        TestSupport.waitUntil(() -> pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == 2);
    }

    @Test
    public void openingHoursShowARowPerDayAndTheDeviations() throws Exception {
        OpeningHoursFragment hours = open(R.id.nav_opening_hours, OpeningHoursFragment.class);
        ViewGroup days = hours.getView().findViewById(R.id.regular_list);
        TestSupport.waitUntil(() -> days.getChildCount() > 0);
        // There is one row per weekday, Monday first, and a day without hours shows "Closed".
        assertEquals(7, days.getChildCount());
        assertEquals(Arrays.asList("Monday", "10:00 - 20:00"), TestSupport.texts(days.getChildAt(0)));
        assertEquals(Arrays.asList("Sunday", "Closed"), TestSupport.texts(days.getChildAt(6)));
        assertEquals(Arrays.asList(app.getString(R.string.deviating_hours),
                "Closed on public holidays. Open 10:00 - 16:00 on Christmas Eve."),
                TestSupport.texts(hours.getView().findViewById(R.id.layout_deviation)));
        assertEquals(Arrays.asList(app.getString(R.string.deviating_hours_shops),
                "Ærlig Kaffebar and Kornblomst Bakeri open at 08:00 on weekdays."),
                TestSupport.texts(hours.getView().findViewById(R.id.layout_deviation_shops)));
        assertEquals(View.GONE, hours.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void openingHoursShowTheEmptyTextWhenTheServerHasNone() throws Exception {
        // Swaps in a one-off server whose categories.json has empty categories and empty opening
        // hours.
        TestSupport.withServer("categories.json", 200, "{\"Categories\": [], \"OpeningHours\": []}", () -> {
            OpeningHoursFragment hours = open(R.id.nav_opening_hours, OpeningHoursFragment.class);
            View emptyText = hours.getView().findViewById(R.id.empty);
            TestSupport.waitUntil(() -> emptyText.getVisibility() == View.VISIBLE);
            // With no hours, the hours layout is hidden and only the empty text shows.
            assertEquals(View.GONE, hours.getView().findViewById(R.id.layout_opening_hours).getVisibility());
        });
    }

    @Test
    public void settingsShowTheServersCategoriesAndTheAppIdAndTheViewToggleIsRemembered() throws Exception {
        // Opens the offers screen first so the drawer header's app ID gets filled in. Clearing it
        // afterwards proves that opening settings writes it again.
        open(R.id.nav_fixed_offers, ActiveOffersFragment.class);
        TextView appId = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.app_id);
        TestSupport.waitUntil(() -> appId.length() > 0);
        appId.setText("");

        SettingsFragment settings = openSettings();
        ViewGroup rows = settings.getView().findViewById(R.id.category_list);
        for (int i = 0; i < CATEGORIES.size(); i++) {
            // Each category takes two children of category_list, so category i is found at child 2
            // * i.
            TextView title = rows.getChildAt(2 * i).findViewById(R.id.title);
            assertEquals(CATEGORIES.get(i), title.getText().toString());
            assertEquals(IconCategoryMap.getResourceIdForCategory(i + 1),
                    shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId());
            assertTrue(title.getCompoundDrawables()[0] instanceof BitmapDrawable);
            // Every category starts subscribed.
            assertTrue(((CompoundButton) rows.getChildAt(2 * i).findViewById(R.id.toggle)).isChecked());
        }
        int deviceId = serverSettings().getDeviceId();
        // The device ID is shown as two zero-padded groups of three digits: 12345 gives 12 and
        // 345, shown as "012 345".
        assertEquals(app.getString(R.string.app_id, String.format("%03d %03d", deviceId / 1000, deviceId % 1000)),
                appId.getText().toString());

        CompoundButton listToggle = settings.getView().findViewById(R.id.toggleButtonCardview);
        // The list-view toggle starts off; turning it on makes the fixed-offers item open
        // ActiveOfferFragment instead of ActiveOffersFragment.
        assertFalse(listToggle.isChecked());
        listToggle.performClick();
        open(R.id.nav_fixed_offers, ActiveOfferFragment.class);
        assertTrue(((CompoundButton) openSettings().getView().findViewById(R.id.toggleButtonCardview)).isChecked());
    }

    @Test
    public void changedSettingsArePostedWhenTheScreenIsLeftAndSubscribeAllIsAnswered() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        // Counts OFFERS_GROUPS settings-changed broadcasts, which arrive once the changed settings
        // have been posted.
        TistaBroadcasts.registerSettingsChangedBroadcast(LocalBroadcastManager.getInstance(app),
                TistaBroadcasts.SettingType.OFFERS_GROUPS, counter(changes));
        SettingsFragment settings = openSettings();
        ViewGroup rows = settings.getView().findViewById(R.id.category_list);
        // Child 2 is the second category (id 2); this tap unsubscribes it.
        rows.getChildAt(2).findViewById(R.id.toggle).performClick();
        TextView maxCoupons = settings.getView().findViewById(R.id.btn_max_coupons);
        assertEquals("5", maxCoupons.getText().toString());
        maxCoupons.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(8);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's result reaches the button text only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("8", maxCoupons.getText().toString());

        // Leaving the settings screen posts the changes. Afterwards, the server lists every
        // category except 2, and max coupons is 8 both on the server and in local storage.
        open(R.id.nav_fixed_offers, ActiveOffersFragment.class);
        TestSupport.waitUntil(() -> changes.get() > 0);
        Settings posted = serverSettings();
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7, 8, 9), posted.getCategoryIds());
        assertEquals(8, posted.getMaxCoupons());
        assertEquals(8, FileManager.getInstance(app).getIntExtra(FileManager.KEY_MAX_COUPONS, 0));

        settings = openSettings();
        rows = settings.getView().findViewById(R.id.category_list);
        for (int i = 0; i < CATEGORIES.size(); i++) {
            // Only the second category (index 1) stays off when the screen is reopened.
            assertEquals(i != 1, ((CompoundButton) rows.getChildAt(2 * i).findViewById(R.id.toggle)).isChecked());
        }
        assertEquals("8", ((TextView) settings.getView().findViewById(R.id.btn_max_coupons)).getText().toString());
        settings.getView().findViewById(R.id.btn_subscribe).performClick();
        // Comparing against the picker skips the older dialog and waits for the subscribe-all
        // answer.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.ok), ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Subscribe all puts all 9 categories back on the server.
        assertEquals(9, serverSettings().getCategoryIds().size());

        List<Runnable> held = new ArrayList<>();
        // The executor keeps the subscribe task from running until the test calls it. reset() is
        // applied before navigating away so that the next screen loads normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        settings.getView().findViewById(R.id.btn_subscribe).performClick();
        ShadowPausedAsyncTask.reset();
        open(R.id.nav_fixed_offers, ActiveOffersFragment.class);
        Dialog shown = ShadowDialog.getLatestDialog();
        held.get(0).run();  // answered after the screen was left: no popup
        ShadowLooper.idleMainLooper();
        // An answer that arrives after the screen was left shows no dialog, so the latest dialog
        // is unchanged.
        assertTrue(ShadowDialog.getLatestDialog() == shown);
    }

    @Test
    public void theOfferListReloadsWhenPostedSettingsAreBroadcast() throws Exception {
        // List mode makes the fixed-offers item open ActiveOfferFragment.
        FileManager.getInstance(app).putExtra(FileManager.KEY_LISTVIEW_ENABLED, true).commit();
        ActiveOfferFragment offers = open(R.id.nav_fixed_offers, ActiveOfferFragment.class);
        ListAdapter coupons = ((ListView) offers.getView().findViewById(R.id.list)).getAdapter();
        TestSupport.waitUntil(() -> coupons.getCount() == 4);
        List<Integer> counts = countsOnChange(coupons);

        // A separate model loads the settings, unselects category 2 and unloads, and the offer
        // list reloads in response. [4, 5, 5] shows that the first notification still reports the
        // old count.
        SettingsDataModel model = new SettingsDataModel(app);
        model.load();
        TestSupport.waitUntil(() -> !model.isLoading());
        model.unselectCategory(2);
        model.unload();
        TestSupport.waitUntil(() -> coupons.getCount() == 5);
        assertEquals("Two coffees for one", ((Coupon) coupons.getItem(4)).getTitle());
        assertEquals(Arrays.asList(4, 5, 5), counts);
    }

    private <F extends Fragment> F open(int itemId, Class<F> type) throws Exception {
        if (main == null) {
            // setup() takes the activity through create, start and resume before the drawer is
            // used.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            main = controller.get();
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // The drawer action replaces the container fragment, so the test waits for a fragment of
        // the new type whose view exists.
        TestSupport.waitUntil(() -> type.isInstance(current()) && current().getView() != null);
        return type.cast(current());
    }

    private SettingsFragment openSettings() throws Exception {
        SettingsFragment settings = open(R.id.nav_settings, SettingsFragment.class);
        ViewGroup rows = settings.getView().findViewById(R.id.category_list);
        // Waits for two children per category, 18 in all, meaning the server's categories have
        // been laid out.
        TestSupport.waitUntil(() -> rows.getChildCount() == 2 * CATEGORIES.size());
        return settings;
    }

    private static SwipeRefreshLayout refresh(ShopsFragment shops) throws Exception {
        SwipeRefreshLayout swipe = shops.getView().findViewById(R.id.swipe_refresh);
        // setRefreshing does not call the listener, so the private listener field is read and
        // invoked, just as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh (no recycled view) and its visible texts are appended, so
            // letters and shop names come out flattened in list order.
            texts.addAll(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    private Settings serverSettings() throws Exception {
        GetSettingsOperation get = new GetSettingsOperation(app);
        get.executeOperation();
        // Blocks until the background fetch ends, then returns what the server holds for this
        // device.
        TestSupport.waitUntil(() -> get.getStatus() == AsyncTask.Status.FINISHED);
        return get.getResult();
    }

    /** The adapter's row count as each change notification reaches an observer. */
    private static List<Integer> countsOnChange(final ListAdapter adapter) {
        final List<Integer> counts = new ArrayList<>();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                counts.add(adapter.getCount());
            }
        });
        return counts;
    }

    private static BroadcastReceiver counter(AtomicInteger count) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        };
    }

    /**
     * Depth-first search that returns the first view of the type, starting with view itself; it
     * returns null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
