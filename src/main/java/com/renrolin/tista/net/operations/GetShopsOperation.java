/*
 * Fetches the shop list, optionally filtered by a search term, and converts each entry to a Shop.
 * The constructor decides whether the search argument is sent. parseJsonResponse validates that
 * "ShopList" is an array and unwraps each element's "Shop" member.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Shop;

import java.util.ArrayList;
import java.util.List;

public class GetShopsOperation extends AbstractGetListOperation<Shop> {

    public GetShopsOperation(Context context, String search) {
        super(context);
        setApiMethodName("business.json");
        // TextUtils.isEmpty covers both null and "", so either one requests the unfiltered list.
        if (!TextUtils.isEmpty(search)) {
            addArgument(ARG_SEARCH, search);
        }
    }

    @Override
    protected List<Shop> parseJsonResponse(JsonObject jsonResponse) {
        if (!jsonResponse.has(JSON_ARRAY_NAME)) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }

        JsonElement object = jsonResponse.get(JSON_ARRAY_NAME);
        if (!object.isJsonArray()) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }

        JsonArray asJsonArray = object.getAsJsonArray();
        List<Shop> result = new ArrayList<Shop>(asJsonArray.size());
        // Each array item is a wrapper object, e.g. {"ShopList":[{"Shop":{...}},{"Shop":{...}}]}
        // gives a list of two shops in array order.
        for (JsonElement element : asJsonArray) {
            result.add(mGson.fromJson(element.getAsJsonObject().get(JSON_SHOP), Shop.class));
        }

        return result;
    }

    private static final String ARG_SEARCH = "search";

    // JSON array name
    private final static String JSON_ARRAY_NAME = "ShopList";

    private final static String JSON_SHOP = "Shop";
}
