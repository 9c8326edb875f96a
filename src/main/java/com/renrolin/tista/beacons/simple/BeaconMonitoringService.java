/*
 * Monitors the listed regions for entry and exit through the Estimote BeaconManager.
 * startMonitoring installs the listener and connects. Region monitoring begins only once the SDK
 * service reports ready, while the other discovery modes start at once. stopMonitoring stops each
 * of these and then disconnects. On entry, every reported beacon becomes a BeaconEvent with an
 * estimated distance and goes straight to the listener, with no timeout or distance filter; exits
 * are only logged.
 */
package com.renrolin.tista.beacons.simple;

import android.content.Context;
import android.util.Log;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.renrolin.tista.beacons.BeaconConfig;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.Utils;
import com.renrolin.tista.utils.Logger;

import java.util.List;

public class BeaconMonitoringService extends AbstractListedBeaconService {
    /**
     * Hides the base TAG, so code in this class logs under its own tag.
     */
    protected static final String TAG = Logger.makeLogTag(BeaconMonitoringService.class);


    public BeaconMonitoringService(Context context, List<BeaconEntity> list) {
        // Uses a default BeaconConfig, whose flags decide which entity fields form each region.
        super(context, list, new BeaconConfig());
    }


    public BeaconMonitoringService(Context context, List<BeaconEntity> list, BeaconConfig config) {
        super(context, list, config);
    }

    @Override
    public synchronized void startMonitoring() {
        if (isRunning) {
            return;
        }
        createListeners();

        // Regions are started only inside onServiceReady, after the connection completes, so this
        // loop runs after startMonitoring has already returned.
        nativeManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {

                for (BeaconRegion region : regionList) {
                    nativeManager.startMonitoring(region);
                }
            }
        });
        nativeManager.startConfigurableDevicesDiscovery();

        nativeManager.startNearableDiscovery();

        nativeManager.startEddystoneDiscovery();

        nativeManager.startLocationDiscovery();

        nativeManager.startMirrorDiscovery();

        // Set as soon as the connection is requested, not when regions are actually being
        // monitored.
        isRunning = true;
    }

    @Override
    public synchronized void stopMonitoring() {
        if (!isRunning) {
            return;
        }

        for (BeaconRegion region : regionList) {
            // Regions are stopped by identifier, which is unique per region because createRegions
            // numbers them.
            nativeManager.stopMonitoring(region.getIdentifier());
        }
        nativeManager.stopConfigurableDevicesDiscovery();

        nativeManager.stopNearableDiscovery();

        nativeManager.stopEddystoneDiscovery();

        nativeManager.stopLocationDiscovery();

        nativeManager.stopMirrorDiscovery();
        // Disconnect comes last, after every monitoring and discovery mode has been stopped.
        nativeManager.disconnect();

        isRunning = false;
    }

    @Override
    protected void createListeners() {

        nativeManager.setMonitoringListener(new BeaconManager.BeaconMonitoringListener() {

            @Override
            public void onEnteredRegion(BeaconRegion region, List<Beacon> list) {


                for (Beacon beacon : list) {
                    // The distance is estimated from the packet's RSSI and measured power;
                    // computeAccuracy returns -1.0 when RSSI is zero.
                    BeaconEvent event = new BeaconEvent(beacon, Utils.computeAccuracy(beacon));
                    Log.i(TAG, "onEnteredRegion " + region.getIdentifier() + " " + beacon);

                    // Every beacon in every entry callback is forwarded; repeated entries are not
                    // suppressed here.
                    beaconListener.onBeaconEvent(event);
                }
            }

            @Override
            public void onExitedRegion(BeaconRegion region) {
                // An exit has no effect beyond this log line.
                Log.i(TAG, "onExitedRegion " + region.getIdentifier());
            }


        });
    }
}
