/*
 * Sends each newly refreshed Firebase instance token to the server and records the outcome
 * locally. onTokenRefresh reads the token into mToken, starts a PostGcmTokenOperation and
 * registers this object as its listener. onOperationFinished later reads the same mToken and
 * writes it, with a sent flag, through FileManager. The context passed to the second constructor
 * is used when given; otherwise the service's application context is used.
 */
package com.renrolin.tista;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.PostGcmTokenOperation;
import com.renrolin.tista.utils.FileManager;

/**
 * @class FirebaseIntentService
 * <p/>
 * This is where trigger the tokenRefresh method when it has a new InstanceId.
 * Then communicate this token to the API and store the register status locally
 */
public class FirebaseIntentService extends FirebaseInstanceIdService implements AsyncOperationListener {

    public static final String TAG = "Firebase";
    public static final String TOKEN = "token";
    public static final String TOKEN_SENT = "token_sent";

    private Context appContext;
    private String mToken;

    public FirebaseIntentService() {}

    /**
     * Lets code outside the service framework drive a refresh with its own context; the
     * no-argument constructor leaves appContext null.
     */
    public FirebaseIntentService(Context context) {
        this.appContext = context;
    }

    @Override
    public void onOperationStarted(AbstractAsyncOperation<?> abstractAsyncOperation) {

    }

    @Override
    public void onOperationFinished(AbstractAsyncOperation<?> abstractAsyncOperation) {
        Context context = appContext == null ? getApplicationContext() : appContext;
        FileManager fm = FileManager.getInstance(context);
        // If FileManager is not ready, neither the token nor the flag is saved.
        if (fm.isReady()) {
            if (abstractAsyncOperation.getResultStatus() == Result.SUCCESS) {
                fm.putExtra(TOKEN_SENT, true).putExtra(TOKEN, mToken);
                Log.i(TAG, "firebase token registered successfully");
            } else {
                // The token is stored even on failure, with TOKEN_SENT false, so the unsent token
                // is still on record.
                fm.putExtra(TOKEN_SENT, false).putExtra(TOKEN, mToken);
                Log.w(TAG, "firebase could not send token");
            }
            fm.commit();
        }
    }

    @Override
    public void onTokenRefresh() {
        this.mToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "firebase refreshed token: " + this.mToken);

        Context context = appContext == null ? getApplicationContext() : appContext;
        PostGcmTokenOperation operation = new PostGcmTokenOperation(context, this.mToken);
        operation.addListener(this);
        operation.executeOperation();
    }

}
