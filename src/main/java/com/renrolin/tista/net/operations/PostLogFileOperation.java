/*
 * Uploads the beacon log file as text and deletes the file once the server confirms receipt. The
 * file is read in doInBackground, not in the constructor, so the upload carries the log as it is
 * when the operation runs. The inherited request logic sends the data, and parseJsonResponse
 * decides success from the response's "Status" field. That result alone determines whether the
 * file is deleted.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.utils.Logger;
import com.renrolin.tista.utils.UuidFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Operation that posts log to server
 */
public class PostLogFileOperation extends AbstractHttpPostOperation<Boolean> {

    public PostLogFileOperation(Context context) {
        super(context);
        setApiMethodName("log.json");
        addArgument("uuid", UuidFactory.getUuId(context));
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // A read failure leaves this null, and the null is then replaced by "" so the request is
        // still sent, just with empty text.
        String logData = null;
        try {
            logData = readFile(BeaconLogger.getLogFile());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (logData == null) {
            Logger.d(TAG, "reading logging data failed");
            logData = "";
        }

        addPostData(POST_TEXT, logData);

        // Post data must be added before delegating, since the inherited call performs the
        // request.
        Boolean success = super.doInBackground(params);
        // Boolean.TRUE.equals also handles a null result, so a failed or unparsed request keeps
        // the file for a later attempt.
        if (Boolean.TRUE.equals(success)) {
            BeaconLogger.deleteLogFile();  // log has been sent, log file is no longer needed
        }
        return success;
    }

    /**
     * Returns Boolean.TRUE if the response (status field) is OK, Boolean.FALSE otherwise
     */
    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {

        if (jsonResponse.has(JSON_STATUS)) {
            JsonElement status = jsonResponse.get(JSON_STATUS);
            if (status.isJsonPrimitive()) {
                JsonPrimitive primitive = status.getAsJsonPrimitive();
                // The comparison is exact and case-sensitive: "OK" succeeds, while "ok" or the
                // number 1 (read as "1") gives false.
                if (primitive.getAsString().equals(STATUS_SUCCESS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the file line by line with the platform line separator, so "a\r\nb" becomes
     * "a\nb\n" when that separator is "\n", and a trailing separator is always added.
     */
    private String readFile( File file ) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader (file));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String         ls = System.getProperty("line.separator");

        try {
            while( ( line = reader.readLine() ) != null ) {
                stringBuilder.append( line );
                stringBuilder.append( ls );
            }

            Log.d(TAG, "file data " + stringBuilder.toString());
            return stringBuilder.toString();
        } finally {
            // Closing in finally releases the file handle even if readLine throws.
            reader.close();
        }
    }

    private static final String POST_TEXT = "text";

    // JSON elements names
    private final static String JSON_STATUS = "Status";

    private final static String STATUS_SUCCESS = "OK";
}
