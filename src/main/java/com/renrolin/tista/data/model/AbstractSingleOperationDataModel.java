/*
 * Runs one async operation per load cycle. load creates it through createAsyncOperation, registers
 * this model as its listener and starts it. On finish, handleLoadedData reads the results and then
 * the DataModelListener gets onLoadFinished. The finished operation stays stored, so later load
 * calls do nothing until unload cancels and clears it, which is why reload calls unload before
 * load.
 */
package com.renrolin.tista.data.model;

import android.os.AsyncTask;

import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;

public abstract class AbstractSingleOperationDataModel extends AbstractDataModel implements
		AsyncOperationListener
{

	/**
	 * Null before the first load and after unload; otherwise the current or finished operation.
	 */
	protected AbstractAsyncOperation<?> mOperation = null;

	/**
	 * Responsible for loading data.
	 * 
	 * @return true if an operation has already been created. false if async operation should be loading data and
	 *         {@link #onOperationFinished(AbstractAsyncOperation)} will be called as callback.
	 */
	@Override
	public boolean load()
	{
		if (mOperation == null)
		{
			mOperation = createAsyncOperation();
			mOperation.addListener(this);
			mOperation.executeOperation();
			return false;
		}

		return true;
	}

	protected abstract AbstractAsyncOperation<?> createAsyncOperation();

	protected abstract void handleLoadedData(AbstractAsyncOperation<?> operation);

	public void unload()
	{
		if (mOperation != null)
		{
			mOperation.cancelOperation();
			mOperation = null;
		}
	}

	public boolean isLoading()
	{
		// False before load, after unload, and once the task reaches FINISHED, even though
		// mOperation is still stored.
		return mOperation != null && !mOperation.getStatus().equals(AsyncTask.Status.FINISHED);
	}

	@Override
	public void onOperationStarted(AbstractAsyncOperation<?> operation)
	{
		if (mListener != null)
		{
			mListener.onLoadStarted();
		}
	}

	@Override
	public void onOperationFinished(AbstractAsyncOperation<?> operation)
	{

		handleLoadedData(operation);

		if (mListener != null)
		{
			mListener.onLoadFinished();
		}
	}

	/**
	 * -1 when no operation is stored; otherwise that operation's code, for example 0 for
	 * Result.SUCCESS.
	 */
	public int getResultStatus()
	{
		if (mOperation != null)
		{
			return mOperation.getResultStatus();
		}

		return -1;
	}

}
