/*
 * Fetches one shop's full details by numeric id and decodes the response into a DetailedShop. The
 * constructor builds the endpoint path, adds the device UUID and adds the current screen width so
 * the server can size images. parseJsonResponse then unwraps the "Shop" member with the inherited
 * Gson instance.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.DetailedShop;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that requests detailed information about shop.
 */
public class GetDetailedShopOperation extends AbstractHttpGetOperation<DetailedShop> {

    public GetDetailedShopOperation(Context context, int id) {
        super(context);
        // The id goes straight into the path, so id 42 requests "business/42.json".
        setApiMethodName("business/" + id + ".json");
        addArgument("uuid", UuidFactory.getUuId(context));
        // calculate screen width and add it as an argument
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        addArgument("image_w", String.valueOf(size.x));
    }

    @Override
    protected DetailedShop parseJsonResponse(JsonObject jsonResponse) {
        // A response without a "Shop" key is treated as malformed: the status becomes ERROR_JSON
        // and callers get null instead of an empty shop.
        if (!jsonResponse.has(JSON_SHOP)) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }

        return mGson.fromJson(jsonResponse.get(JSON_SHOP), DetailedShop.class);
    }

    // JSON names
    private final static String JSON_SHOP = "Shop";
}
