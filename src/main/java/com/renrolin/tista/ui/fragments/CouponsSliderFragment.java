/*
 * Pages through active coupons in a ViewPager. onCreate builds an ActiveCouponsDataModel from the
 * last known location, the offer type and the search keyword, plus a page adapter over the model's
 * items; the selected index comes from saved state or, failing that, the arguments. The fragment
 * registers as the model's listener and reloads in onStart when online, and clears the listener in
 * onStop. A load shows a progress dialog only while the fragment is visible. When the load
 * finishes, the dialog is dismissed, the adapter is refreshed and the pager jumps to the tracked
 * index, which onPageSelected updates and onSaveInstanceState stores.
 */
package com.renrolin.tista.ui.fragments;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.renrolin.tista.R;
import com.renrolin.tista.data.model.ActiveCouponsDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.ui.utils.NetworkUtils;
import com.renrolin.tista.ui.utils.adapters.CouponPageAdapter;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.PopupUtils;

public class CouponsSliderFragment extends AbstractNotRetainFragment implements DataModelListener, ViewPager.OnPageChangeListener {

    private static final String ARG_SELECTED_COUPON_INDEX = "ARG_SELECTED_COUPON_INDEX";

    private static final String ARG_SEARCH_KEY = "ARG_SEARCH_KEY";
    private static final String ARG_OFFER_TYPE = "ARG_OFFER_TYPE";
    private ActiveCouponsDataModel mModel;
    private ProgressDialog mProgressDialog = null;
    private ViewPager pager;
    private CouponPageAdapter mAdapter;

    /**
     * -1 means no index is known yet; onCreate replaces it from saved state or the arguments.
     */
    private int selectedCouponIndex = -1;

    public static CouponsSliderFragment newInstance(int selectedCoupon, String searchKey, String offerType) {
        CouponsSliderFragment frag = new CouponsSliderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SELECTED_COUPON_INDEX, selectedCoupon);
        bundle.putString(ARG_SEARCH_KEY, searchKey);
        bundle.putString(ARG_OFFER_TYPE, offerType);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CouponsSliderFragment", "onCreate ");
        Location userLocation = LocationUtils.getLastKnownLocation(this);

        final String searchKey = getArguments().getString(ARG_SEARCH_KEY);
        final String offerType = getArguments().getString(ARG_OFFER_TYPE);

        // Built from getActivity() and the location read above.
        mModel = new ActiveCouponsDataModel(getActivity(), userLocation, 0, offerType);

        mModel.setSearchKeyword(searchKey);
        if (mModel == null) {
            throw new RuntimeException("data model is not created");
        }

        // The adapter is created before any load; onLoadFinished refreshes it with
        // notifyDataSetChanged.
        mAdapter = new CouponPageAdapter(getChildFragmentManager(), mModel.getItems());

        // A saved index takes priority. A missing or negative saved value leaves -1, so the
        // argument is used instead. For example, saved 3 gives 3; no saved state gives the index
        // passed to newInstance.
        if (savedInstanceState != null) {
            selectedCouponIndex = savedInstanceState.getInt(ARG_SELECTED_COUPON_INDEX, -1);
        }

        if (selectedCouponIndex < 0) {
            // getInt returns 0 if the argument is missing.
            selectedCouponIndex = getArguments().getInt(ARG_SELECTED_COUPON_INDEX);
        }

        if (mAdapter == null) {
            throw new RuntimeException("list adapter is not created");
        }

    }


    @Override
    protected void setUpViews(View rootView) {
        pager = rootView.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);

        pager.setAdapter(mAdapter);
        Log.d("CouponsSliderFragment", "madapter " + mAdapter);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        if(isVisible && mModel != null){
            // Becoming visible reloads the list, in addition to the reload in onStart.
            mModel.reload();
        }
        super.setUserVisibleHint(isVisible);
    }

    @Override
    public void onLoadStarted() {
        // The dialog is opened only while the fragment is visible; otherwise the load runs without
        // one.
        if (!isDetached() && isVisible()) {
            mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.please_wait));
        }
    }

    @Override
    public void onLoadFinished() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        Log.d(TAG, "onLoadFinished");
        mAdapter.notifyDataSetChanged();
        Log.d("CouponsSliderFragment", "selected index " + selectedCouponIndex);
        // Called after notifyDataSetChanged so the pager already knows the new page count;
        // ViewPager clamps an index past the end to the last page.
        pager.setCurrentItem(selectedCouponIndex);
    }

    @Override
    public void onDestroy() {
        mModel.unload();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart");
        // The listener is set before reload so the reload's callbacks reach this fragment.
        mModel.setDataModelListener(this);
        if (NetworkUtils.isInternetConnected(getContext())) {
            mModel.reload();
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        mModel.setDataModelListener(null);
        // No onLoadFinished arrives after this, so the dialog of a running load is closed here;
        // onStart reloads and shows it again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected int layoutResource() {
        return R.layout.fragment_coupons_slider;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d(TAG, "onPageScrolled");
    }

    @Override
    public void onPageSelected(int selectedCouponIndex) {
        Log.d(TAG, "onPageSelected" + selectedCouponIndex);
        // Tracks the current page so the next load returns to it rather than to the initial index.
        this.selectedCouponIndex = selectedCouponIndex;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d(TAG, "onPageScrollStateChanged " + state);

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads back from savedInstanceState.
        outState.putInt(ARG_SELECTED_COUPON_INDEX, selectedCouponIndex);
    }

    @Override
    public void onUpdated() {
    }
}
