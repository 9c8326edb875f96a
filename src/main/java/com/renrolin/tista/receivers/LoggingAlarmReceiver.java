/*
 * When a broadcast arrives and the stored beacon-logging flag is on, uploads the beacon log file
 * through a PostLogFileOperation. Nothing is sent if the flag was never stored, since it then
 * reads as false, or if the log file does not exist yet.
 */
package com.renrolin.tista.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.PostLogFileOperation;
import com.renrolin.tista.utils.FileManager;

public class LoggingAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LoggingAlarmReceiver", "on receive " + intent);
        FileManager fileManager = FileManager.getInstance(context);
        if (fileManager.getBooleanExtra(FileManager.KEY_BEACON_LOGGING_ENABLED, false)
                && BeaconLogger.getLogFile().exists()) {
            PostLogFileOperation operation = new PostLogFileOperation(context);
            // The listener only writes the result to the debug log, so a failed upload shows up
            // there alone and this receiver does not retry it.
            operation.addListener(new AsyncOperationListener() {
                @Override
                public void onOperationStarted(AbstractAsyncOperation<?> operation) {

                }

                @Override
                public void onOperationFinished(AbstractAsyncOperation<?> operation) {
                    Log.d("LoggingAlarmReceiver", "result " + operation.getResult());
                }
            });
            operation.execute();
        }
    }
}
