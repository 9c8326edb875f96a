/*
 * Hosts the app's navigation drawer and swaps the fragment shown in R.id.container as the user
 * picks drawer items; detail screens opened from shop or coupon lists are pushed on the back stack
 * on top of that. Creation registers for location updates, builds the drawer and its toggle,
 * fetches server settings when online, re-sends a pending Firebase token and, in beacon builds,
 * starts beacon monitoring. The back-stack depth drives the toolbar icon: a drawer indicator at
 * depth zero, an up arrow whose click pops the stack otherwise. The flag isStateOnSave, set on
 * save and cleared on resume, blocks top-level fragment swaps in between, and selectedMenuItemId
 * is re-checked in the drawer on each resume.
 */
package com.renrolin.tista.ui.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.renrolin.tista.BuildConfig;
import com.renrolin.tista.FirebaseIntentService;
import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.beacons.BeaconBootManager;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.data.model.SettingsSetupModel;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.GetSettingsOperation;
import com.renrolin.tista.offers.ActiveOffersFragment;
import com.renrolin.tista.receivers.LoggingAlarmReceiver;
import com.renrolin.tista.ui.fragments.ActiveOfferFragment;
import com.renrolin.tista.ui.fragments.CouponsSliderFragment;
import com.renrolin.tista.ui.fragments.OpeningHoursFragment;
import com.renrolin.tista.ui.fragments.SettingsFragment;
import com.renrolin.tista.ui.fragments.ShopSliderFragment;
import com.renrolin.tista.ui.fragments.ShopsFragment;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.TransitionUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Main activity for this application.
 */
