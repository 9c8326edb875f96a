/*
 * Loads opening hours through GetOpeningHoursOperation and keeps the parsed OpeningHours for the
 * UI; it uses the load, unload and callback cycle of its base class.
 */
package com.renrolin.tista.data.model;

import android.content.Context;

import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.openingHours.OpeningHours;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.GetOpeningHoursOperation;

public class OpenHoursDataModel extends AbstractSingleOperationDataModel {

	private final Context mContext;
	private OpeningHours mHours = null;

	public OpenHoursDataModel(Context context) {

		mContext = context;
	}

	@Override
	protected AbstractAsyncOperation<?> createAsyncOperation() {
		return new GetOpeningHoursOperation(mContext);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void handleLoadedData(AbstractAsyncOperation<?> operation) {
		GetOpeningHoursOperation hoursOperation = (GetOpeningHoursOperation) operation;
		// Only a successful load replaces mHours, so a failure keeps the earlier value, which is
		// null before any success.
		if (hoursOperation.getResultStatus() == Result.SUCCESS) {

			mHours = hoursOperation.getResult();
		}
	}

	/**
	 * Null until a load has finished with SUCCESS.
	 */
	public OpeningHours getOpenHours() {
		return mHours;
	}

}
