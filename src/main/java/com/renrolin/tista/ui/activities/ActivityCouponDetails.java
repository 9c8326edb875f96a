/*
 * Shows one coupon loaded by a CouponDetailsDataModel and lets the user use it, unsubscribe, mark
 * it as a favorite, call the business or open links. The model is created in onCreate with the id
 * from the intent. Each onResume attaches this activity as the model's listener and loads when
 * online, and onPause detaches it. onLoadFinished fills the views through loadData. For limited
 * coupons, setUpLimitedCoupon draws a green or red circle overlay, and HideOverlayHandler runs the
 * delayed steps: the change from green to red and hiding the banner.
 */
package com.renrolin.tista.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.DetailedCoupon;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.model.CouponDetailsDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.UnsubscribeOperation;
import com.renrolin.tista.ui.utils.URLSpanNoUnderline;
import com.renrolin.tista.ui.utils.widgets.ObservableScrollView;
import com.renrolin.tista.ui.utils.widgets.ScrollViewListener;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.PopupUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ActivityCouponDetails extends AbstractActivity implements DataModelListener, View.OnClickListener,
        ScrollViewListener, AsyncOperationListener {

    /**
     * Runs the delayed overlay steps posted by this activity. It holds the activity only weakly,
     * so a pending message does not keep a finished activity in memory, and once the activity is
     * gone the message is ignored.
     */
    static class HideOverlayHandler extends Handler {
        WeakReference<ActivityCouponDetails> activityRef;

        HideOverlayHandler(ActivityCouponDetails activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityCouponDetails activity = activityRef.get();
            Log.d("ActivityCouponDetails", "activity is "  + activity);
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE_CIRCLE:
                    activity.mCircleOverlay.setVisibility(View.GONE);
                    break;
                case MSG_CHANGE_BG_TO_RED:
                    // The red circle is made visible at zero alpha and then faded in over
                    // COLOR_TRANSITION_TIME while the green one fades out. Its text is today's
                    // date in DATE_PATTERN_CONCRETE, matching the count line set in
                    // setUpLimitedCoupon.
                    activity.mRedCircleView.setAlpha(0);
                    activity.mRedCircleView.setVisibility(View.VISIBLE);
                    activity.mRedCircleView.setText(activity.getString(R.string.date_used_coupons,
                            DateUtils.formatDate(new Date(), DateUtils.DATE_PATTERN_CONCRETE)));
                    activity.mRedCircleView.animate()
                            .alpha(1)
                            .setDuration(COLOR_TRANSITION_TIME)
                            .setListener(null);
                    activity.mGreenCircleView.animate()
                            .alpha(0)
                            .setDuration(COLOR_TRANSITION_TIME)
                            .setListener(new AnimatorListenerAdapter() {
                                // The green circle becomes GONE only after its fade ends, so it
                                // does not vanish partway through the transition.
                                public void onAnimationEnd(Animator animation) {
                                    activity.mGreenCircleView.setVisibility(View.GONE);
                                }
                            });
                    break;
                case MSG_HIDE_BANNER:
                    activity.bannerView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public static final String EXTRA_ID = "ActivityCouponDetails.id";
    public static final String REQUEST_TYPE = "ActivityCouponDetails.type";
    private static final int MSG_HIDE_CIRCLE = 0;
    private static final int MSG_CHANGE_BG_TO_RED = 1;
    private static final int MSG_HIDE_BANNER = 2;
    /**
     * Delays in milliseconds: 30 s before a successfully used limited coupon turns red, and 2 s
     * before the limited banner hides. The colour change itself takes 2 s.
     */
    private static final long CIRCLE_HIDE_TIME = 30000;
    private static final long BANNER_HIDE_TIME = 2000;
    private static final int COLOR_TRANSITION_TIME = 2000;
    protected CouponDetailsDataModel mModel = null;
    private ProgressDialog mProgressDialog = null;

    private TextView mTitle, mSubtitle, mDescription;
    private View mDetailsContainer;
    private ImageView mImageView, favoriteView;
    private ViewGroup mLocationLayout;
    private TextView mCouponCountView, readMoreView;
    private View mCircleOverlay;
    private TextView mGreenCircleView, mRedCircleView;
    private Menu menu;
    private View bannerView;
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on that
     * thread and may touch views.
     */
    private Handler hideOverlayHandler = new HideOverlayHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already called setUpViews, so mModel is still null while the views
        // are bound and setUpViews must not use it.
        super.onCreate(savedInstanceState);
        mModel = createDataModel();
    }

    @Override
    protected int contentLayout() {
        return R.layout.activity_coupon_details;
    }

    @Override
    protected void setUpViews() {
        mImageView = findViewById(R.id.icon);
        mDetailsContainer = findViewById(R.id.container_details);
        mTitle = findViewById(R.id.title);
        mSubtitle = findViewById(R.id.subtitle);
        mDescription = findViewById(R.id.description);
        mLocationLayout = findViewById(R.id.layout_location);
        mCouponCountView = findViewById(R.id.coupon_count);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable icon = getDrawable(R.drawable.btn_arrow_back);
            icon.setTint(getResources().getColor(R.color.text_options_menu));
            actionBar.setHomeAsUpIndicator(icon);
        }

        mCircleOverlay = findViewById(R.id.circle_overlay);
        mGreenCircleView = findViewById(R.id.circle_green);
        mRedCircleView = findViewById(R.id.circle_red);
        // Consumes taps on the overlay so they do not reach the views beneath it.
        mCircleOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do not respond for click events.
            }
        });
        readMoreView = findViewById(R.id.read_more);
        favoriteView = findViewById(R.id.favorite);
        favoriteView.setOnClickListener(this);
        bannerView = findViewById(R.id.limited_banner);
    }


    /**
     * The coupon id stays 0 when there is no intent or no EXTRA_ID, and onClick treats 0 as no
     * coupon when unsubscribing. The method is protected, so a subclass can supply another model.
     */
    protected CouponDetailsDataModel createDataModel() {
        int couponId = 0;
        if (getIntent() != null) {
            couponId = getIntent().getIntExtra(EXTRA_ID, 0);
        }
        return new CouponDetailsDataModel(getApplicationContext(), couponId);
    }

    @Override
    protected void onDestroy() {
        // Releases the model before the activity is torn down. A load that was running when the
        // screen paused never finishes here, so its dialog is closed now.
        mModel.unload();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attached again on every resume, because onPause detaches it.
        mModel.setDataModelListener(this);

        TistaApplication app = (TistaApplication) getApplication();
        // When offline, the model is not loaded on this resume: the alert is shown and the views
        // keep whatever they showed before.
        if (app.isInternetConnected()) {
            mModel.load();
        } else {
            PopupUtils.showAlert(this, getString(R.string.error_network_connectivity));
        }
    }

    @Override
    protected void onPause() {
        // Detached before pausing, so model callbacks stop reaching the activity while it is not
        // in the foreground.
        mModel.setDataModelListener(null);
        super.onPause();
    }

    @Override
    public void onLoadStarted() {
        // Kept in mProgressDialog so that onLoadFinished or onDestroy can dismiss it.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait));
    }

    @Override
    public void onLoadFinished() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // The menu is null until onCreateOptionsMenu runs, so a load that finishes first skips
        // this step. The action view's button was given the id action_use_coupon there, which is
        // why it is looked up by that id. Enabling it undoes the disable in useCoupon.
        if (menu != null) {
            final View actionView = menu.findItem(R.id.action_use_coupon).getActionView();
            final View useCouponButton = actionView.findViewById(R.id.action_use_coupon);
            if (useCouponButton != null) useCouponButton.setEnabled(true);
        }

        // Any status other than SUCCESS shows a generic error, and its button closes the screen.
        if (mModel.getResultStatus() == Result.SUCCESS) {
            loadData();
        } else {
            PopupUtils.showAlert(this, getString(R.string.error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    public void loadData() {
        mTitle.setText(mModel.getCompanyName());
        mSubtitle.setText(mModel.getTitle());
        mDescription.setText(mModel.getDescription());
        // Cleared first, so a repeated load, such as the one on each resume, shows a single
        // business entry instead of stacking another.
        mLocationLayout.removeAllViews();

        // Inflated against mLocationLayout for its layout params but not attached; it is added
        // once it has been filled.
        View view = LayoutInflater.from(this).inflate(R.layout.business_item, mLocationLayout, false);
        TextView textView = view.findViewById(R.id.address);
        final String address = mModel.getAddress();
        textView.setText(address);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // address is captured when the data loads, so a tap opens the address from that
                // load.
                LocationUtils.showOnMap(ActivityCouponDetails.this, address);
            }
        });

        textView = view.findViewById(R.id.phone);
        textView.setText(mModel.getPhone());
        textView.setOnClickListener(this);

        textView = view.findViewById(R.id.web);
        textView.setText(mModel.getWebUrl());

        mLocationLayout.addView(view);

        // textView refers to the web field at this point, so only that field's link underlines are
        // stripped.
        URLSpanNoUnderline.stripUnderlines(textView);

        TextView btnUnsubscribe = findViewById(R.id.btn_unsubscribe);
        btnUnsubscribe.setOnClickListener(this);

        ObservableScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(this);

        // Without a menu, neither the menu item nor the unsubscribe button's visibility changes
        // here. Limited coupons get the use action and the circle overlay, and the unsubscribe
        // button is hidden. Other coupons show unsubscribe and hide the action.
        if (menu != null) {
            final MenuItem menuItem = menu.findItem(R.id.action_use_coupon);
            if (mModel.isLimitedCoupon()) {
                menuItem.setVisible(true);
                setUpLimitedCoupon();
                btnUnsubscribe.setVisibility(View.GONE);
            } else {
                menuItem.setVisible(false);
                btnUnsubscribe.setVisibility(View.VISIBLE);
            }
        }

        // The read-more link is shown and made clickable only when the model returns a non-empty
        // link.
        if (!TextUtils.isEmpty(mModel.getCouponMoreInfoUrlLink())) {
            readMoreView.setVisibility(View.VISIBLE);
            readMoreView.setOnClickListener(this);
        }

        favoriteView.setSelected(mModel.isFavorite());

        // The banner appears on every load of a limited coupon and hides BANNER_HIDE_TIME (2 s)
        // later through the handler. This runs even when the menu is still null.
        if (mModel.isLimitedCoupon()) {
            bannerView.setVisibility(View.VISIBLE);
            hideOverlayHandler.sendEmptyMessageDelayed(MSG_HIDE_BANNER, BANNER_HIDE_TIME);
        }
    }

    private void setUpLimitedCoupon() {
        final String status = mModel.getStatus();
        // status must not be null, because a switch on a null String throws NullPointerException.
        // A status that matches no case leaves the overlay unchanged.
        switch (status) {
            case DetailedCoupon.STATUS_SUCCESS:
                mCircleOverlay.setVisibility(View.VISIBLE);
                mGreenCircleView.setVisibility(View.VISIBLE);
                // A later load shows the green circle again after an earlier fade, and restarts
                // the delay rather than adding another fade.
                mGreenCircleView.setAlpha(1f);
                mRedCircleView.setVisibility(View.GONE);
                hideOverlayHandler.removeMessages(MSG_CHANGE_BG_TO_RED);
                hideOverlayHandler.sendEmptyMessageDelayed(MSG_CHANGE_BG_TO_RED, CIRCLE_HIDE_TIME);
                break;
            case DetailedCoupon.STATUS_ERROR:
                // A used-up coupon gets the finished message; otherwise the coupon is shown as
                // already used.
                final int msgRes = mModel.isCouponUsedUp() ? R.string.finished_coupon_message : R.string.used_coupon_message;
                mCircleOverlay.setVisibility(View.VISIBLE);
                mGreenCircleView.setVisibility(View.GONE);
                mRedCircleView.setVisibility(View.VISIBLE);
                mRedCircleView.setText(msgRes);
                break;
            case DetailedCoupon.STATUS_DISABLED:
                // A disabled coupon only greys the details background and leaves the overlay as it
                // was.
                mDetailsContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.color_inactive));
                break;
        }

        // Examples: a successful use shows today's date on a disabled-primary background. An
        // enabled coupon with 3 left shows the remaining_coupons text filled with "3". In every
        // other case the line is hidden.
        if (DetailedCoupon.STATUS_SUCCESS.equals(status)) {
            mCouponCountView.setVisibility(View.VISIBLE);
            mCouponCountView.setBackgroundResource(R.color.color_primary_disabled);
            String resultDate = getString(R.string.date_used_coupons, DateUtils.formatDate(new Date(), DateUtils.DATE_PATTERN_CONCRETE));
            mCouponCountView.setText(resultDate);
        } else if (mModel.isCouponEnabled()) {
            mCouponCountView.setVisibility(View.VISIBLE);
            mCouponCountView.setText(getString(R.string.remaining_coupons, String.valueOf(mModel.getLeftCoupons())));
        } else {
            mCouponCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Parallax: the icon's content moves at about 1/1.2 of the scroll, in the opposite
        // direction. For example, y = 120 gives a scroll y of -100.
        final int translationX = (int) (-x / 1.2);
        // The int cast truncates toward zero: y = 5 gives -4.16, which becomes -4.
        final int translationY = (int) (-y / 1.2);
        // Looks up the icon view again on each scroll event; it is the same view held in
        // mImageView.
        View view = findViewById(R.id.icon);
        view.scrollTo(translationX, translationY);
    }

    @Override
    public void onUpdated() {
        // Refreshes only the image; loadData fills the text fields.
        mImageView.setImageBitmap(mModel.getImage());
    }

    @Override
    public void onClick(View view) {
        // The ids come from views that use this listener: the use-coupon action view, the
        // unsubscribe button, the favorite icon, the phone field and the read-more link.
        switch (view.getId()) {
            case R.id.action_use_coupon:
                useCoupon(view);
                break;
            case R.id.btn_unsubscribe:
                // An id of 0 means no coupon was passed in, so nothing is sent.
                if (mModel != null && mModel.getCouponID() != 0) {
                    UnsubscribeOperation operation = new UnsubscribeOperation(getApplicationContext(), mModel.getCouponID());
                    operation.addListener(this);
                    operation.executeOperation();
                }
                break;
            case R.id.favorite:
                // The icon is toggled first and the new state is then given to the model, so the
                // view reflects the tap at once.
                boolean selected = !view.isSelected();
                view.setSelected(selected);
                mModel.setFavorite(selected);
                break;
            case R.id.phone:
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                String url = "tel:" + mModel.getPhone();
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case R.id.read_more:
                String externalUrlLink = mModel.getCouponMoreInfoUrlLink();
                Intent intentUrlLink = new Intent(Intent.ACTION_VIEW);
                intentUrlLink.setData(Uri.parse(externalUrlLink));
                startActivity(intentUrlLink);
                break;
        }
    }

    @Override
    public void onOperationFinished(AbstractAsyncOperation<?> operation) {
        // Reached only for the unsubscribe operation, the one operation this activity listens to.
        // On success, the confirmation's button closes the screen; a failure leaves the screen
        // open.
        if (operation.getResultStatus() == Result.SUCCESS) {
            PopupUtils.showAlertNoTitle(this, getString(R.string.unsubscribed_successfully), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        } else {
            PopupUtils.showAlert(this, getString(R.string.error));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.use_coupon, menu);
        this.menu = menu;

        // The action view is inflated with no parent, which is why the lint warning is suppressed.
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.menu_item_use_coupon, null);
        final TextView menuItemView = view.findViewById(R.id.btn_use_coupon);
        // The button takes the menu item's id, so onClick routes its taps to useCoupon and
        // onLoadFinished can find it.
        menuItemView.setId(R.id.action_use_coupon);
        menuItemView.setText(getString(R.string.use_coupon));
        menuItemView.setOnClickListener(this);
        menuItemView.setEnabled(true);

        final MenuItem item = menu.findItem(R.id.action_use_coupon);
        item.setActionView(view);
        // Stays hidden until loadData shows it for a limited coupon.
        item.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_use_coupon) {
            useCoupon(item.getActionView().findViewById(R.id.btn_use_coupon));
        }
        return super.onOptionsItemSelected(item);
    }

    private void useCoupon(final View view) {
        // Disabled so that repeated taps cannot open more prompts; onLoadFinished turns it back
        // on.
        view.setEnabled(false);
        // The prompt has two answers: one listener only reloads the model, and the other asks the
        // model to use the coupon.
        PopupUtils.showAlert(ActivityCouponDetails.this,
                getString(R.string.use_coupon_message),
                getString(R.string.no), getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mModel.reload();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        mModel.useCoupon();
                    }
                });
    }

    @Override
    public void onOperationStarted(AbstractAsyncOperation<?> operation) {
    }
}
