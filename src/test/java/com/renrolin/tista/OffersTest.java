/*
 * Robolectric tests of the main screen's offer and coupon lists, plus the static helpers that
 * CouponDetailsTest imports. device switches the app to a new device id, and started marks setup
 * done and grants location so MainActivity opens straight to the offers. cards, page and alert
 * poll through TestSupport.waitUntil while idling the main looper, and each returns its view only
 * once the expected content has loaded. The tests cover the grid and list layouts, search,
 * refresh, offline handling, the slider's wait dialog and image reuse in recycled views.
 */
package com.renrolin.tista;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.GetDetailedCouponOperation;
import com.renrolin.tista.net.operations.PostSettingsOperation;
import com.renrolin.tista.offers.ActiveOffersFragment;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.ui.fragments.ActiveOfferFragment;
import com.renrolin.tista.ui.fragments.CouponDetailsFragment;
import com.renrolin.tista.ui.fragments.CouponsSliderFragment;
import com.renrolin.tista.ui.utils.adapters.GroupedCouponArrayAdapter;
import com.renrolin.tista.utils.FileManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * Titles of the shared test data: COFFEE, SOFA and RAIN are offers 1, 2 and 5, and HEADPHONES
     * and BUN are limited coupons 3 and 4.
     */
    static final String COFFEE = "Two coffees for one", SOFA = "20% off sofas", RAIN = "Rain gear 30% off",
            HEADPHONES = "Headphones at half price", BUN = "Free cinnamon bun";

    @Rule
    public TestName name = new TestName();

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void freshDevice() {
        // Gives each test method its own device id, named after the class and method.
        device(getClass().getSimpleName() + "-" + name.getMethodName());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Makes the app speak to the server as a new device with this id. */
    static void device(String id) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        // Removes the uuid the app stored, so a value cached under an earlier id does not outlive
        // the change.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("pref_device_uuid").commit();
    }

    static void run(final AbstractAsyncOperation<?> operation) throws Exception {
        operation.executeOperation();
        // executeOperation only starts the task, so the caller waits until it reports FINISHED.
        TestSupport.waitUntil(() -> operation.getStatus() == AsyncTask.Status.FINISHED);
    }

    static MainActivity main() {
        return started().get();
    }

    static ActivityController<MainActivity> started() {
        // KEY_SETUP skips the first-run screens, and the granted permission avoids the location
        // request, so the offers fragment shows on setup.
        FileManager.getInstance(app()).putExtra("KEY_SETUP", true).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void drawer(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The card grid once it shows as many cards as expected titles, with their titles. */
    static RecyclerView cards(final MainActivity activity, String... titles) throws Exception {
        final List<String> expected = Arrays.asList(titles);
        // Passes only when the offers fragment is shown, its view exists and the visible titles
        // equal the expected ones in the same order. After a refresh, for example, RAIN, COFFEE,
        // SOFA differs from COFFEE, SOFA, RAIN.
        TestSupport.waitUntil(() -> shown(activity) instanceof ActiveOffersFragment
                && shown(activity).getView() != null && titles(grid(activity)).equals(expected));
        return grid(activity);
    }

    private static RecyclerView grid(MainActivity activity) {
        // Each call runs 20 ms of main looper time, so loading and layout advance while callers
        // poll.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return shown(activity).getView().findViewById(R.id.recyclerView);
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the child views currently laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View card(RecyclerView list, String title) {
        return list.getChildAt(titles(list).indexOf(title));
    }

    /** The page of the shown slider for this coupon, once its details are loaded. */
    static CouponDetailsFragment page(final MainActivity activity, final int couponId) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local variable.
        final CouponDetailsFragment[] page = new CouponDetailsFragment[1];
        TestSupport.waitUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (!(shown(activity) instanceof CouponsSliderFragment)) return false;
            for (Fragment f : shown(activity).getChildFragmentManager().getFragments()) {
                // A page counts as loaded once its view exists and its title text is not empty. If
                // several pages match, the last one wins.
                if (f.getArguments().getInt("ARG_COUPON_ID") == couponId && f.getView() != null
                        && ((TextView) f.getView().findViewById(R.id.title)).getText().length() > 0) {
                    page[0] = (CouponDetailsFragment) f;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    static ViewPager pager(MainActivity activity) {
        return shown(activity).getView().findViewById(R.id.pager);
    }

    static boolean drawerIconShown(MainActivity activity) {
        // Reads the activity's private mToggle field to tell whether the drawer icon or the back
        // arrow is showing.
        return ((ActionBarDrawerToggle) ReflectionHelpers.getField(activity, "mToggle")).isDrawerIndicatorEnabled();
    }

    /** The alert with this message, once it shows. */
    static AlertDialog alert(final String message) throws Exception {
        // Matches only a showing AlertDialog whose message equals the given text exactly.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void offersAndCouponsShowAsCardsInTwoColumns() throws Exception {
        // Offer 2, SOFA, is marked favourite before launch, so its card is selected and RAIN's is
        // not.
        FileManager.getInstance(app()).putFavorite(2, true);
        MainActivity activity = main();
        RecyclerView offers = cards(activity, COFFEE, SOFA, RAIN);
        assertEquals(2, ((StaggeredGridLayoutManager) offers.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Ærlig Kaffebar", COFFEE, "Buy one coffee, get one free."),
                TestSupport.texts(card(offers, COFFEE)));
        assertTrue(card(offers, SOFA).findViewById(R.id.favorite).isSelected());
        assertFalse(card(offers, RAIN).findViewById(R.id.favorite).isSelected());

        drawer(activity, R.id.nav_coupons);
        RecyclerView coupons = cards(activity, HEADPHONES, BUN);
        int foam = ContextCompat.getColor(activity, R.color.color_foam);
        assertEquals(foam, ((ColorDrawable) card(coupons, BUN).getBackground()).getColor());
        // Limited coupon cards use color_foam, while offer cards use -1, the ARGB int of opaque
        // white.
        assertEquals(-1, ((ColorDrawable) card(offers, COFFEE).getBackground()).getColor());
    }

    @Test
    public void searchFiltersCloseClearsAndPullToRefreshReloadsAfterAResume() throws Exception {
        ActivityController<MainActivity> controller = started();
        MainActivity activity = controller.get();
        cards(activity, COFFEE, SOFA, RAIN);
        // Runs a full stop-and-return cycle first, so search and refresh are checked after the
        // screen has resumed.
        controller.pause().stop().restart().start().resume();
        SearchView search = shown(activity).getView().findViewById(R.id.edit_search);
        search.setQuery("sofa", true);
        cards(activity, SOFA);

        search.findViewById(R.id.search_close_btn).performClick();
        cards(activity, COFFEE, SOFA, RAIN);
        assertEquals("", search.getQuery().toString());

        // Once coupon 5's details have been fetched, the refresh lists RAIN first.
        run(new GetDetailedCouponOperation(app(), 5));
        SwipeRefreshLayout swipe = shown(activity).getView().findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        cards(activity, RAIN, COFFEE, SOFA);
    }

    @Test
    public void offlineShowsTheConnectivityAlert() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline: the connectivity alert shows and the grid stays
        // empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = main();
        alert(app().getString(R.string.error_network_connectivity));
        assertEquals(0, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void listToggleShowsGroupedSectionsAndTapOpensSlider() throws Exception {
        // Fetching offer 1's details and subscribing to category 1 alone, with the list view
        // enabled, makes MainActivity show ActiveOfferFragment's grouped list.
        run(new GetDetailedCouponOperation(app(), 1));
        com.renrolin.tista.data.entities.Settings settings = new com.renrolin.tista.data.entities.Settings();
        settings.setCategoryIds(Collections.singletonList(1));
        run(new PostSettingsOperation(app(), settings));
        FileManager.getInstance(app()).putExtra("KEY_LISTVIEW_ENABLED", true).commit();
        FileManager.getInstance(app()).putFavorite(2, true);

        final MainActivity activity = main();
        assertTrue(shown(activity) instanceof ActiveOfferFragment);
        final ListView list = shown(activity).getView().findViewById(R.id.list);
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 6);
        assertTrue(list.getAdapter() instanceof GroupedCouponArrayAdapter);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(TestSupport.texts(row));
            // Even rows are section headers that yield no texts. Odd rows are offers, and only row
            // 3, SOFA, shows the favourite mark. Their icons use the list-sized image.
            if (i % 2 == 1) {
                assertEquals(i == 3, row.findViewById(R.id.favorite).getVisibility() == View.VISIBLE);
                assertTrue(String.valueOf(row.findViewById(R.id.icon).getTag()).endsWith("-list.png"));
            }
        }
        assertEquals(Arrays.asList(Collections.<String>emptyList(), Arrays.asList(COFFEE, "Buy one coffee, get one free."),
                Collections.<String>emptyList(), Arrays.asList(SOFA, "Twenty percent off all sofas this month."),
                Collections.<String>emptyList(), Arrays.asList(RAIN, "Thirty percent off rain jackets and trousers for kids.")),
                rows);

        // Tapping row 5, RAIN, opens the slider at page 2, the third of the three offers.
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        assertEquals(RAIN, ((TextView) page(activity, 5).getView().findViewById(R.id.subtitle)).getText().toString());
        assertEquals(2, pager(activity).getCurrentItem());
    }

    /** The wait dialog of a load that the screen opened, with that load and every later one held back. */
    static Dialog waitDialogOfAHeldLoad(Runnable open) {
        // A no-op executor means the load never runs, so its wait dialog stays up. Every later
        // task in the test is held the same way.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        open.run();
        ShadowLooper.idleMainLooper();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        return wait;
    }

    @Test
    public void theSlidersWaitDialogClosesWhenTheScreenStopsAndShowsAgainOnReturn() throws Exception {
        ActivityController<MainActivity> controller = started();
        View sofa = card(cards(controller.get(), COFFEE, SOFA, RAIN), SOFA);
        Dialog wait = waitDialogOfAHeldLoad(sofa::performClick);
        // Stopping the screen closes the dialog. On return a new one shows, because the held load
        // is still pending.
        controller.pause().stop();
        assertFalse(wait.isShowing());
        controller.restart().start().resume();
        assertTrue(ShadowDialog.getLatestDialog() != wait && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCouponWithoutAnImageClearsTheRecycledCardAndRow() throws Exception {
        String image = TestSupport.server().getBaseUrl() + "images/640/360/crop/coupon-coffee.png";
        // Two coupons, one with an image and list image and one with neither, to check that a
        // reused view drops the old picture.
        String json = "{\"CouponList\": [{\"Coupon\": {\"id\": 1, \"title\": \"With\", \"type\": \"ACTIVE\", "
                + "\"image\": {\"link\": \"" + image + "\"}, \"list_image\": \"" + image + "\"}}, "
                + "{\"Coupon\": {\"id\": 2, \"title\": \"Without\", \"type\": \"ACTIVE\"}}]}";
        TestSupport.withServer("coupons.json", 200, json, () -> {
            MainActivity activity = main();
            RecyclerView grid = cards(activity, "With", "Without");
            RecyclerView.Adapter adapter = grid.getAdapter();
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(0));
            ImageView icon = holder.itemView.findViewById(R.id.icon);
            // The holder is bound to the coupon with an image, then rebound to the one without,
            // which must leave the icon empty.
            adapter.bindViewHolder(holder, 0);
            TestSupport.waitUntil(() -> icon.getDrawable() != null);
            adapter.bindViewHolder(holder, 1);
            assertNull(icon.getDrawable());

            FileManager.getInstance(app()).putExtra("KEY_LISTVIEW_ENABLED", true).commit();
            drawer(activity, R.id.nav_fixed_offers);
            ListView list = shown(activity).getView().findViewById(R.id.list);
            // The list has one header and two rows. Row 1 is then reused for row 2, which must
            // clear its icon.
            TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
            View row = list.getAdapter().getView(1, null, list);
            ImageView rowIcon = row.findViewById(R.id.icon);
            TestSupport.waitUntil(() -> rowIcon.getDrawable() != null);
            list.getAdapter().getView(2, row, list);
            assertNull(rowIcon.getDrawable());
        });
    }

    @Test
    public void tappingACardOpensTheSliderAtItForTheSameSearchAndBackReturns() throws Exception {
        MainActivity activity = main();
        cards(activity, COFFEE, SOFA, RAIN);
        ((SearchView) shown(activity).getView().findViewById(R.id.edit_search)).setQuery("percent", true);
        card(cards(activity, SOFA, RAIN), RAIN).performClick();

        page(activity, 5);
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals(2, pager(activity).getAdapter().getCount());
        // In the slider the drawer icon is replaced by the back arrow. Back restores both the
        // filtered grid and the icon.
        assertFalse(drawerIconShown(activity));

        activity.onBackPressed();
        cards(activity, SOFA, RAIN);
        assertTrue(drawerIconShown(activity));
    }
}
