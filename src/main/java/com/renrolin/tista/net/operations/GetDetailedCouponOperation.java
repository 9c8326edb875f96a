/*
 * Requests coupons/<id>.json with the device uuid and maps the object under the Coupon key to a
 * DetailedCoupon.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.DetailedCoupon;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that requests detailed information about one coupon.
 */
public class GetDetailedCouponOperation extends AbstractHttpGetOperation<DetailedCoupon> {

    public GetDetailedCouponOperation(Context context, int id) {
        super(context);
        // The id goes into the path, so id 42 asks for coupons/42.json.
        setApiMethodName("coupons/" + id + ".json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected DetailedCoupon parseJsonResponse(JsonObject jsonResponse) {
        // An answer without the Coupon key gives null and ERROR_JSON instead of an empty coupon.
        if (!jsonResponse.has(JSON_COUPON)) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }
        return mGson.fromJson(jsonResponse.get(JSON_COUPON), DetailedCoupon.class);
    }

    // JSON names
    private final static String JSON_COUPON = "Coupon";
}
