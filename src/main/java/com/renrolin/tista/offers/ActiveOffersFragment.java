/*
 * Shows one offer type's active coupons in a searchable, pull-to-refresh single list or two-column
 * grid, and acts as the view for ActiveOffersPresenterImpl. onCreate reads the offer type,
 * registers for offer-group settings broadcasts and builds the model and presenter. onViewCreated
 * wires the widgets and attaches the presenter, which reloads the model and calls back
 * showLoading, hideLoading and showItems. Refresh, broadcast, close and submit actions check
 * connectivity first and show an alert instead when offline. A tapped coupon goes to MainActivity
 * with its index in the model, the last submitted query and the offer type.
 */
package com.renrolin.tista.offers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renrolin.tista.R;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.model.ActiveCouponsDataModel;
import com.renrolin.tista.ui.activities.MainActivity;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.ImageUtils;
import com.renrolin.tista.utils.LocationUtils;
import com.renrolin.tista.utils.PopupUtils;
import com.renrolin.tista.utils.TistaBroadcasts;

import java.util.List;

public class ActiveOffersFragment extends Fragment implements ActiveOffersView, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, ActiveOffersAdapter.onItemClickListener {

    /**
     * Passed to the adapter in list mode so view holders pick the list image instead of the sized
     * card image.
     */
    private static final int CARD_WIDTH_IS_NOT_SET = -1;
    private static final String EMPTY_SEARCH_STRING = "";
    private static final int GRID_COLUMN_COUNT = 2;
    public static final String ARG_OFFER_TYPE = "arg_offer_type";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SearchView searchView;
    private ImageView imageViewCloseButton;
    private SwipeRefreshLayout swipeRefreshView;
    private AsyncImageDownloader imageDownloader;
    private ActiveOffersAdapter adapter;
    private FileManager fileManager;
    private AsyncImageDownloader.ImageOptions imageOptions;
    /**
     * Holds the last query submitted while online; resetSearchView clears it, and it is sent along
     * with a tapped coupon.
     */
    private String searchQueryString;
    private String offerType;
    private ActiveOffersPresenterImpl presenter;

    /**
     * Registered in onCreate and unregistered in onDestroy. A change to offer-group settings
     * reloads the coupons, or shows an alert when offline.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInternetConnected()) {
                presenter.onRefreshView();
            } else {
                PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
            }
        }
    };

    /**
     * The offer type goes into the argument bundle, which the framework keeps when it recreates
     * the fragment; onCreate reads it from there.
     */
    public static ActiveOffersFragment newInstance(String offerType) {
        Bundle args = new Bundle();
        args.putString(ARG_OFFER_TYPE, offerType);
        ActiveOffersFragment myFragment = new ActiveOffersFragment();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null unless the fragment was built with arguments, as newInstance does,
        // and this line would then throw.
        offerType = getArguments().getString(ARG_OFFER_TYPE);

        TistaBroadcasts.registerSettingsChangedBroadcast(LocalBroadcastManager.getInstance(getActivity()),
                TistaBroadcasts.SettingType.OFFERS_GROUPS, broadcastReceiver);

        imageDownloader = ((TistaApplication) getContext().getApplicationContext()).getImageDownloader();
        imageOptions = new AsyncImageDownloader.ImageOptions();

        // Image requests are sized to the card width and twice that as the height, e.g. a 1080 px
        // wide screen gives 540 by 1080.
        int cardWidth = getCardWidth();
        imageOptions.setReqSize(new ImageUtils.Dimensions(cardWidth, cardWidth * 2));

        fileManager = FileManager.getInstance(getContext());
        // Runs last because the presenter is handed the downloader and options built above; the
        // adapter later shares the same options object.
        initPresenter();
    }

