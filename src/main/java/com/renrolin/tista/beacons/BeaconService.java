/*
 * Keeps beacon scanning alive as a started foreground service that clients cannot bind to.
 * onCreate registers a silent notification channel on Android O and later, then calls
 * startForeground with a minimal notification. Each onStartCommand asks BeaconBootsTrap to start
 * monitoring, and onDestroy asks it to stop. START_STICKY lets the system recreate the service
 * after killing it.
 */
package com.renrolin.tista.beacons;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renrolin.tista.R;

public class BeaconService extends Service {
    public static final String CHANNEL_ID = "com.renrolin.tasta_beacon";

    public static final int SERVICE_PROC_ID = 975;

    /**
     * Instance field holding the runtime class name, so a subclass logs under its own name.
     */
    public final String TAG = this.getClass().getName();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // Runs on every start request, not only the first, so the start call it makes is repeated
        // each time.
        BeaconBootsTrap.startBeaconMonitoring(this.getApplicationContext());
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. On older versions NotificationCompat
        // ignores the channel ID given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getBaseContext().getString(R.string.app_name);
            // IMPORTANCE_LOW, together with vibration, lights and badge switched off, keeps the
            // persistent notification quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The platform rejects a foreground notification without a small icon.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification);

        // Posted once per service instance, from onCreate, under the fixed id SERVICE_PROC_ID.
        this.startForeground(SERVICE_PROC_ID,
                b.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeaconBootsTrap.stopBeaconMonitoring();
    }
}
