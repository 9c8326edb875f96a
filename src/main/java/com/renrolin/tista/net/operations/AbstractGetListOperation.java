package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation whose result is a list, as the list data models need.
 */
public abstract class AbstractGetListOperation<T> extends AbstractHttpGetOperation<List<T>> {

    public AbstractGetListOperation(Context context) {
        super(context);
    }

    public List<T> getList() {
        return getResult();
    }

    /**
     * Reads {"arrayName": [{"itemName": {...}}, ...]}; a missing or non-array list gives null and
     * status 1002.
     */
    protected List<T> parseWrappedList(JsonObject jsonResponse, String arrayName, String itemName,
                                       Class<T> itemClass) {
        JsonElement array = jsonResponse.get(arrayName);
        if (array == null || !array.isJsonArray()) {
            mResultStatus = Result.ERROR_JSON;
            return null;
        }
        List<T> result = new ArrayList<T>(array.getAsJsonArray().size());
        for (JsonElement element : array.getAsJsonArray()) {
            result.add(mGson.fromJson(element.getAsJsonObject().get(itemName), itemClass));
        }
        return result;
    }
}
