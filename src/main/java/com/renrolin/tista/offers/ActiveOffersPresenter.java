/*
 * User actions on the offers screen that the view forwards to its presenter.
 */
package com.renrolin.tista.offers;

interface ActiveOffersPresenter {
    void onQuerySubmit(String query);

    void onQueryTextChange(String newText);

    void onRefreshView();

    void onCloseButtonClick();
}
