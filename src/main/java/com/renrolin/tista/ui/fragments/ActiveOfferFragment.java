/*
 * Lists active coupons for the offer type given in the arguments, using a grouped adapter, a
 * search box and swipe-to-refresh. Each keystroke passes the search text to the model, but only a
 * submit, or the close button, reloads, and only when no load is running. The host activity must
 * implement OnCouponClickListener. On a tap it receives the item's index in the model's list, the
 * last submitted keyword and the offer type. The list also reloads when the page becomes visible
 * and when an OFFERS_GROUPS settings broadcast arrives.
 */
package com.renrolin.tista.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.model.AbstractListDataModel;
import com.renrolin.tista.data.model.ActiveCouponsDataModel;
import com.renrolin.tista.ui.utils.adapters.GroupedCouponArrayAdapter;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.PopupUtils;
import com.renrolin.tista.utils.TistaBroadcasts;

import java.util.List;

public class ActiveOfferFragment extends AbstractCouponListFragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    /**
     * Bundle key under which newInstance stores the offer type and createDataModel reads it back.
     */
    public static final String ARG_OFFER_TYPE = "arg_offer_type";
    private OnCouponClickListener mListener;
    private SwipeRefreshLayout mSwipeRefreshView;
    private SearchView mSearchView;
    /**
     * Set only by a submit or cleared by the close button, so it stays null until the first search
     * is submitted.
     */
    private String keyWord;
    private String offerType;

    /**
     * Create a new instance of ActiveOfferFragment
     */
    public static ActiveOfferFragment newInstance(String offerType) {
        // The offer type travels in the arguments, so createDataModel can read it from onCreate.
        Bundle args = new Bundle();
        args.putString(ARG_OFFER_TYPE, offerType);
        ActiveOfferFragment frag = new ActiveOfferFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver lives from onCreate to onDestroy. A broadcast that arrives while the
        // fragment is not resumed goes through refreshData and waits for the next resume.
        TistaBroadcasts.registerSettingsChangedBroadcast(LocalBroadcastManager.getInstance(getActivity()),
                TistaBroadcasts.SettingType.OFFERS_GROUPS, broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshData();
        }
    };

    @Override
    public void onAttach(Context context) {
        // The host is checked before super.onAttach, so a host that does not implement the
        // callback fails at attach time.
        if(!(context instanceof OnCouponClickListener)) {
            throw new IllegalArgumentException("Activity must implement OnCouponClickListener");
        }
        mListener = (OnCouponClickListener) context;
        super.onAttach(context);
    }

    @Override
    protected void setUpViews(View view) {
        mSwipeRefreshView = view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshView.setOnRefreshListener(this);
        mSearchView = view.findViewById(R.id.edit_search);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setIconifiedByDefault(false);
        // Setting this listener replaces SearchView's own close handling, so the listener below
        // clears the text and the keyboard by hand.
        ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
        // Set on click listener
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Search close button clicked");
                //Clear query
                EditText searchEditText = mSearchView.findViewById(R.id.search_src_text);
                searchEditText.setText("");
                searchEditText.requestFocus();
                searchEditText.setText("");
                mSearchView.setQuery("", false);
                keyWord = "";

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

                // While a load is running, the query is cleared in the view but no reload is
                // started.
                if(!mModel.isLoading()) {
                    ((ActiveCouponsDataModel)mModel).setSearchKeyword("");
                    ActiveOfferFragment.this.reloadModel();
                }
            }
        });
    }

    @Override
    protected AbstractListDataModel<Coupon> createDataModel() {
        // This runs inside AbstractListFragment.onCreate, so the arguments from newInstance must
        // already be set. The offer type is also kept for the click callback.
        Location lastKnownLocation = LocationUtils.getLastKnownLocation(this);
        offerType = getArguments().getString(ARG_OFFER_TYPE);
        return new ActiveCouponsDataModel(getActivity().getApplicationContext(),
                lastKnownLocation, 0, offerType);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // setUserVisibleHint can be called before onCreate has built the model, hence the null
        // check.
        if(isVisibleToUser && mModel != null) {
            mModel.reload();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onRefresh() {
        if (((TistaApplication) getContext().getApplicationContext()).isInternetConnected()) {
            // The spinner is shown here, and onLoadStarted then skips the container's own loading
            // state.
            mSwipeRefreshView.setRefreshing(true);
            mModel.reload();
        } else {
            // Offline, the pull gesture's spinner is turned off at once because no load will
            // finish to reset it.
            mSwipeRefreshView.setRefreshing(false);
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
    }

    @Override
    public void onLoadStarted() {
        // Only one loading indicator is shown, either the swipe spinner or the container's own.
        // Before the views exist, the field is null and the base behaviour runs.
        if(mSwipeRefreshView == null || !mSwipeRefreshView.isRefreshing()) {
            super.onLoadStarted();
        }
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        // reset refresh view state
        if(mSwipeRefreshView != null) {
            // This runs for every finished load, so a pull-to-refresh spinner is always cleared,
            // even when the load failed.
            mSwipeRefreshView.setRefreshing(false);
        }
    }

    @Override
    protected int layoutResource() {
        return R.layout.fragment_active_offers_list;
    }

    @Override
    protected ArrayAdapter<Coupon> createListAdapter(List<Coupon> items) {
        return new GroupedCouponArrayAdapter(getActivity().getApplicationContext(), items);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Coupon item = mAdapter.getItem(position);
        if(item != null && mListener != null) {
            // The callback receives the index found by indexOf in the model's list, not the
            // adapter position. indexOf returns the first equal coupon, or -1 if the item is not
            // in the list.
            int index = mModel.getItems().indexOf(item);
            Log.d(TAG, "position " + position + " index " + index);
            mListener.onCouponClicked(index, keyWord, offerType);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        if(!mModel.isLoading()) {
            // keyWord changes only when the submit is accepted. If a load is running, the submit
            // is dropped and the previous keyword is kept.
            keyWord = query;
            ((ActiveCouponsDataModel) mModel).setSearchKeyword(keyWord);
            reloadModel();
        }
        // Returning false leaves SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ((ActiveCouponsDataModel) mModel).setSearchKeyword(newText);
        return false;
    }

    private void reloadModel() {
        // Unlike refreshData, this reloads at once whether or not the fragment is resumed.
        if (((TistaApplication) getContext().getApplicationContext()).isInternetConnected()) {
            mModel.reload();
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
    }

    /**
     * Host callback that opens a coupon.
     */
    public interface OnCouponClickListener {
        void onCouponClicked(int index, String keyWord, String offerType);
    }
}
