/*
 * Connects ActiveCouponsDataModel to an ActiveOffersView. The model's load start and finish become
 * loading indicators and the item list. Search and refresh actions become keyword changes and
 * reloads, and a reload is skipped while the model is already loading.
 */
package com.renrolin.tista.offers;

import android.support.annotation.NonNull;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.data.model.ActiveCouponsDataModel;
import com.renrolin.tista.data.model.DataModelListener;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.base.BasePresenter;

import java.util.List;

class ActiveOffersPresenterImpl extends BasePresenter<ActiveOffersView> implements ActiveOffersPresenter, DataModelListener {

    private ActiveCouponsDataModel model;
    private AsyncImageDownloader imageDownloader;
    private AsyncImageDownloader.ImageOptions imageOptions;

    public ActiveOffersPresenterImpl(ActiveCouponsDataModel model, AsyncImageDownloader imageDownloader,
                                     AsyncImageDownloader.ImageOptions imageOptions) {
        this.model = model;
        this.imageDownloader = imageDownloader;
        this.imageOptions = imageOptions;
    }

    @Override
    public void takeView(@NonNull ActiveOffersView view) {
        super.takeView(view);
        // The listener is set before reload so the load's start and finish reach this presenter.
        model.setDataModelListener(this);
        model.reload();
    }

    @Override
    public void dropView() {
        // Cleared first so model callbacks, which call getView without a null check, stop arriving
        // once the view is gone.
        model.setDataModelListener(null);
        super.dropView();
    }

    @Override
    public void onLoadStarted() {
        getView().showLoading();
    }

    @Override
    public void onLoadFinished() {
        getView().hideSoftInput();
        getView().hideLoading();
        getView().showItems(model.getItems());
    }

    private void fetchAllImagesAsync(final List<Coupon> items) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for(int i=0; i < items.size(); i++) {
                    String url = items.get(i).getImage().getLink();
                    imageDownloader.preLoadImage(url, null);
                }
            }
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    public void onUpdated() {
    }

    int getCouponIndex(Coupon coupon) {
        // Finds the position by equals in the model's current list, or -1 if the coupon is absent.
        return model.getItems().indexOf(coupon);
    }

    @Override
    public void onQuerySubmit(String query) {
        if (getView() != null) {
            getView().hideSoftInput();
        }

        // While a load runs, a submission does not reload, but onQueryTextChange has already
        // stored the keyword as it was typed.
        if (!model.isLoading()) {
            model.setSearchKeyword(query);
            model.reload();
        }

    }

    @Override
    public void onQueryTextChange(String newText) {
        model.setSearchKeyword(newText);
    }

    @Override
    public void onRefreshView() {
        if (!model.isLoading()) {
            model.reload();
        }
    }

    @Override
    public void onCloseButtonClick() {
        if (getView() != null) {
            getView().hideSoftInput();
            getView().resetSearchView();
        }
        // Runs even with no view attached, so the next reload is unfiltered.
        model.unsetSearchKeyword();
    }
}
