/*
 * Shows one coupon's details from a CouponDetailsDataModel built in onCreate from the coupon id
 * argument. The fragment registers as the model's listener in onResume and starts a load when
 * online, then unregisters in onPause. On a successful load, loadData fills the views and
 * invalidates the options menu; the menu callbacks then call setUpLimitedCoupon for limited
 * coupons, which draws the green or red circle overlay and the count label. A static Handler runs
 * the delayed UI changes: it hides the banner after two seconds and fades the green circle into a
 * red one after thirty seconds, using the use time carried in the message. Clicks on the
 * use-coupon button, unsubscribe, favourite, phone and read-more all go through one onClick switch
 * keyed on view id.
 */
package com.renrolin.tista.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrolin.tista.R;
import com.renrolin.tista.data.entities.DetailedCoupon;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.model.CouponDetailsDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.UnsubscribeOperation;
import com.renrolin.tista.ui.activities.ImageActivity;
import com.renrolin.tista.ui.utils.NetworkUtils;
import com.renrolin.tista.ui.utils.URLSpanNoUnderline;
import com.renrolin.tista.ui.utils.widgets.ObservableScrollView;
import com.renrolin.tista.ui.utils.widgets.ScrollViewListener;
import com.renrolin.tista.utils.DateUtils;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.PopupUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Acts as its own listener for model callbacks, view clicks, scroll changes and the unsubscribe
 * operation result.
 */
