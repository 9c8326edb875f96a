/*
 * Downloads opening-hours data from the "categories.json" endpoint, identified by the device UUID,
 * and maps it to OpeningHours. parseJsonResponse checks the response in two stages before handing
 * it to the inherited Gson instance, and reports ERROR_JSON with a null result when either check
 * fails.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.openingHours.OpeningHours;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that retrieves opening hours info from API.
 */
public class GetOpeningHoursOperation extends AbstractHttpGetOperation<OpeningHours> {

    public GetOpeningHoursOperation(Context context) {
        super(context);
        setApiMethodName("categories.json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected OpeningHours parseJsonResponse(JsonObject jsonResponse) {
        if (!jsonResponse.has(JSON_OPENING_HOURS)) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }

        JsonElement object = jsonResponse.get(JSON_OPENING_HOURS);
        // The key can be present yet hold an array, a primitive or JSON null; only a real object
        // may reach Gson.
        if (!object.isJsonObject()) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }

        return mGson.fromJson(object.getAsJsonObject(), OpeningHours.class);
    }

    // JSON names
    private final static String JSON_OPENING_HOURS = "OpeningHours";
}