public class MainActivity extends AbstractActivity implements View.OnClickListener,
        ShopsFragment.OnShopClickListener,
        ActiveOfferFragment.OnCouponClickListener,
        SettingsFragment.SettingsChangeCallback, NavigationView.OnNavigationItemSelectedListener {

    private Toolbar mToolbar;
    private ActionBarDrawerToggle mToggle;
    /**
     * True until the first call to replaceFragment, which consumes it to pass
     * TransitionUtils.FLAG_FIRST_SCREEN exactly once.
     */
    private boolean mFirstScreen = true;
    /**
     * Drawer item id kept checked across resumes; 0 means none has been recorded and onResume then
     * leaves the menu alone.
     */
    private int selectedMenuItemId;
    /**
     * Set in onSaveInstanceState and cleared in onResume; while true replaceFragment does nothing,
     * so no top-level swap starts after the state was saved.
     */
    private boolean isStateOnSave;

    /**
     * Offer type passed to the offer fragments; "general" is used for the fixed-offers screen and
     * "limited" for coupons.
     */
    public static final String OFFER_TYPE_GENERAL = "general";
    public static final String OFFER_TYPE_LIMITED = "limited";

    private static final String KEY_SELECTED_MENU_ID = "KEY_SELECTED_MENU_ID";

    public static final String TOUCH_SUPPORT_URL = "http://support.example/";

    /**
     * Holds the Settings returned by GetSettingsOperation; created fresh in setUpSettings before
     * the request starts so the result handler can fill it.
     */
    private SettingsSetupModel mModel;

    /**
     * Keeps the toolbar icon in step with the back stack; it fires after a transaction actually
     * executes, which also covers the asynchronous commits from replaceFragmentAddToBackStack.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    syncActionBarArrowState();
                }
            };

    @Override
    protected int contentLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUserLearnedDrawer is read before the drawer is built because the toggle's
        // onDrawerOpened callback reads and updates it.
        LocationUtils.registerForLocationUpdates(this);
        mUserLearnedDrawer = FileManager.getInstance(this).getBooleanExtra(KEY_DRAWER_LEARN);
        // The toggle is built with mToolbar, so setUpViews must already have run and set the
        // toolbar when this is called.
        setUpNavigationDrawer(savedInstanceState);
        setUpSettings();
        setUpFirebase();
        if (BuildConfig.USE_BEACONS) {
            BeaconBootManager.startBeaconMonitoring(this);
        }
    }

    @Override
    protected void setUpViews() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("");
        }
    }

    private DrawerLayout drawer;
    private boolean mUserLearnedDrawer = true;

    private static final String KEY_DRAWER_LEARN = "KEY_DRAWER_LEARN";

    /**
     * Checks the fixed-offers item as the starting selection, builds an ActionBarDrawerToggle
     * bound to the toolbar, sets the up-arrow icon that pops the back stack, and registers the
     * back-stack listener that switches between the two icons.
     */
    private void setUpNavigationDrawer(Bundle savedInstanceState) {
        drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_fixed_offers);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_fixed_offers);
        menuItem.setChecked(true);
        selectedMenuItemId = R.id.nav_fixed_offers;

        // The anonymous toggle subclass adds keyboard hiding, lock-mode handling and the "drawer
        // learned" preference on top of the standard open and close behaviour.
        mToggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // After closing, the icon is resynced with the back stack and the options menu
                // rebuilt, since onPrepareOptionsMenu restores the action bar only while the
                // drawer is closed.
                syncActionBarArrowState();
                supportInvalidateOptionsMenu();
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                View v = getCurrentFocus();

                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // If the start drawer is locked closed it is shut again at once, and the method
                // returns before the learned flag is touched.
                if (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    drawer.closeDrawer(navigationView);
                    return;
                }

                // Saves the learned flag once, the first time the drawer opens; apply() writes it
                // asynchronously.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    FileManager.getInstance(MainActivity.this)
                            .putExtra(KEY_DRAWER_LEARN, mUserLearnedDrawer).apply();
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                boolean handled = super.onOptionsItemSelected(item);
                Log.d(TAG, "onOptionsItemSelected in toggle " + item.getItemId());
                return handled;
            }
        };

        // Registers the separate listener that hides the keyboard when the drawer starts settling;
        // onDestroy removes it.
        drawer.addDrawerListener(drawerListener);
        mToggle.setDrawerIndicatorEnabled(true);

        Drawable upArrow = getDrawable(R.drawable.btn_arrow_back);
        upArrow.setTint(getResources().getColor(R.color.text_options_menu));
        // This arrow replaces the drawer icon whenever syncActionBarArrowState disables the drawer
        // indicator, i.e. while the back stack is not empty.
        mToggle.setHomeAsUpIndicator(upArrow);
        mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onclick toolbar " + view.getId());
                // Handle toolbar home menu item click.
                getSupportFragmentManager().popBackStackImmediate();
            }
        });
        // Registers the toggle itself so it receives open, close and slide events and can run the
        // overrides above.
        drawer.setDrawerListener(mToggle);

        // Defer syncing of the toggle state slightly later.
        drawer.post(new Runnable() {
            @Override
            public void run() {
                // Running after the drawer's layout lets the toggle read the drawer's real open or
                // closed state when drawing its icon.
                mToggle.syncState();
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
    }

    /**
     * Each screen item shows its fragment through replaceFragment, which clears the back stack
     * first, marks the item checked and records it in selectedMenuItemId; the drawer is closed and
     * true returned for every item, including unknown ones.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_coupons:
                showCouponsScreen();
                item.setChecked(true);
                selectedMenuItemId = R.id.nav_coupons;
                break;
            case R.id.nav_fixed_offers:
                showOffersScreen();
                item.setChecked(true);
                selectedMenuItemId = R.id.nav_fixed_offers;
                break;
            case R.id.nav_opening_hours:
                replaceFragment(OpeningHoursFragment.newInstance());
                item.setChecked(true);
                selectedMenuItemId = R.id.nav_opening_hours;
                break;
            case R.id.nav_settings:
                replaceFragment(SettingsFragment.newInstance());
                item.setChecked(true);
                selectedMenuItemId = R.id.nav_settings;
                break;
            // Share opens the share flow instead of a screen, so it is unchecked and the
            // fixed-offers item is highlighted again; selectedMenuItemId keeps its previous value.
            case R.id.nav_share:
                TransitionUtils.shareApp(this);
                item.setChecked(false);
                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setCheckedItem(R.id.nav_fixed_offers);
                MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_fixed_offers);
                menuItem.setChecked(true);
                break;
            case R.id.nav_shops:
                replaceFragment(ShopsFragment.newInstance());
                item.setChecked(true);
                selectedMenuItemId = R.id.nav_shops;
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private static final int OFFER_POSITION = 0;
    private static final int SHOPS_POSITION = 1;
    private static final int OPENING_HOURS_POSITION = 2;
    public static final int SETTINGS_POSITION = 3;
    private static final int SHARE_POSITION = 4;

    /**
     * Stored preference choosing ActiveOfferFragment (true) over ActiveOffersFragment (false) for
     * both the offers and coupons screens.
     */
    private boolean isListViewEnabled() {
        return FileManager.getInstance(getApplicationContext()).getBooleanExtra(FileManager.KEY_LISTVIEW_ENABLED);
    }

    /**
    * When there are no fragments left on the backstack show the drawer toggle
    */
    public void syncActionBarArrowState() {
        // Example: one ShopSliderFragment on the stack gives a count of 1, so the up arrow
        // appears; popping it gives 0, which restores the drawer icon and rebuilds the options
        // menu.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        if(backStackEntryCount == 0){
            invalidateOptionsMenu();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item gets a custom action view whose clicks reach onClick; the view receives
        // the R.id.action_share id so onClick can recognise it.
        getMenuInflater().inflate(R.menu.main, menu);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set up the action view
        View shareView = inflater.inflate(R.layout.button_share_app, null);
        shareView.setId(R.id.action_share);
        shareView.setOnClickListener(this);

        // Attach the click event handler
        menu.findItem(R.id.action_share).setActionView(shareView);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // While the drawer is closed the action bar is reset and the menu is shown; while open,
        // the result comes from the superclass.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showOffersScreen();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every prepare so the share action view is rebuilt
        // each time the menu is invalidated, matching onCreateOptionsMenu.
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set up the action view
        View shareView = inflater.inflate(R.layout.button_share_app, null);
        shareView.setId(R.id.action_share);
        shareView.setOnClickListener(this);

        // Attach the click event handler
        menu.findItem(R.id.action_share).setActionView(shareView);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            restoreActionBar();
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void restoreActionBar() {
        // Resets navigation mode and shows an empty title, so the toolbar never shows the activity
        // label.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Share is handled here but the event is still passed to the superclass, whose result is
        // returned.
        if (id == R.id.action_share) {
            TransitionUtils.shareApp(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the share action view registers this activity as its click listener.
        int id= v.getId();

        if (id == R.id.action_share) {
            TransitionUtils.shareApp(this);
        }
    }

    /**
     * Public with a View parameter so it can be bound as a click handler; it opens
     * TOUCH_SUPPORT_URL through ACTION_VIEW.
     */
    public void openSupportPage(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(TOUCH_SUPPORT_URL));
        startActivity(intent);
    }

    private void replaceFragment(Fragment fragment) {
        // Skipped entirely between onSaveInstanceState and onResume.
        if (isStateOnSave) {
            return;
        }
        // Top-level screens always start from an empty back stack so the drawer icon is shown.
        clearBackStack();
        // Every call after the first passes this default flag; only the first one uses
        // FLAG_FIRST_SCREEN.
        int flag = 5;
        if (mFirstScreen) {
            mFirstScreen = false;
            flag = TransitionUtils.FLAG_FIRST_SCREEN;
        }
        TransitionUtils.replaceFragment(this, fragment, flag);
    }

    /**
     * Pushes a detail screen with the fragment's simple class name as the back-stack entry name;
     * commitAllowingStateLoss schedules the commit rather than running it at once.
     */
    private void replaceFragmentAddToBackStack(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void clearBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate
            // variant finishes before the new fragment is added.
            getSupportFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void setUpSettings() {
        mModel = new SettingsSetupModel();

        TistaApplication application = (TistaApplication)getApplication();
        // Without a connection no request is sent and mModel stays empty for this session.
        if (application.isInternetConnected()) {
            GetSettingsOperation operation = new GetSettingsOperation(this);
            operation.addListener(new AsyncOperationListener() {
                @Override
                public void onOperationStarted(AbstractAsyncOperation<?> operation) {
                }

                @Override
                public void onOperationFinished(AbstractAsyncOperation<?> operation) {
                    handleGetSettingsOperation(operation);
                }
            });
            operation.executeOperation();
        }
    }

    /**
     * Runs when GetSettingsOperation finishes; on success it stores the settings, saves the mode,
     * may show the test label and shows the device id, and in all cases it falls back to the
     * stored birthday if the server gave none.
     */
    private void handleGetSettingsOperation(AbstractAsyncOperation<?> operation) {
        Calendar calendar = Calendar.getInstance();
        boolean isDateDefined = false;
        // Any other operation type or a non-success status skips all server-side values.
        if (operation instanceof GetSettingsOperation && operation.getResultStatus() == Result.SUCCESS) {
            Settings settings = ((GetSettingsOperation)operation).getResult();
            mModel.setItem(settings);

            if (mModel != null && mModel.getDateOfBirth() != null) {
                Date date = DateUtils.parseDate(mModel.getDateOfBirth());
                calendar.setTime(date);
                isDateDefined = true;
            }

            // commit() writes synchronously, so the read just below already sees the new mode.
            FileManager.getInstance(this).putExtra(FileManager.KEY_MODE, settings.getMode()).commit();
            View testModeLabel = findViewById(R.id.label_test);
            // The label is only ever made visible here; a mode other than "test" leaves it as the
            // layout set it.
            if (testModeLabel != null && TextUtils.equals("test",
                    FileManager.getInstance(this).getStringExtra(FileManager.KEY_MODE))) {
                testModeLabel.setVisibility(View.VISIBLE);
            }
            setAppId(settings.getDeviceId());
        }

        // Fall back to the locally stored birthday.
        if (!isDateDefined) {
            String birthday = FileManager.getInstance(this).getStringExtra(FileManager.KEY_DATE_OF_BIRTH);
            if (!TextUtils.isEmpty(birthday)) {
                Date date = DateUtils.parseDate(birthday);
                calendar.setTime(date);
            }
        }
    }

    private void setUpFirebase() {
        Log.d(TAG, "INIT firebase");
        Context context = getApplicationContext();
        // Initialize the SDK before executing any other operations.
        FirebaseApp.initializeApp(context);

        FileManager fileManager = FileManager.getInstance(context);
        // The token is re-sent only when the FileManager is ready, a token is stored and the sent
        // flag is still false.
        if (fileManager.isReady() &&
                fileManager.getStringExtra(FirebaseIntentService.TOKEN) != null &&
                !fileManager.getBooleanExtra(FirebaseIntentService.TOKEN_SENT)) {
            new FirebaseIntentService(context).onTokenRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it pop the stack or
        // leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            invalidateOptionsMenu();
            super.onBackPressed();
        }
    }

    @Override
    public void onShopClicked(int shopId, String searchKeyword) {
        // The detail screen goes on the back stack so Back returns to the list; the listener
        // resyncs the icon again once the commit actually executes.
        replaceFragmentAddToBackStack(ShopSliderFragment.newInstance(shopId, searchKeyword));
        syncActionBarArrowState();
    }

    @Override
    public void onCouponClicked(int index, String keyWord, String offerType) {
        replaceFragmentAddToBackStack(CouponsSliderFragment.newInstance(index, keyWord, offerType));
        syncActionBarArrowState();
    }

    private void showOffersScreen() {
        if (isListViewEnabled()) {
            // Both screen methods differ only in offer type; the list-view preference picks which
            // fragment class renders it.
            replaceFragment(ActiveOfferFragment.newInstance(OFFER_TYPE_GENERAL));
        } else {
            replaceFragment(ActiveOffersFragment.newInstance(OFFER_TYPE_GENERAL));
        }
    }

    private void showCouponsScreen() {
        if (isListViewEnabled()) {
            replaceFragment(ActiveOfferFragment.newInstance(OFFER_TYPE_LIMITED));
        } else {
            replaceFragment(ActiveOffersFragment.newInstance(OFFER_TYPE_LIMITED));
        }
    }

    /**
     * Pads the id with leading zeros to six digits and then inserts a space after the third
     * character, e.g. 4521 gives "004521" and then "004 521"; ids longer than six digits are not
     * cut, so 1234567 gives "123 4567".
     */
    @Override
    public void setAppId(int appId) {
        String id = String.valueOf(appId);
        for (int i = id.length(); i < 6; i++) {
            id = '0' + id;
        }
        id = id.substring(0, 3) + " " + id.substring(3, id.length());
        NavigationView navigationView = findViewById(R.id.nav_view);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.app_id)).setText(getString(R.string.app_id, id));
    }

    @Override
    public void enableBeaconFileLogging(boolean enable) {
        // Returns before saving anything unless the build flavour is "beacon".
        if (!BuildConfig.FLAVOR.equals("beacon")) {
            // Logging is disabled in other flavours.
            return;
        }
        Logger.d(TAG, "enableBeaconFileLogging");
        FileManager.getInstance(this).putExtra(FileManager.KEY_BEACON_LOGGING_ENABLED, enable).apply();

        // Repeating daily alarm handled by LoggingAlarmReceiver.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME measures from boot, so a trigger of 5000 ms is normally already past
        // and the first broadcast fires at once, then daily; the same request code and intent
        // replace any earlier alarm, and the alarm is set whether logging is being enabled or
        // disabled.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 5000L,
                AlarmManager.INTERVAL_DAY,
                PendingIntent.getBroadcast(this, 111,
                        new Intent(this, LoggingAlarmReceiver.class), 0));

        if (!enable) {
            BeaconLogger.enableLoggingToFile(false);
            return;
        }

        // If the permission is missing, file logging is not switched on here; the permission
        // result goes to onRequestPermissionsResult, which calls super and reloads the offers
        // screen.
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            // On 6.0 and above, this triggers a system dialog where the user can accept the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_STORAGE_PERMISSION);
        } else {
            // Permission is already granted.
            BeaconLogger.enableLoggingToFile(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super so any later replaceFragment call is ignored until onResume clears it.
        isStateOnSave = true;
        outState.putInt(KEY_SELECTED_MENU_ID, selectedMenuItemId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStateOnSave = false;
        // Re-checks the recorded item because the NavigationView can show a different highlight,
        // for example the offers item after share.
        if (selectedMenuItemId != 0) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setCheckedItem(selectedMenuItemId);
            MenuItem menuItem = navigationView.getMenu().findItem(selectedMenuItemId);
            menuItem.setChecked(true);
        }
    }

    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // The keyboard is hidden as soon as the drawer starts settling toward open or closed,
            // before the open callback runs.
            if (newState == DrawerLayout.STATE_SETTLING) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The drawer is null only if onCreate failed before setUpNavigationDrawer assigned it.
        if (drawer != null) {
            drawer.removeDrawerListener(drawerListener);
        }
        super.onDestroy();
    }
}
