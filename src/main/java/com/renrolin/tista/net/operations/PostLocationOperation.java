/*
 * Reports one device location to the server. The constructor turns the five Location readings into
 * strings for the posted data. Any JSON response counts as success; its content is only logged.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.JsonObject;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that posts device location.
 */
public class PostLocationOperation extends AbstractHttpPostOperation<Boolean> {

    /**
     * location must be non-null, because every field is read from it here, when the operation is
     * built, not when it runs.
     */
    public PostLocationOperation(Context context, Location location) {
        super(context);
        setApiMethodName("locations.json");
        addArgument("uuid", UuidFactory.getUuId(context));
        // Latitude and longitude are in degrees, accuracy and altitude in metres, and the
        // timestamp in milliseconds since the Unix epoch, each formatted with String.valueOf.
        addPostData(POST_DATA_LATITUDE, String.valueOf(location.getLatitude()));
        addPostData(POST_DATA_LONGITUDE, String.valueOf(location.getLongitude()));
        addPostData(POST_DATA_ACCURACY, String.valueOf(location.getAccuracy()));
        addPostData(POST_DATA_ALTITUDE, String.valueOf(location.getAltitude()));
        addPostData(POST_DATA_TIMESTAMP, String.valueOf(location.getTime()));
    }

    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {
        Log.i(TAG, jsonResponse.toString());
        //no need to parse the response
        return true;
    }

    private static final String POST_DATA_LATITUDE = "latitude";
    private static final String POST_DATA_LONGITUDE = "longitude";
    private static final String POST_DATA_ACCURACY = "accuracy";
    private static final String POST_DATA_ALTITUDE = "altitude";
    private static final String POST_DATA_TIMESTAMP = "timestamp";
}
