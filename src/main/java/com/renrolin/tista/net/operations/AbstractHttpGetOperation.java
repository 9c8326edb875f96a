/*
 * Performs one HTTP request on the background thread and turns a 200 answer carrying a JSON object
 * into the subclass's result. Subclasses set the API method name and query arguments in their
 * constructors, before execution. doInBackground appends those arguments as a query string, calls
 * the writeRequest hook, checks the status, reads the body as UTF-8 and hands the parsed object to
 * parseJsonResponse. Any failure returns null and sets mResultStatus to a server, JSON or network
 * error code.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.renrolin.tista.TistaApplication;
import com.renrolin.tista.data.entities.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks TistaApplication.getTargetHost() + the API method + the encoded arguments, and hands a JSON
 * object answer to parseJsonResponse.
 */
public abstract class AbstractHttpGetOperation<T> extends AbstractAsyncOperation<T> {

    /**
     * Thirty seconds, used for both connecting and reading.
     */
    private static final int TIMEOUT = 30 * 1000;

    private String mApiMethodName = "";
    /**
     * LinkedHashMap keeps arguments in insertion order in the query string; adding a name twice
     * replaces its value.
     */
    private final Map<String, String> mArguments = new LinkedHashMap<String, String>();

    public AbstractHttpGetOperation(Context context) {
        super(context);
    }

    protected void setApiMethodName(String apiMethodName) {
        mApiMethodName = apiMethodName;
    }

    protected void addArgument(String name, String value) {
        mArguments.put(name, value);
    }

    protected abstract T parseJsonResponse(JsonObject jsonResponse);

    @Override
    protected T doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            String url = TistaApplication.getTargetHost() + mApiMethodName;
            if (!mArguments.isEmpty()) {
                // For example, uuid=abc and type=general turn coupons.json into
                // coupons.json?uuid=abc&type=general.
                url += "?" + encode(mArguments);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The hook runs before getResponseCode, which is what sends the request; POST
            // subclasses write their body here.
            writeRequest(connection);
            // Any status but 200, even another 2xx code, counts as a server error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mResultStatus = Result.ERROR_SERVER;
                return null;
            }
            JsonElement json = JsonParser.parseString(read(connection.getInputStream()));
            // A top-level array or primitive is a JSON error, since parseJsonResponse needs an
            // object.
            if (!json.isJsonObject()) {
                mResultStatus = Result.ERROR_JSON;
                return null;
            }
            return parseJsonResponse(json.getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            mResultStatus = Result.ERROR_JSON;
        } catch (IOException e) {
            // Covers timeouts, connection and read failures, and the UnsupportedEncodingException
            // that encode can throw.
            mResultStatus = Result.ERROR_NETWORK;
        } finally {
            // Runs on every path, including early returns, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a caught exception has set the error status.
        return null;
    }

    /**
     * Called before the request is sent; a GET sends nothing more.
     */
    protected void writeRequest(HttpURLConnection connection) throws IOException {
    }

    /**
     * Joins the pairs as key=value with '&', URL-encoding both sides in UTF-8, so {"search": "a
     * b"} gives search=a+b. String.valueOf turns a null value into the text "null" rather than
     * throwing.
     */
    protected static String encode(Map<String, String> values) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Copies the stream to the end in 8 KB chunks and decodes it as UTF-8. The stream is closed
     * even if reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
