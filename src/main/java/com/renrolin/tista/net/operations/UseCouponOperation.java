package com.renrolin.tista.net.operations;

import android.content.Context;

/**
 * Operation which send request to use coupon.
 */
public class UseCouponOperation extends GetDetailedCouponOperation {

    public UseCouponOperation(Context context, int id) {
        super(context, id);
        // Same request and parsing as the detailed coupon fetch, plus use=true.
        addArgument(ARG_USE, "true");
    }

    // argument
    private final static String ARG_USE = "use";
}
