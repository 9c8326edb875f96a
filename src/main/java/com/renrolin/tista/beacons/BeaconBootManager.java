/*
 * Starts the beacon framework when the device is online. It fetches server settings with
 * GetSettingsOperation and, in the completion callback, hands the beacon list and beacon config to
 * BeaconBootsTrap's static state before starting BeaconService, so the configuration is stored
 * before the service starts. When offline nothing happens; when settings fail or hold no usable
 * beacons, only a log line is written.
 */
package com.renrolin.tista.beacons;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.renrolin.tista.data.entities.Result;
import com.renrolin.tista.data.entities.Settings;
import com.renrolin.tista.net.operations.AbstractAsyncOperation;
import com.renrolin.tista.net.operations.AsyncOperationListener;
import com.renrolin.tista.net.operations.GetSettingsOperation;
import com.renrolin.tista.utils.Logger;

import java.util.List;

public class BeaconBootManager {
  public static final String TAG = BeaconBootManager.class.getName();


  private static boolean isInternetConnected(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null &&
        activeNetwork.isConnected();
  }

  public static void startBeaconMonitoring(final Context context) {

    // An offline call does nothing and is not retried here.
    if (isInternetConnected(context)) {
      Logger.i(TAG, "Starting beacon service now.");

      GetSettingsOperation operation = new GetSettingsOperation(context);
      operation.addListener(new AsyncOperationListener() {
        @Override public void onOperationStarted(AbstractAsyncOperation<?> abstractAsyncOperation) {
        }

        @Override
        public void onOperationFinished(AbstractAsyncOperation<?> abstractAsyncOperation) {
          if (abstractAsyncOperation.getResultStatus() == Result.SUCCESS) {
            Settings settings = ((GetSettingsOperation) abstractAsyncOperation).getResult();
            List<BeaconEntity> list = settings.getBeaconList();

            // The list must be non-empty and must not be a single entry without a UUID: one entry
            // with a null uuid is skipped, while two entries start the framework whatever their
            // UUIDs.
            if (list != null && list.size() != 0 &&
                (list.size() != 1 || list.get(0).getUuid() != null)) {
              Log.i(TAG, "Starting beacon framework with [" + list.size() + "] beacon");

              BeaconBootsTrap.setConfig(list, settings.getBeaconConfig());
              Intent intentservice = new Intent(context, BeaconService.class);
              // From Android 8.0 (API 26), a service started from the background must be started
              // as a foreground service.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentservice);
              } else {
                context.startService(intentservice);
              }
            } else {
              Log.i(TAG, "Beacon list is empty, not starting beacon framework");
            }
          } else {
            Log.w(TAG, "Could not extract settings from server");
          }
        }
      });
      operation.executeOperation();
    }
  }

  /**
   * Disabling always takes effect. Enabling needs WRITE_EXTERNAL_STORAGE; without it the method
   * returns silently and leaves file logging as it was.
   */
  private static void enableFileLogging(boolean enable, Context context) {
    if (!enable) {
      BeaconLogger.enableLoggingToFile(false);
    } else {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
        return;
      }
      BeaconLogger.enableLoggingToFile(true);
    }
  }

}
