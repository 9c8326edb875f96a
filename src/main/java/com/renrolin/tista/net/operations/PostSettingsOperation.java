/*
 * Saves the user's settings to the server by flattening a Settings object into posted form fields.
 * Optional values are left out when absent, and the rest are always sent. parseJsonResponse treats
 * the save as successful only when the response's "Status" is exactly "OK".
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.utils.UuidFactory;

public class PostSettingsOperation extends AbstractHttpPostOperation<Boolean> {

    /**
     * settings must be non-null; its fields are read immediately, so later changes to it are not
     * sent.
     */
    public PostSettingsOperation(Context context, Settings settings) {
        super(context);
        setApiMethodName("settings.json");
        addArgument("uuid", UuidFactory.getUuId(context));

        //add category ids as comma separated string
        if (settings.getCategoryIds() != null) {
            // Joins the ids with commas and no spaces: [3, 7, 12] gives "3,7,12". An empty list
            // still sends an empty categories field, while a null list sends none.
            String categories = "";
            for (int i = 0, n = settings.getCategoryIds().size(); i < n; i++) {
                if (i != 0) categories += ",";
                categories += String.valueOf(settings.getCategoryIds().get(i));
            }
            addPostData(POST_DATA_CATEGORIES, categories);
        }

        // -1 marks an unset range, so the range field is sent only for real ids.
        if (settings.getRangeId() != -1) {
            addPostData(POST_DATA_RANGE, String.valueOf(settings.getRangeId()));
        }

        // Gender and the coupon limit have no unset marker and are always posted.
        addPostData(POST_DATA_GENDER, String.valueOf(settings.getGenderId()));

        // The birthday is omitted when null and otherwise sent as it is.
        if (settings.getDateOfBirth() != null) {
            addPostData(POST_DATA_BIRTHDAY, settings.getDateOfBirth());
        }

        addPostData(POST_MAX_COUPONS, String.valueOf(settings.getMaxCoupons()));
    }

    /**
     * Returns Boolean.TRUE if response (status field) is OK, Boolean.FALSE otherwise
     */
    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {
        if (jsonResponse.has(JSON_STATUS)) {
            JsonElement status = jsonResponse.get(JSON_STATUS);
            if (status.isJsonPrimitive()) {
                JsonPrimitive primitive = status.getAsJsonPrimitive();
                // Any other value, a non-primitive value or a missing key falls through to false.
                if (primitive.getAsString().equals(STATUS_SUCCESS)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final String POST_DATA_GENDER = "gender";
    private static final String POST_DATA_RANGE = "range";
    private static final String POST_DATA_BIRTHDAY = "birthday";
    private static final String POST_DATA_CATEGORIES = "categories";
    private static final String POST_MAX_COUPONS = "maxCouponCount";

    // JSON elements names
    private final static String JSON_STATUS = "Status";

    private final static String STATUS_SUCCESS = "OK";
}
