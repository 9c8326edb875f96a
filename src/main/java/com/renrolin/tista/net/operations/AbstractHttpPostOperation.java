/*
 * Turns the GET operation into a form POST: pairs added with addPostData are encoded like query
 * arguments and written as the request body through the writeRequest hook, while addArgument
 * values stay in the URL.
 */
package com.renrolin.tista.net.operations;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the addPostData pairs as a form-encoded POST body.
 */
public abstract class AbstractHttpPostOperation<T> extends AbstractHttpGetOperation<T> {

    private final Map<String, String> mPostData = new LinkedHashMap<String, String>();

    public AbstractHttpPostOperation(Context context) {
        super(context);
    }

    protected void addPostData(String name, String value) {
        mPostData.put(name, value);
    }

    @Override
    protected void writeRequest(HttpURLConnection connection) throws IOException {
        // Encoded to bytes first so the exact length is known for fixed-length streaming; an empty
        // map sends a zero-length body.
        byte[] body = encode(mPostData).getBytes("UTF-8");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Fixed-length mode streams the body instead of buffering it, and the length must match
        // the bytes written.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }
}
