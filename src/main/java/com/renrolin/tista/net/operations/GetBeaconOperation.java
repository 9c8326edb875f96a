/*
 * Sends the device uuid and the sighted beacon's identifiers and distance to beacons.json. It
 * parses the answer as the same CouponList shape that the active-coupons request gets. A
 * CouponReceivedListener is registered at construction, so every instance acts on its own result
 * when it finishes, without the caller adding a listener.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonObject;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.smart.CouponReceivedListener;
import com.renrolin.tista.data.entities.Coupon;
import com.renrolin.tista.utils.UuidFactory;

import java.util.List;

/**
 * Operation that requests the coupons of a sighted beacon; CouponReceivedListener opens them.
 */
public class GetBeaconOperation extends AbstractGetListOperation<Coupon> {

    public GetBeaconOperation(Context context, BeaconEvent event) {
        super(context);
        setApiMethodName("beacons.json");
        addArgument("uuid", UuidFactory.getUuId(context));
        // Each identifier is optional: null parts of the event are left out of the query, while
        // the distance is always sent.
        if (event.getBeaconUuid() != null) {
            addArgument(ARG_BEACON_UUID, event.getBeaconUuid().toString());
        }
        if (event.getMajor() != null) {
            addArgument(ARG_MAJOR, String.valueOf(event.getMajor()));
        }
        if (event.getMinor() != null) {
            addArgument(ARG_MINOR, String.valueOf(event.getMinor()));
        }
        if (event.getMacAddress() != null) {
            addArgument(ARG_MAC, event.getMacAddress());
        }
        addArgument(ARG_DISTANCE, String.valueOf(event.getDistance()));
        // Added in the constructor, before any execute, so the listener also receives
        // onOperationStarted.
        addListener(new CouponReceivedListener(context));
    }

    @Override
    protected List<Coupon> parseJsonResponse(JsonObject jsonResponse) {
        return parseWrappedList(jsonResponse, GetActiveCouponsOperation.JSON_ARRAY_NAME,
                GetActiveCouponsOperation.JSON_COUPON, Coupon.class);
    }

    private static final String ARG_BEACON_UUID = "beacon_uuid";
    private static final String ARG_MAJOR = "major";
    private static final String ARG_MINOR = "minor";
    private static final String ARG_MAC = "mac";
    private static final String ARG_DISTANCE = "distance";
}
