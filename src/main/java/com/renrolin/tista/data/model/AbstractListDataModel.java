/*
 * Keeps a list of items loaded by a list operation and refreshes an optional ArrayAdapter.
 * Subclasses supply the operation. When it finishes, the items are replaced only if its status is
 * SUCCESS, so a failed load leaves the old items in place.
 */
package com.renrolin.tista.data.model;

import android.widget.ArrayAdapter;

import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AbstractGetListOperation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractListDataModel<T> extends AbstractSingleOperationDataModel
{
	/**
	 * getItems returns this same instance, which is updated in place, so an adapter bound to it
	 * sees the new contents.
	 */
	protected List<T> mList = new ArrayList<T>(0);
	protected ArrayAdapter adapter;

	public List<T> getItems()
	{
		return mList;
	}

	@Override
	public void reload()
	{
		// notify Ui that data are going to update
		if (mListener != null)
		{
			// Fires onUpdated before unload cancels the current operation and load starts a new
			// one.
			mListener.onUpdated();
		}
		super.reload();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void handleLoadedData(AbstractAsyncOperation<?> operation)
	{

		// data are loaded
		if (!(operation instanceof AbstractGetListOperation))
		{
			// Subclasses must return an AbstractGetListOperation from createAsyncOperation, or
			// finishing fails here.
			throw new RuntimeException("operation should be extended from AbstractGetListOperation");
		}

		AbstractGetListOperation getListOperation = (AbstractGetListOperation) operation;

		if (getListOperation.getResultStatus() == Result.SUCCESS)
		{
			mList.clear();
			mList.addAll(getListOperation.getList());
		}

		// The adapter is notified even when the load failed and the list is unchanged.
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	public void setAdapter(ArrayAdapter adapter)
	{
		this.adapter = adapter;

	}
}