    @Override
    public void onDestroyView() {
        // Detaches the view so model callbacks stop touching widgets that are being destroyed.
        presenter.dropView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void initPresenter() {
        // The location is read once, when the fragment is created, and given to the model along
        // with the card width and offer type.
        Location lastKnownLocation = LocationUtils.getLastKnownLocation(this);
        ActiveCouponsDataModel model = new ActiveCouponsDataModel(getActivity(), lastKnownLocation, getCardWidth(), offerType);
        presenter = new ActiveOffersPresenterImpl(model, imageDownloader, imageOptions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_active_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Widgets come first because takeView starts a reload whose callbacks use the progress
        // bar, refresh layout and adapter.
        initViews(view);

        // When offline at this point, the presenter is not attached and only an alert is shown.
        if (isInternetConnected()) {
            presenter.takeView(this);
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
    }

    private void initViews(View view) {
        initProgressBar(view);
        initRefreshView(view);
        initRecyclerView(view);
        initSearchView(view);
        // Needs initSearchView to have run, since the close button is looked up inside searchView.
        initCloseSearchButton();
    }

    private void initProgressBar(View view) {
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // List mode is a stored boolean setting. It gives one column with list images; otherwise a
        // two-column staggered grid is used, and its holders get the card width.
        if (isListViewEnabled()) {
            adapter = new ActiveOffersAdapter(imageDownloader, imageOptions, fileManager, this, CARD_WIDTH_IS_NOT_SET);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(GRID_COLUMN_COUNT, StaggeredGridLayoutManager.VERTICAL));
            adapter = new ActiveOffersAdapter(imageDownloader, imageOptions, fileManager, this, getCardWidth());
        }
        recyclerView.setAdapter(adapter);
    }

    private boolean isListViewEnabled() {
        return FileManager.getInstance(getContext().getApplicationContext()).getBooleanExtra(FileManager.KEY_LISTVIEW_ENABLED);
    }

    private void initRefreshView(View view) {
        swipeRefreshView = view.findViewById(R.id.swipe_refresh);
        swipeRefreshView.setOnRefreshListener(this);
    }

    private void initSearchView(View view) {
        searchView = view.findViewById(R.id.edit_search);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search));
        searchView.setIconifiedByDefault(false);
    }

    private void initCloseSearchButton() {
        imageViewCloseButton = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        // Replaces the SearchView's own close handling. The presenter hides the keyboard and
        // clears the field and the keyword, then the unfiltered coupons are reloaded when online.
        imageViewCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onCloseButtonClick();
                if (isInternetConnected()) {
                    presenter.onRefreshView();
                } else {
                    PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Both branches hide the indicators right after asking for a reload, so the spinner does
        // not stay on when no reload starts, whether offline or because the model is already
        // loading.
        if (isInternetConnected()) {
            presenter.onRefreshView();
            hideLoading();
        } else {
            hideLoading();
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is stored only when it is submitted online. Returning false leaves the
        // SearchView's default submit handling in place.
        if (isInternetConnected()) {
            presenter.onQuerySubmit(query);
            searchQueryString = query;
        } else {
            PopupUtils.showAlert(getContext(), getString(R.string.error_network_connectivity));
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only stores the text in the model without reloading, so the next refresh or settings
        // broadcast already filters by text that was never submitted.
        presenter.onQueryTextChange(newText);
        return false;
    }

    @Override
    public void showLoading() {
        swipeRefreshView.setRefreshing(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        swipeRefreshView.setRefreshing(false);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showItems(List<Coupon> items) {
        adapter.setItems(items);
    }

    @Override
    public void resetSearchView() {
        // Focuses and empties the inner text field, then clears the query without submitting it.
        EditText searchViewEditText = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchViewEditText.requestFocus();
        searchViewEditText.setText(EMPTY_SEARCH_STRING);
        searchView.setQuery(EMPTY_SEARCH_STRING, false);
        searchQueryString = EMPTY_SEARCH_STRING;
    }

    @Override
    public void hideSoftInput() {
        // Skipped when the fragment is detached, as there is then no activity to get the input
        // service from.
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onItemClick(Coupon coupon) {
        if (getActivity() != null) {
            // This is the index in the model's current list; indexOf gives -1 if the model no
            // longer holds an equal coupon.
            int couponIndex = presenter.getCouponIndex(coupon);
            ((MainActivity) getActivity()).onCouponClicked(couponIndex, searchQueryString, offerType);
        }
    }

    private boolean isInternetConnected() {
        return ((TistaApplication) getContext().getApplicationContext()).isInternetConnected();
    }

    /**
     * Half the screen width in pixels, one of GRID_COLUMN_COUNT columns, e.g. 1080 gives 540.
     */
    private int getCardWidth() {
        float padding = getContext().getResources().getDimension(R.dimen.content_padding_card);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Integer division drops an odd pixel, e.g. 1081 also gives 540.
        return size.x / GRID_COLUMN_COUNT;
    }

    @Override
    public void onResume() {
        // The keyboard is hidden on resume and on stop so it does not stay open over the search
        // field.
        hideSoftInput();
        super.onResume();
    }

    @Override
    public void onStop() {
        hideSoftInput();
        super.onStop();
    }
}
