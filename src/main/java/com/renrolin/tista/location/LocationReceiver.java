/*
 * Takes each location broadcast, reads the fix from its KEY_LOCATION_CHANGED extra and starts a
 * PostLocationOperation for it on the operation thread pool.
 */
package com.renrolin.tista.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.renrolin.tista.net.operations.PostLocationOperation;

/**
 * Receives the location updates that LocationUtils registers for and posts each one.
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // Intents without the location extra are dropped.
        if (location != null) {
            // The application context outlives this onReceive call, unlike the receiver's own
            // context, so the background operation can keep it.
            new PostLocationOperation(context.getApplicationContext(), location).executeOperation();
        }
    }
}
