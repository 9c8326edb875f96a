/*
 * Base for data models. Subclasses implement load, unload and isLoading, reload runs unload and
 * then load, and callbacks go to the listener set here.
 */
package com.renrolin.tista.data.model;

import com.renrolin.tista.utils.Logger;

public abstract class AbstractDataModel
{
	final String TAG = Logger.makeLogTag(getClass());
	protected DataModelListener mListener;

	public void setDataModelListener(DataModelListener listener)
	{
		mListener = listener;
	}

	public abstract boolean load();

	public void reload()
	{
		unload();
		load();
	}

	public abstract void unload();

	public abstract boolean isLoading();

}
