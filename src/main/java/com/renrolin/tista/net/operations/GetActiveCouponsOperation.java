/*
 * Builds a coupons.json request with the device uuid, the offer type, and optionally the location,
 * a search keyword and an image width. It parses the CouponList array, whose items are wrapped in
 * a Coupon key, into a list. Its JSON names are package-visible so that GetBeaconOperation can
 * parse the same shape.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.utils.UuidFactory;

import java.util.List;

/**
 * Operation that requests the coupon list of one offer type ("general" or "limited").
 */
public class GetActiveCouponsOperation extends AbstractGetListOperation<Coupon> {

    public GetActiveCouponsOperation(Context context, Location location, String keyword, int cardWidth,
                                     String offerType) {
        super(context);
        setApiMethodName("coupons.json");
        addArgument("uuid", UuidFactory.getUuId(context));
        // Without a location, no coordinates are sent rather than zeros.
        if (location != null) {
            addArgument(ARG_LATITUDE, String.valueOf(location.getLatitude()));
            addArgument(ARG_LONGITUDE, String.valueOf(location.getLongitude()));
        }
        addArgument(ARG_TYPE, offerType);
        // A null or empty keyword adds no search argument.
        if (!TextUtils.isEmpty(keyword)) {
            addArgument(ARG_SEARCH, keyword);
        }
        // A zero or negative width is left out of the query.
        if (cardWidth > 0) {
            addArgument(ARG_IMAGE_WIDTH, String.valueOf(cardWidth));
        }
    }

    @Override
    protected List<Coupon> parseJsonResponse(JsonObject jsonResponse) {
        // A missing CouponList gives a null list and ERROR_JSON.
        return parseWrappedList(jsonResponse, JSON_ARRAY_NAME, JSON_COUPON, Coupon.class);
    }

    private static final String ARG_LATITUDE = "latitude";
    private static final String ARG_LONGITUDE = "longitude";
    private static final String ARG_TYPE = "type";
    private static final String ARG_SEARCH = "search";
    private static final String ARG_IMAGE_WIDTH = "image_w";

    // JSON names
    static final String JSON_ARRAY_NAME = "CouponList";
    static final String JSON_COUPON = "Coupon";
}
