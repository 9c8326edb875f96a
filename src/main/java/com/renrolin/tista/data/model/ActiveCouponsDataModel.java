/*
 * Loads the active coupon list through GetActiveCouponsOperation, using the location, card width
 * and offer type given at construction plus the current search keyword.
 */
package com.renrolin.tista.data.model;

import android.content.Context;
import android.location.Location;

import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.GetActiveCouponsOperation;

public class ActiveCouponsDataModel extends AbstractListDataModel<Coupon>
{

	private final Context mContext;
	private final Location mLoc;
	private String mKeyword = "";
	private int cardWidth;
	private String offerType;

	public ActiveCouponsDataModel(Context context, Location loc, int cardWidth, String offerType)
	{

		mContext = context;
		mLoc = loc;
		this.cardWidth = cardWidth;
		this.offerType = offerType;
	}

	@Override
	protected AbstractAsyncOperation<?> createAsyncOperation()
	{
		return new GetActiveCouponsOperation(mContext, mLoc, mKeyword, cardWidth, offerType);
	}

	/**
	 * The keyword is read only in createAsyncOperation, so a change takes effect on the next
	 * reload, once unload has cleared the stored operation.
	 */
	public void setSearchKeyword(String keyword)
	{
		this.mKeyword = keyword;
	}

	public void unsetSearchKeyword()
	{
		this.mKeyword = "";
	}

}
