/*
 * Generic list screen that ties an AbstractListDataModel to an ArrayAdapter and a ListView.
 * onCreate builds the model, then the adapter from the model's items, and fails fast if either is
 * null. onCreateView puts that adapter on the list. The fragment listens to the model only between
 * onStart and onStop, reloading on each start when online. Load callbacks drive the
 * UpdatableListContainer root view. refreshData reloads at once when resumed, or defers the reload
 * to the next onResume.
 */
package com.renrolin.tista.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.model.AbstractListDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.ui.utils.widgets.UpdatableListContainer;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.PopupUtils;

import java.util.List;

public abstract class AbstractListFragment<T> extends AbstractFragment
		implements AdapterView.OnItemClickListener, DataModelListener {
	protected ArrayAdapter<T> mAdapter;
	protected AbstractListDataModel<T> mModel;
	final String TAG = Logger.makeLogTag(getClass());
	private boolean needToRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mModel = createDataModel();
		if (mModel == null) {
			throw new RuntimeException("data model is not created");
		}

		// The adapter is built over the model's item list, so a data change shows once
		// notifyDataSetChanged is called.
		mAdapter = createListAdapter(mModel.getItems());
		if (mAdapter == null) {
			throw new RuntimeException("list adapter is not created");
		}
		mModel.setAdapter(mAdapter);
	}

	@Override
	public void onDestroy() {
		mModel.unload();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		// The listener is set before reload so this fragment receives the onLoadStarted and
		// onLoadFinished calls for that load.
		mModel.setDataModelListener(this);

		if (((TistaApplication) getContext().getApplicationContext())
				.isInternetConnected()) {
			mModel.reload();
		} else {
			((UpdatableListContainer) mRootView).onLoadFinished(true);
			PopupUtils.showAlert(getContext(),
					getString(R.string.error_network_connectivity));
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needToRefresh) {
			onPostResumeRefresh();
		}
	}

	@Override
	public void onStop() {
		mModel.setDataModelListener(null);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The list lookup is skipped when the base class produced no view.
		if (view != null) {
			ListView list = view.findViewById(R.id.list);
			list.setOnItemClickListener(this);
			list.setAdapter(mAdapter);
		}
		return view;
	}

	@Override
	public void onLoadStarted() {
		Log.i(TAG, "onLoadStarted");
		((UpdatableListContainer) mRootView).onLoadStarted();
	}

	@Override
	public void onLoadFinished() {
		Log.i(TAG, "onLoadFinished");
		mAdapter.notifyDataSetChanged();
		boolean isEmpty = mModel.getItems().size() == 0;
		((UpdatableListContainer) mRootView).onLoadFinished(isEmpty);
		// The alert appears for any status other than SUCCESS, even after the list has been
		// updated.
		if (mModel.getResultStatus() != Result.SUCCESS) {
			PopupUtils.showAlert(getActivity(), getString(R.string.error));
		}
	}

	@Override
	public void onUpdated() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * While not resumed, only the flag is set, so several requests collapse into one reload on the
	 * next onResume.
	 */
	protected final void refreshData() {
		if (isResumed()) {
			onPostResumeRefresh();
		} else {
			needToRefresh = true;
		}
	}

	/**
	 * The flag is cleared before reloading so onResume does not reload a second time.
	 */
	protected void onPostResumeRefresh() {
		needToRefresh = false;
		mModel.reload();
	}

	protected abstract ArrayAdapter<T> createListAdapter(List<T> items);

	protected abstract AbstractListDataModel<T> createDataModel();
}
