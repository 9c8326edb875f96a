/*
 * Registers the device's push token with the server, along with the OS name, the package name and
 * the app version. Data is only sent, so parseJsonResponse logs the response and reports success
 * for any parsed JSON.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.renrolin.tista.BuildConfig;
import com.renrolin.tista.utils.UuidFactory;

/**
 * Operation that posts gcm registration token.
 */
public class PostGcmTokenOperation extends AbstractHttpPostOperation<Boolean> {

    public PostGcmTokenOperation(Context context, String token) {
        super(context);
        setApiMethodName("devices.json");
        // The UUID is added as a request argument, while the token and the device details go in
        // the posted data.
        addArgument("uuid", UuidFactory.getUuId(context));
        addPostData(POST_DATA_TOKEN, token);
        addPostData(POST_DATA_OS, "android");
        addPostData(POST_DATA_PACKAGE, context.getPackageName());
        addPostData(POST_DATA_APP_VERSION, BuildConfig.VERSION_NAME);
    }

    @Override
    protected Boolean parseJsonResponse(JsonObject jsonResponse) {
        // The content is ignored: any JSON object the response parses to yields true.
        Log.i(TAG, jsonResponse.toString());
        //no need to parse the response
        return true;
    }

    private static final String POST_DATA_TOKEN = "token";
    private static final String POST_DATA_OS = "os";
    private static final String POST_DATA_PACKAGE = "app";
    private static final String POST_DATA_APP_VERSION = "appVersion";
}
