/*
 * Screen operations the presenter calls, on top of LoadingView's loading indicators.
 */
package com.renrolin.tista.offers;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.utils.base.LoadingView;

import java.util.List;

interface ActiveOffersView extends LoadingView {

    void showItems(List<Coupon> items);

    void resetSearchView();

    void hideSoftInput();
}
