/*
 * Requests categories.json with the device uuid and parses the Categories array, whose items are
 * wrapped in a Category key, into a list.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonObject;
import com.renrolin.tista.data.entities.Category;
import com.renrolin.tista.utils.UuidFactory;

import java.util.List;

/**
 * Operation that requests the interest categories.
 */
public class GetCategoriesOperation extends AbstractGetListOperation<Category> {

    public GetCategoriesOperation(Context context) {
        super(context);
        setApiMethodName("categories.json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected List<Category> parseJsonResponse(JsonObject jsonResponse) {
        // A missing or non-array Categories value gives null and ERROR_JSON through
        // parseWrappedList.
        return parseWrappedList(jsonResponse, JSON_ARRAY_NAME, JSON_CATEGORY, Category.class);
    }

    // JSON names
    private final static String JSON_ARRAY_NAME = "Categories";
    private final static String JSON_CATEGORY = "Category";
}
