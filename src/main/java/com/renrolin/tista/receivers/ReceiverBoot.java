/*
 * Logs its own tag once for each broadcast it receives and does nothing else.
 */
package com.renrolin.tista.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverBoot extends BroadcastReceiver {
    private static final String TAG = "ReceiverBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, TAG);
    }
}
