/*
 * Loads one coupon's details through GetDetailedCouponOperation and exposes its fields to the UI.
 * After a successful load, it fetches the details image through the application's image downloader
 * and fires onUpdated when the image arrives or fails. Getters are null-safe and return null,
 * false or -1 until details exist. It can also start a use-coupon operation, and it stores
 * favorite and used flags through FileManager, keyed by the coupon id.
 */
package com.renrolin.tista.data.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.DetailedCoupon;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.GetDetailedCouponOperation;
import com.renrolin.tista.net.operations.UseCouponOperation;
import com.renrolin.tista.utils.AsyncImageDownloader;
import com.renrolin.tista.utils.FileManager;
import com.renrolin.tista.utils.Logger;

import java.util.Date;

public class CouponDetailsDataModel extends AbstractSingleOperationDataModel implements
		AsyncImageDownloader.ImageLoaderListener
{
	private final Context mContext;
	private final int mCouponId;
	/**
	 * Null until the first successful load; every getter below checks it before reading.
	 */
	private DetailedCoupon mDetails = null;
	private Bitmap mImage = null;

	public CouponDetailsDataModel(Context context, int couponId)
	{

		mContext = context;
		mCouponId = couponId;
	}

	@Override
	protected AbstractAsyncOperation<?> createAsyncOperation()
	{
		return new GetDetailedCouponOperation(mContext, mCouponId);
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void handleLoadedData(AbstractAsyncOperation<?> operation)
	{
		GetDetailedCouponOperation detailsOperation = (GetDetailedCouponOperation) operation;
		if (detailsOperation.getResultStatus() == Result.SUCCESS)
		{

			mDetails = detailsOperation.getResult();

			// Starts the image download only when the details carry an image URL;
			// onImageLoadFinished or onImageLoadError then reports back.
			if (mDetails.getDetailsImage() != null)
			{
				((TistaApplication) mContext.getApplicationContext()).getImageDownloader()
						.loadImage(mDetails.getDetailsImage(), this, null);
			}
		}
	}

	@Override
	public void onSetTag(String tag)
	{
	}

	@Override
	public void onImageLoadStarted(String url, boolean fromCache)
	{
	}

	@Override
	public void onImageLoadFinished(Bitmap bitmap, String url, boolean fromCache)
	{
		mImage = bitmap;
		if (mListener != null)
		{
			mListener.onUpdated();
		}
	}

	@Override
	public void onImageLoadError(String url, boolean fromCache)
	{
		// On error, mImage keeps its earlier value, which is null unless an earlier download
		// succeeded, and the listener still hears onUpdated.
		if (mListener != null)
		{
			mListener.onUpdated();
		}
	}

	public Bitmap getImage()
	{
		return mImage;
	}

	public String getDetailsImage()
	{
		return mDetails != null ? mDetails.getDetailsImage() : null;
	}

	public String getTitle()
	{
		return mDetails != null ? mDetails.getTitle() : null;
	}

	public String getDescription()
	{
		return mDetails != null ? mDetails.getDescription() : null;
	}

	public String getCompanyName()
	{
		return mDetails != null ? mDetails.getCompanyName() : null;
	}

	public String getAddress()
	{
		return mDetails != null ? mDetails.getAddress() : null;
	}

	public String getPhone()
	{
		return mDetails != null ? mDetails.getPhone() : null;
	}

	public String getWebUrl()
	{
		return mDetails != null ? mDetails.getWebUrl() : null;
	}

	public String getLatitude()
	{
		return mDetails != null ? mDetails.getLatitude() : null;
	}

	public String getLongitude()
	{
		return mDetails != null ? mDetails.getLongitude() : null;
	}

	/**
	 * Returns the id given to the constructor, so it is available before any load.
	 */
	public int getCouponID()
	{
		return mCouponId;
	}

	public boolean isLimitedCoupon()
	{
		if (mDetails != null)
		{
			Logger.d(TAG, "Max: " + mDetails.getMaxCount() + ", hit: " + mDetails.getHitCount());
			// A coupon counts as limited only when maxCount is positive; maxCount 0 means not
			// limited.
			return mDetails.getMaxCount() > 0;
		}
		return false;
	}

	public int getLeftCoupons()
	{
		if (mDetails != null)
		{
			// Remaining uses are maxCount minus hitCount; for example, 10 and 3 give 7.
			return mDetails.getMaxCount() - mDetails.getHitCount();
		}
		return -1;
	}

	public String getStatus()
	{
		return mDetails != null ? mDetails.getStatus() : null;
	}

	public boolean isCouponEnabled()
	{
		// Requires the status "valid" and at least one remaining use; for example, a valid coupon
		// with max 10 and hit 10 gives 0 remaining, so it returns false.
		return mDetails != null && DetailedCoupon.STATUS_VALID.equals(mDetails.getStatus())
				&& (mDetails.getMaxCount() - mDetails.getHitCount() > 0);
	}

	public boolean isCouponUsedUp()
	{
		if (mDetails != null)
		{
			// True once hits reach or pass the maximum; for example, max 5 and hit 5 gives 0.
			return mDetails.getMaxCount() - mDetails.getHitCount() <= 0;
		}

		return false;
	}

	public void useCoupon()
	{
		// This operation is not stored in mOperation, so unload does not cancel it and isLoading
		// does not track it. Because this model is its listener, its finish still runs
		// onOperationFinished.
		UseCouponOperation operation = new UseCouponOperation(mContext, mCouponId);
		operation.addListener(this);
		operation.executeOperation();
	}

	public String getCouponMoreInfoUrlLink()
	{
		return mDetails != null ? mDetails.getMoreInfoUrlLink() : null;
	}

	public void setFavorite(boolean isFavorited)
	{
		if (mDetails != null)
		{
			// Stored locally under the coupon's id; this does nothing until details have loaded.
			FileManager.getInstance(mContext).putFavorite(mDetails.getId(), isFavorited);
		}
	}

	public boolean isFavorite()
	{
		if (mDetails != null)
		{
			return FileManager.getInstance(mContext).isFavorite(mDetails.getId());
		}

		return false;
	}

	public void setUsed(long time)
	{
		if (mDetails != null)
		{
			FileManager.getInstance(mContext).setUsed(mDetails.getId(), time);
		}
	}

	/**
	 * Reads the server's use date from the details, not the time recorded by setUsed; returns -1
	 * if there are no details, no date, or the date cannot be parsed.
	 */
	public long getUsedTime()
	{
		if (mDetails != null)
		{
			Date used = mDetails.getUseDate();
			return used != null ? used.getTime() : -1;
		}

		return -1;
	}

}
