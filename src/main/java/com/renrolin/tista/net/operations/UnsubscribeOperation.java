/*
 * Posts one coupon id to unsubscribe this device from that coupon's notifications. The response is
 * only logged, and any parsed JSON counts as success.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that unsubscribes user from notification for specific coupon.
 */
public class UnsubscribeOperation extends AbstractHttpPostOperation<Boolean> {

    public UnsubscribeOperation(Context context, int couponId) {
        super(context);
        setApiMethodName("settings/unsubscribe.json");
        addArgument("uuid", UuidFactory.getUuId(context));
        // Integer.toString sends the id in decimal, e.g. 57 becomes "57".
        addPostData(POST_DATA_COUPON_ID, Integer.toString(couponId));
    }

    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {
        Log.i(TAG, jsonResponse.toString());
        //no need to parse the response
        return true;
    }

    private static final String POST_DATA_COUPON_ID = "coupon_id";
}
