/*
 * Loads shops matching an optional search keyword into the base class's mList, keeps the list
 * sorted and notifies the adapter after each load. The keyword is read when an operation is
 * created, so setSearchKeyword() only affects fetches created after it.
 */
package com.renrolin.tista.data.model;

import android.content.Context;

import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Shop;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AbstractGetListOperation;
import com.renrolin.tista.net.operations.GetShopsOperation;

import java.util.Collections;

public class ShopsDataModel extends AbstractListDataModel<Shop> {

    private final Context mContext;
    private String mKeyword = null;

    public ShopsDataModel(Context context) {
        mContext = context;
    }

    @Override
    protected AbstractAsyncOperation<?> createAsyncOperation() {
        return new GetShopsOperation(mContext, mKeyword);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleLoadedData(AbstractAsyncOperation<?> operation) {

        // Any operation that is not a list operation causes a RuntimeException.
        if (operation instanceof AbstractGetListOperation<?>) {
            AbstractGetListOperation<Shop> getListOperation =
                    (AbstractGetListOperation<Shop>)operation;

            // A failed load leaves the previous entries, which are still sorted and reported to
            // the adapter below.
            if (getListOperation.getResultStatus() == Result.SUCCESS) {
                mList.clear();
                mList.addAll(getListOperation.getList());
            }


        } else {
            throw new RuntimeException("operation should be extended from AbstractGetListOperation");
        }

        // Uses the natural ordering defined by Shop as a Comparable.
        Collections.sort(mList);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSearchKeyword(String keyword)
    {
        mKeyword = keyword;
    }

    public String getSearchKeyword()
    {
        return mKeyword;
    }

    /**
     * Scans the list linearly; an unknown id and an empty list both return 0, the same value as a
     * match at the first position.
     */
    public int getIndexForId(int id)
    {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getId() == id) {
                return i;
            }
        }

        return 0;
    }
}
