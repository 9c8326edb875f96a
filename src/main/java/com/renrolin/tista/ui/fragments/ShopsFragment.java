package com.renrolin.tista.ui.fragments;

import android.content.Context;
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
import com.renrolin.tista.data.entities.Shop;
import com.renrolin.tista.data.model.AbstractListDataModel;
import com.renrolin.tista.data.model.ShopsDataModel;
import com.renrolin.tista.ui.utils.adapters.ShopArrayAdapter;
import com.renrolin.tista.utils.PopupUtils;

import java.util.List;

/**
 * Searchable, pull-to-refresh list of shops. A click hands the shop id and the keyword of the
 * last load to the host activity.
 */
public class ShopsFragment extends AbstractListFragment<Shop>
		implements AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener,
		SearchView.OnQueryTextListener
{
	private SearchView mSearchView;
	private SwipeRefreshLayout mSwipeRefreshView;
	private OnShopClickListener mListener;
	private String keyWord;

	public static ShopsFragment newInstance()
	{
		return new ShopsFragment();
	}

	@Override
	protected int layoutResource()
	{
		return R.layout.fragment_shops;
	}

	@Override
	protected void setUpViews(View rootView)
	{
		mSwipeRefreshView = rootView.findViewById(R.id.swipe_refresh);
		mSwipeRefreshView.setOnRefreshListener (this);

		mSearchView = rootView.findViewById(R.id.edit_search);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setQueryHint(getString(R.string.search));
		mSearchView.setIconifiedByDefault (false);
		mSearchView.requestFocus();
		// This replaces the SearchView's own close handling, so clearing the query is done
		// entirely here.
		ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "Search close button clicked");

				// The text field, the SearchView query and keyWord are all reset to empty.
				EditText et = mSearchView.findViewById (R.id.search_src_text);
				et.setText("");
				et.requestFocus ();
				et.setText ("");
				mSearchView.setQuery ("", false);
				keyWord = "";

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

				// While a load is running, the model keyword is not reset here and no reload
				// starts.
				if (! mModel.isLoading ())
				{
					((ShopsDataModel) mModel).setSearchKeyword ("");
					reloadModel();
				}

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id)
	{
		Shop shop = mAdapter.getItem(position);
		if (shop != null)
		{
			// mListener is set, because onAttach throws otherwise. keyWord is null until a load
			// with a search keyword has started, or the search is cleared.
			mListener.onShopClicked (shop.getId(), keyWord);

		}
	}

	@Override
	protected AbstractListDataModel<Shop> createDataModel()
	{
		return new ShopsDataModel(getActivity());
	}

	@Override
	protected ArrayAdapter<Shop> createListAdapter(List<Shop> list)
	{
		return new ShopArrayAdapter(getActivity(), list);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		if (isVisibleToUser && mModel != null)
		{
			reloadModel();
		}

		super.setUserVisibleHint(isVisibleToUser);
	}

	private void reloadModel()
	{
		// Without a connection no reload starts, and the user gets an alert.
		if(((TistaApplication)getContext ().getApplicationContext ()).isInternetConnected())
		{
			mModel.reload();
		}
		else
		{
			PopupUtils.showAlert (getContext(), getString (R.string.error_network_connectivity));
		}
	}


	@Override
	public void onRefresh ()
	{
		if(((TistaApplication)getContext ().getApplicationContext ()).isInternetConnected())
		{
			// Refreshing is set before reload so onLoadStarted sees it and skips the base loading
			// indicator.
			mSwipeRefreshView.setRefreshing (true);
			mModel.reload();
		}
		else
		{
			mSwipeRefreshView.setRefreshing (false);
			PopupUtils.showAlert (getContext(), getString (R.string.error_network_connectivity));
		}
	}

	@Override
	public void onLoadStarted ()
	{
		// The keyword of the load now starting, typed or submitted, is the one the list will
		// show, so a tapped shop hands that one on.
		keyWord = ((ShopsDataModel) mModel).getSearchKeyword();
		// This shows only one indicator: the base one for normal loads, the swipe spinner for
		// pull-to-refresh.
		if (mSwipeRefreshView == null || !mSwipeRefreshView.isRefreshing ())
			super.onLoadStarted ();
	}

	@Override
	public void onLoadFinished ()
	{
		super.onLoadFinished ();
		if (mSwipeRefreshView != null)
			mSwipeRefreshView.setRefreshing (false);
	}

	/**
	 * An interface for communicating clicking a shop to the containing Activity.
	 */
	public interface OnShopClickListener {

		/**
		 * This method will be invoked when a shop is clicked.
		 *
		 * @param shopId The id of the shop
		 * @param searchKeyword The search keyword for the list of shops
		 */
		void onShopClicked(int shopId, String searchKeyword);
	}

	/**
	 * Set listener when this fragment is attached to an activity
	 */
	@Override
	public void onAttach(Context context) {
		// Rejecting hosts without the callback guarantees mListener is non-null from here on.
		if (!(context instanceof OnShopClickListener)) {
			throw new IllegalArgumentException("Activity must implement OnShopClickListener");
		}

		mListener = (OnShopClickListener) context;

		super.onAttach(context);
	}

	@Override
	public boolean onQueryTextSubmit (String namePart)
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

		// A submit during a load is ignored entirely, including the keyWord update.
		if(! mModel.isLoading ())
		{
			keyWord = namePart;
			((ShopsDataModel) mModel).setSearchKeyword(namePart);
			reloadModel ();
		}

		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange (String newText)
	{
		((ShopsDataModel) mModel).setSearchKeyword(newText);
		return false;
	}

	@Override
	public void onStop() {
		// The keyboard is hidden so it does not stay open over the next screen.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

		super.onStop();
	}
}