public class CouponDetailsFragment extends AbstractNotRetainFragment
        implements DataModelListener, OnClickListener, ScrollViewListener, AsyncOperationListener {

    /**
     * Delay in milliseconds before the queued green-to-red transition runs.
     */
    private static final long CIRCLE_HIDE_TIME = 30000; // 30 seconds
    /**
     * Message codes handled by HideOverlayHandler; MSG_CHANGE_BG_TO_RED messages carry the use
     * time as a Long in obj.
     */
    private static final int MSG_CHANGE_BG_TO_RED = 1;
    private static final int MSG_HIDE_CIRCLE = 0;
    private static final int MSG_HIDE_BANNER = 2;
    /**
     * How long, in milliseconds, the limited-coupon banner stays visible before MSG_HIDE_BANNER
     * hides it.
     */
    private static final long BANNER_HIDE_TIME = 2000;
    /**
     * Duration in milliseconds of both the red fade-in and the green fade-out, so the two
     * animations run in step.
     */
    private static final int COLOR_TRANSITION_TIME = 2000;

    private static final String ARG_COUPON_ID = "ARG_COUPON_ID";

    private ImageView mImageView;

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDescription;
    private ViewGroup mLocationLayout;
    private TextView mCouponCountView;
    private TextView mRedCircleView;
    private TextView mGreenCircleView;
    private View mCircleOverlay;
    private View mDetailsContainer;
    private TextView unsubscribeView;
    private TextView readMoreView;
    private ImageView favoriteView;
    private View bannerView;

    protected CouponDetailsDataModel mModel = null;
    /**
     * The handler holds this fragment only through a WeakReference, so delayed messages still
     * queued do not by themselves keep the fragment reachable.
     */
    private Handler hideOverlayHandler = new HideOverlayHandler(this);

    /**
     * Stores the id in the arguments Bundle, which Android restores when it recreates the
     * fragment; onCreate reads the id back from there.
     */
    public static CouponDetailsFragment newInstance(int couponId) {
        Log.d("CouponDetailsFragment", "newInstance " + couponId);
        CouponDetailsFragment frag = new CouponDetailsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ARG_COUPON_ID, couponId);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; if the key is missing, getInt returns 0.
        final int couponId = getArguments().getInt(ARG_COUPON_ID);

        // Only the model is created here; loading waits for onResume.
        mModel = new CouponDetailsDataModel(getContext(), couponId);
    }

    @Override
    protected void setUpViews(View rootView) {
        mImageView = rootView.findViewById(R.id.icon);
        mDetailsContainer = rootView.findViewById(R.id.container_details);
        mTitle = rootView.findViewById(R.id.title);
        mSubtitle = rootView.findViewById(R.id.subtitle);
        mDescription = rootView.findViewById(R.id.description);
        mLocationLayout = rootView.findViewById(R.id.layout_location);
        mCouponCountView = rootView.findViewById(R.id.coupon_count);
        mCircleOverlay = rootView.findViewById(R.id.circle_overlay);
        mGreenCircleView = rootView.findViewById(R.id.circle_green);
        mRedCircleView = rootView.findViewById(R.id.circle_red);

        // Setting a listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the details beneath it.
        mCircleOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ignore click events in that overlay
            }
        });
        unsubscribeView = rootView.findViewById(R.id.btn_unsubscribe);
        readMoreView = rootView.findViewById(R.id.read_more);
        favoriteView = rootView.findViewById(R.id.favorite);
        // Favourite clicks go to this fragment's onClick, case R.id.favorite.
        favoriteView.setOnClickListener(this);
        bannerView = rootView.findViewById(R.id.limited_banner);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ImageActivity.class);
                // Passes whatever details-image URL the model holds at the moment of the tap.
                intent.putExtra(ImageActivity.EXTRA_IMAGE_URL, mModel.getDetailsImage());
                startActivity(intent);
            }
        });
        // Turns on the menu callbacks, which are where setUpLimitedCoupon is applied.
        setHasOptionsMenu(true);
    }

    public void onDestroy() {
        // Releases the model before the base class tears down.
        mModel.unload();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        // Registering here and clearing in onPause confines the model callbacks to the resumed
        // period. Every resume starts a new load, so loadData can run many times.
        mModel.setDataModelListener(this);
        if (NetworkUtils.isInternetConnected(getContext())) {
            mModel.load();
        } else {
            // When offline, no load is started; the next onResume checks again.
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
    }

    public void onPause() {
        mModel.setDataModelListener(null);
        super.onPause();
    }

    public void onLoadStarted() {
    }

    /**
     * Only a SUCCESS result fills the views; any other status shows an error dialog whose button
     * does nothing else.
     */
    public void onLoadFinished() {
        if (mModel.getResultStatus() == Result.SUCCESS) {
            loadData();
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    /**
     * Populates all the information about a specific coupon.
     */
    public void loadData() {

        mTitle.setText(mModel.getCompanyName());
        mSubtitle.setText(mModel.getTitle());
        mDescription.setText(mModel.getDescription());

        // loadData can run once per resume, so the previous location row is cleared first;
        // otherwise a new row would be stacked on every load.
        mLocationLayout.removeAllViews();
        // Inflated with attachToRoot false so the layout params come from mLocationLayout; the row
        // is added explicitly below.
        View locationView = LayoutInflater.from(getContext()).inflate(R.layout.business_item, mLocationLayout, false);
        TextView addressView = locationView.findViewById(R.id.address);
        // Captured as final so the map click listener uses the address from this load.
        final String address = mModel.getAddress();
        addressView.setText(address);
        addressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationUtils.showOnMap(getContext(), address);
            }
        });
        TextView phoneView = locationView.findViewById(R.id.phone);
        phoneView.setText(mModel.getPhone());
        // A phone tap is handled by onClick case R.id.phone, which opens the dialer.
        phoneView.setOnClickListener(this);

        TextView webView = locationView.findViewById(R.id.web);
        webView.setText(mModel.getWebUrl());
        mLocationLayout.addView(locationView);
        // Runs after the text and view are in place, so it acts on the displayed URL text.
        URLSpanNoUnderline.stripUnderlines(webView);

        unsubscribeView.setOnClickListener(this);
        // Uses getView(), so loadData is only valid while the fragment's view exists.
        ObservableScrollView scrollView = getView().findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(this);

        // Makes the menu callbacks run again now that the model is loaded; they then apply the
        // limited-coupon state or show unsubscribe.
        getActivity().invalidateOptionsMenu();

        // The read-more link is shown and made clickable only when the model has a non-empty URL.
        if (!TextUtils.isEmpty(mModel.getCouponMoreInfoUrlLink())) {
            readMoreView.setVisibility(View.VISIBLE);
            readMoreView.setOnClickListener(this);
        }

        favoriteView.setSelected(mModel.isFavorite());
        // Routes through setUserVisibleHint so that a limited coupon shows its banner once its
        // data is ready.
        setUserVisibleHint(true);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        if (isVisible) {
            // mModel is null until onCreate runs, so early calls skip the banner. When shown, the
            // banner is hidden again after BANNER_HIDE_TIME, 2000 ms.
            if (mModel != null && mModel.isLimitedCoupon()) {
                bannerView.setVisibility(View.VISIBLE);
                hideOverlayHandler.sendEmptyMessageDelayed(MSG_HIDE_BANNER, BANNER_HIDE_TIME);
            }
        }
        super.setUserVisibleHint(isVisible);
    }

    /**
     * Maps the coupon status to the overlay state and the count label. Because this is a switch on
     * a String, status must not be null.
     */
    private void setUpLimitedCoupon() {
        String status = mModel.getStatus();
        switch (status) {
            // A disabled coupon only greys the details background; no overlay is shown.
            case DetailedCoupon.STATUS_DISABLED:
                mDetailsContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.color_inactive));
                break;

            case DetailedCoupon.STATUS_SUCCESS:
                // The first run records the use time; later runs keep it and replace the queued
                // red transition rather than adding one.
                long storedTime = FileManager.getInstance(getContext()).getUsedTime(mModel.getCouponID());
                // A stored positive time wins. A stored value of 0 or less falls back to the
                // current time in milliseconds. Either way the value is boxed as Long, which the
                // handler casts msg.obj back to.
                Long usedTime = storedTime > 0 ? storedTime : new Date().getTime();
                mModel.setUsed(usedTime);
                mCircleOverlay.setVisibility(View.VISIBLE);
                mGreenCircleView.setVisibility(View.VISIBLE);
                // Start transition with delay
                Message msg = new Message();
                msg.what = MSG_CHANGE_BG_TO_RED;
                msg.obj = usedTime;
                hideOverlayHandler.removeMessages(MSG_CHANGE_BG_TO_RED);
                // After 30000 ms the handler fades the green circle out and the red circle,
                // labelled with usedTime, in.
                hideOverlayHandler.sendMessageDelayed(msg, CIRCLE_HIDE_TIME);
                break;

            // Error status shows the red circle straight away, with no green phase. The text is
            // the used-up message when the model reports the coupon used up, otherwise the
            // already-used message.
            case DetailedCoupon.STATUS_ERROR:
                int message;
                if (mModel.isCouponUsedUp()) {
                    message = R.string.finished_coupon_message;
                } else message = R.string.used_coupon_message;
                mCircleOverlay.setVisibility(View.VISIBLE);
                mGreenCircleView.setVisibility(View.GONE);
                mRedCircleView.setVisibility(View.VISIBLE);
                mRedCircleView.setText(message);
                break;

            default:
                // For any other status, the red circle appears only if the model already holds a
                // positive use time; that time is formatted with DATE_PATTERN_CONCRETE.
                if (mModel.getUsedTime() > 0) {
                    mCircleOverlay.setVisibility(View.VISIBLE);
                    mGreenCircleView.setVisibility(View.GONE);
                    mRedCircleView.setVisibility(View.VISIBLE);
                    mRedCircleView.setText(getString(R.string.date_used_coupons,
                            DateUtils.formatDate(new Date(mModel.getUsedTime()),
                                    DateUtils.DATE_PATTERN_CONCRETE)));
                }
                break;
        }

        // On SUCCESS the label is formatted from the current time on a disabled background. An
        // enabled coupon shows its remaining count, for example 5 giving remaining_coupons with
        // "5". Every other case hides the label.
        if (DetailedCoupon.STATUS_SUCCESS.equals(status)) {
            mCouponCountView.setVisibility(View.VISIBLE);
            mCouponCountView.setBackgroundResource(R.color.color_primary_disabled);
            mCouponCountView.setText(getString(R.string.date_used_coupons,
                    DateUtils.formatDate(new Date(), DateUtils.DATE_PATTERN_CONCRETE)));
        } else if (mModel.isCouponEnabled()) {
            mCouponCountView.setVisibility(View.VISIBLE);
            mCouponCountView.setText(getString(R.string.remaining_coupons, String.valueOf(mModel.getLeftCoupons())));
        }
		else {
            mCouponCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int layoutResource() {
        return R.layout.fragment_coupon_details;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        // Moves the image content against the scroll at 1/1.2 of the offset. For example, y = 120
        // gives scrollTo(0, -100); the int cast truncates toward zero.
        mImageView.scrollTo((int) (-x / 1.2), (int) (-y / 1.2));
    }

    @Override
    public void onUpdated() {
        // Redraws the image from whatever bitmap the model currently holds.
        mImageView.setImageBitmap(mModel.getImage());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This id is given to the custom action-view button in the menu callbacks, so taps on
            // that button arrive here.
            case R.id.action_use_coupon:
                // While the overlay is showing, the coupon is already in a used or error state, so
                // the tap is ignored.
                if (mCircleOverlay.getVisibility() == View.VISIBLE) {
                    return;
                }
                // The button is disabled to stop a second dialog. Each menu preparation builds a
                // fresh button, which is not disabled.
                v.setEnabled(false);
                // One dialog button reloads the model, and the other calls useCoupon; a reload
                // later brings the new status back through the menu callbacks.
                PopupUtils.showAlert(getContext(),
                        getString(R.string.use_coupon_message),
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mModel.reload();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mModel.useCoupon();
                            }
                        });
                break;

            case R.id.btn_unsubscribe:
                // Skips the request when there is no model or the coupon id is 0. The result
                // arrives in onOperationFinished.
                if (mModel != null && mModel.getCouponID() != 0) {
                    AbstractAsyncOperation asyncOperation = new UnsubscribeOperation(getContext(), mModel.getCouponID());
                    asyncOperation.addListener(this);
                    asyncOperation.executeOperation();
                }
                break;

            case R.id.favorite:
                // Flips the current selected state and passes the new value to the model.
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                mModel.setFavorite(selected);
                break;

            case R.id.phone:
                String phone = mModel.getPhone();
                // A tel: URI with ACTION_DIAL opens the dialer with the number filled in, without
                // placing the call.
                String uriPhone = "tel:" + phone;
                Intent intentPhone = new Intent(Intent.ACTION_DIAL);
                intentPhone.setData(Uri.parse(uriPhone));
                startActivity(intentPhone);
                break;

            case R.id.read_more:
                // Only reachable after loadData has found a non-empty link and attached this
                // listener.
                String moreInfo = mModel.getCouponMoreInfoUrlLink();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(moreInfo));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onOperationFinished(AbstractAsyncOperation<?> operation) {
        // A null activity means the fragment is no longer attached, so no dialog is shown.
        if(getActivity() == null){
            return;
        }

        if (operation.getResultStatus() == Result.SUCCESS) {
            PopupUtils.showAlertNoTitle(getContext(), getString(R.string.unsubscribed_successfully),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error));
        }
    }

    @Override
    public void onOperationStarted(AbstractAsyncOperation<?> operation) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.use_coupon, menu);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.menu_item_use_coupon, null);
        TextView useCouponButton = v.findViewById(R.id.btn_use_coupon);
        useCouponButton.setId(R.id.action_use_coupon);
        useCouponButton.setText(getString(R.string.use_coupon));
        useCouponButton.setOnClickListener(this);
        useCouponButton.setEnabled(true);

        MenuItem actionUseCoupon = menu.findItem(R.id.action_use_coupon);
        actionUseCoupon.setActionView(v);

        actionUseCoupon.setVisible(false);
        // The item stays hidden until the model has finished loading a limited coupon. In every
        // other case, unsubscribe is shown instead.
        if ((mModel != null) && !mModel.isLoading() && mModel.isLimitedCoupon()) {
            actionUseCoupon.setVisible(true);
            setUpLimitedCoupon();
        } else {
            actionUseCoupon.setVisible(false);
            unsubscribeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and re-inflated on every preparation, so each time a new action view
        // and button replace the previous ones.
        menu.clear();
        Log.d(TAG, "onPrepareOptionsMenu");
        this.getActivity().getMenuInflater().inflate(R.menu.use_coupon, menu);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.menu_item_use_coupon, null);
        TextView useCouponButton = v.findViewById(R.id.btn_use_coupon);
        useCouponButton.setId(R.id.action_use_coupon);
        useCouponButton.setText(getString(R.string.use_coupon));
        useCouponButton.setOnClickListener(this);

        MenuItem actionUseCoupon = menu.findItem(R.id.action_use_coupon);
        actionUseCoupon.setActionView(v);
        // The item is always visible here; only the button is toggled. INVISIBLE keeps its space
        // in the action bar.
        actionUseCoupon.setVisible(true);

        useCouponButton.setVisibility(View.INVISIBLE);
        if ((mModel != null) && !mModel.isLoading() && mModel.isLimitedCoupon()) {
            useCouponButton.setVisibility(View.VISIBLE);
            // setUpLimitedCoupon can run on every preparation; its removeMessages call keeps at
            // most one red transition queued.
            setUpLimitedCoupon();
        } else {
            useCouponButton.setVisibility(View.INVISIBLE);
            unsubscribeView.setVisibility(View.VISIBLE);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the delayed overlay and banner changes on the fragment it was created with, and does
     * nothing if that fragment has been collected or detached.
     */
    private static class HideOverlayHandler extends Handler {
        WeakReference<CouponDetailsFragment> fragmentRef;
        HideOverlayHandler(CouponDetailsFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final CouponDetailsFragment fragment = fragmentRef.get();
            if(fragment == null || fragment.isDetached()){
                return;
            }

            switch (msg.what) {
                case MSG_HIDE_CIRCLE:
                    // isAdded is checked before touching views or calling getString, which need
                    // the fragment to be attached.
                    if (fragment.isDetached() || !fragment.isAdded()) {
                        return;
                    }
                    fragment.mCircleOverlay.setVisibility(View.GONE);
                    break;

                case MSG_HIDE_BANNER:
                    if (fragment.isDetached() || !fragment.isAdded()) {
                        return;
                    }
                    fragment.bannerView.setVisibility(View.GONE);
                    break;

                case MSG_CHANGE_BG_TO_RED:
                    if (fragment.isDetached() || !fragment.isAdded()) {
                        return;
                    }

                    // The red circle starts fully transparent but visible, so it can fade in over
                    // the green one.
                    fragment.mRedCircleView.setAlpha(0);
                    fragment.mRedCircleView.setVisibility(View.VISIBLE);

                    fragment.mRedCircleView.setText(fragment.getString(R.string.date_used_coupons,
                            DateUtils.formatDate((Long) msg.obj, DateUtils.DATE_PATTERN_CONCRETE)));
                    // setListener(null) clears any listener left on this view's animator from an
                    // earlier animation.
                    fragment.mRedCircleView.animate().alpha(1f).setDuration(COLOR_TRANSITION_TIME).setListener(null);
                    fragment.mGreenCircleView.animate().alpha(0f).setDuration(COLOR_TRANSITION_TIME)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Once the fade-out ends, the green circle is removed from
                                    // layout.
                                    fragment.mGreenCircleView.setVisibility(View.GONE);
                                }
                            });
                    break;
            }
        }
    }
}
