/*
 * Loads one shop's details by id and then fetches the shop's image. The single-operation base
 * class runs the fetch that createAsyncOperation() builds and passes it to handleLoadedData().
 * That method stores the details and, when there is an image URL, asks the application's image
 * downloader for the image with this model as the callback. Both the finished and the error image
 * callbacks tell the listener onUpdated(). Getters return null until the details arrive.
 */
package com.renrolin.tista.data.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.DetailedShop;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.GetDetailedShopOperation;
import com.renrolin.tista.utils.AsyncImageDownloader;

public class ShopDetailsDataModel extends AbstractSingleOperationDataModel implements AsyncImageDownloader.ImageLoaderListener {

    private final Context mContext;
    /**
     * Fixed for the model's lifetime and passed to every fetch it creates.
     */
    private final int mShopId;
    private DetailedShop mDetails = null;
    private Bitmap mImage = null;


    public ShopDetailsDataModel(Context context, int shopId) {
        mContext = context;
        mShopId = shopId;

    }

    @Override
    protected AbstractAsyncOperation<?> createAsyncOperation() {
        return new GetDetailedShopOperation(mContext, mShopId);
    }

    @Override
    protected void handleLoadedData(AbstractAsyncOperation<?> operation) {

        GetDetailedShopOperation getDetailedShopOperation = (GetDetailedShopOperation) operation;

        // On failure mDetails keeps its previous value and no image is requested.
        if (getDetailedShopOperation.getResultStatus() == Result.SUCCESS) {
            mDetails = getDetailedShopOperation.getResult();
            if (mDetails.getImageUrl() != null) {
                TistaApplication application = (TistaApplication)mContext.getApplicationContext();
                application.getImageDownloader().
                        loadImage(mDetails.getImageUrl(), this, null);
            }
        }
    }

    @Override
    public void onImageLoadStarted(String url, boolean isPreloadedFromCache) {

    }

    @Override
    public void onImageLoadFinished(Bitmap image, String url, boolean isPreloadedFromCache) {
        // The bitmap is kept for getImage() before the listener is told to refresh.
        mImage = image;
        if (mListener != null) {
            mListener.onUpdated();
        }
    }

    @Override
    public void onImageLoadError(String url, boolean isPreloadedFromCache) {

        // Calling onUpdated() on error as well lets the listener stop waiting, while mImage keeps
        // whatever it held before.
        if (mListener != null) {
            mListener.onUpdated();
        }
    }


    @Override
    public void onSetTag(String tag) {

    }

    public Bitmap getImage()
    {
        return mImage;
    }

    public String getDescription()
    {
        if (mDetails != null) {
            // Expects the loaded details to carry a business object; only mDetails itself is
            // checked for null.
            return mDetails.getBusiness().getDescription();
        }
        return null;
    }

    public String getAddress()
    {
        if (mDetails != null) {
            return mDetails.getAddress();
        }
        return null;
    }

    public String getPhone()
    {
        if (mDetails != null) {
            return mDetails.getPhone();
        }
        return null;
    }

    public String getWebUrl()
    {
        if (mDetails != null) {
            return mDetails.getBusiness().getWebUrl();
        }
        return null;
    }

    public int getShopId()
    {
        return mShopId;
    }
}
