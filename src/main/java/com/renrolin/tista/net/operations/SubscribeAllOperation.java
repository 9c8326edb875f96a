/*
 * Asks the server, by GET, to subscribe this device (identified by its UUID) to all coupons.
 * parseJsonResponse returns true only when the response's "Status" is a primitive whose string is
 * exactly "OK", and false otherwise.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that request subscription to all coupons.
 * Result are either TRUE or FALSE
 */
public class SubscribeAllOperation extends AbstractHttpGetOperation<Boolean> {

    public SubscribeAllOperation(Context context) {
        super(context);
        setApiMethodName("settings/subscribeall.json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {
        if (jsonResponse.has(JSON_STATUS)) {
            JsonElement status = jsonResponse.get(JSON_STATUS);
            // An object or array under "Status" is rejected here, before getAsString is reached.
            if (status.isJsonPrimitive()) {
                JsonPrimitive primitive = status.getAsJsonPrimitive();
                if (primitive.getAsString().equals(STATUS_SUCCESS)) {
                    return true;
                }
            }
        }
        return false;
    }

    // JSON elements names
    private final static String JSON_STATUS = "Status";

    private final static String STATUS_SUCCESS = "OK";
}
