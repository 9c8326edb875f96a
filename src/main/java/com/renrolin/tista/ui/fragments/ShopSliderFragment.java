/*
 * Pages through shops from a ShopsDataModel filtered by a search keyword, and opens at the shop
 * whose id was passed to newInstance. onCreate builds the model and a ShopPageAdapter over the
 * model's items, and setUpViews attaches that adapter to the pager. onStart registers the listener
 * and reloads when online. onLoadStarted shows a progress dialog, and onLoadFinished closes it,
 * refreshes the adapter and moves the pager to the selected shop. The model is unloaded in
 * onDestroy.
 */
package com.renrolin.tista.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renrolin.tista.R;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.data.model.ShopsDataModel;
import com.renrolin.tista.ui.utils.NetworkUtils;
import com.renrolin.tista.ui.utils.adapters.ShopPageAdapter;
import com.renrolin.tista.utils.PopupUtils;

public class ShopSliderFragment extends AbstractNotRetainFragment implements DataModelListener {

	private ShopsDataModel mModel;
	private ViewPager pager;
	private ShopPageAdapter mAdapter;
	/**
	 * Non-null only while a progress dialog is on screen; each place that dismisses it also resets
	 * it to null.
	 */
	private ProgressDialog mProgressDialog = null;

	private static final String ARG_SELECTED_SHOP_ID = "ARG_SELECTED_SHOP_ID";
	private static final String ARG_SEARCH_KEY = "ARG_SEARCH_KEY";

	public ShopSliderFragment() {
		// Required empty public constructor
	}

	public static ShopSliderFragment newInstance(int id, String searchKeyword) {
		ShopSliderFragment fragment = new ShopSliderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SELECTED_SHOP_ID, id);
		args.putString(ARG_SEARCH_KEY, searchKeyword);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mModel = new ShopsDataModel(getContext());

		String keyword = getArguments().getString(ARG_SEARCH_KEY);
		// The keyword is set here, before any reload, so the first reload already uses it.
		mModel.setSearchKeyword(keyword);

		if (mModel == null) {
			throw new RuntimeException("data model is not created");
		}

		// Init the pager adapter
		mAdapter = new ShopPageAdapter(getChildFragmentManager(),
				mModel.getItems());

		if (mAdapter == null) {
			throw new RuntimeException("list adapter is not created");
		}
	}

	@Override
	protected int layoutResource() {
		return R.layout.fragment_coupons_slider;
	}

	@Override
	protected void setUpViews(View rootView) {
		pager = rootView.findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser && mModel != null) {
			mModel.reload();
		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onLoadStarted() {
		// No dialog is shown while the fragment is detached or not visible, so a background reload
		// runs without one.
		if (!isDetached() && isVisible()) {
			mProgressDialog = ProgressDialog.show(getContext(), null,
					getString(R.string.please_wait));
		}
	}

	@Override
	public void onLoadFinished() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// Notifying the adapter after each load makes the pager query it again for the new items.
		mAdapter.notifyDataSetChanged();

		int itemId = getArguments().getInt(ARG_SELECTED_SHOP_ID);
		// The selected id from the arguments is looked up again after every load, so each reload
		// brings the pager back to that shop.
		int position = mModel.getIndexForId(itemId);
		pager.setCurrentItem(position);
	}

	@Override
	public void onUpdated() {

	}

	@Override
	public void onDestroy() {
		mModel.unload();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// The listener is registered before the reload, so onLoadStarted and onLoadFinished for
		// this load reach the fragment.
		mModel.setDataModelListener(this);

		if (NetworkUtils.isInternetConnected(getContext())) {
			mModel.reload();
		}
		else {
			PopupUtils.showAlert(getContext(),
					getString(R.string.error_network_connectivity));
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
}
