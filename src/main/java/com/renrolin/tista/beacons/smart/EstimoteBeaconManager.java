package com.renrolin.tista.beacons.smart;

import android.content.Context;
import android.util.Log;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.IBeaconManager;
import com.renrolin.tista.beacons.Utils;
import com.renrolin.tista.utils.Logger;

import java.util.List;

/**
 * Connects Estimote monitoring and ranging to a SmartBeaconAction and its distance resolver.
 */
public class EstimoteBeaconManager implements IBeaconManager {
    public static final int SCAN_TIME = 2;
    public static final int SCAN_WAIT_TIME = 10;
    public static final String TAG = "EstimoteBeaconManager";
    private BeaconManager estimoteBeaconManager;
    private Context context;
    private double distance;
    private double tolerance;
    /**
     * Null UUID, major and minor leave the region unrestricted, so any beacon matches.
     */
    private BeaconRegion region = new BeaconRegion("regionId", null, null, null);

    private final List<BeaconEntity> beaconList;

    public EstimoteBeaconManager(Context context, double distance) {
        this.context = context;
        this.beaconList = null;
        this.distance = distance;
        // Tolerance is 20% of the distance: 5 gives 1, a band from 4 to 6.
        this.tolerance = distance * 0.2;
    }

    public EstimoteBeaconManager(Context context, List<BeaconEntity> list) {
        this.context = context;
        // Beacons entered while the list is empty are monitored at the default distance and
        // tolerance (5 and 1).
        this.distance = SmartBeaconAction.MONITOR_DISTANCE;
        this.tolerance = SmartBeaconAction.MONITOR_TOLERANCE;
        this.beaconList = list;
    }

    @Override
    public void startMonitoring() {
        // Each start builds a new manager and a new SmartBeaconAction, so targets and event
        // history do not carry over. A manager still running is stopped and disconnected first.
        stopMonitoring();
        estimoteBeaconManager = new BeaconManager(context);
        final SmartBeaconAction smartBeaconAction;
        // Without a list, the resolver's auto mode registers any ranged beacon by itself.
        if (beaconList == null) {//if there isn't list of beacon, search them
            smartBeaconAction = new SmartBeaconAction(context, distance, tolerance);
        } else
            smartBeaconAction = new SmartBeaconAction(context);
        estimoteBeaconManager.setMonitoringListener(new BeaconManager.BeaconMonitoringListener() {
            @Override
            public void onEnteredRegion(BeaconRegion region, List<Beacon> beacons) {
                Log.i(TAG, "onEnteredRegion region=" + EstimoteBeaconManager.this.region + " beacons=" + beacons);
                for (Beacon beacon : beacons) {
                    // An empty list also lands here, with the list constructor's default
                    // distance and tolerance.
                    if (beaconList == null || beaconList.size() <= 0)
                        smartBeaconAction.addMonitored(new BeaconMonitored(beacon, distance, tolerance));
                    else {
                        for (BeaconEntity bc : beaconList) {
                            // MACs are compared case-insensitively, and the first matching entry
                            // wins.
                            if (beacon.getMacAddress().toStandardString().toUpperCase().equals(bc.getMac().toUpperCase())) {
                                // Tolerance is 20% of the server-provided distance.
                                smartBeaconAction.addMonitored(new BeaconMonitored(beacon, bc.getDistance(), bc.getDistance() * 0.2));
                                Logger.i(TAG, "Found beacon with UUID: " + bc.getUuid() + ",mac=" + bc.getMac() + " in server settings");
                                break;
                            }
                        }

                    }
                }
            }

            @Override
            public void onExitedRegion(BeaconRegion region) {
                // Must run before removeAllTargets: onLeft only notifies MACs still in the target
                // map, so the reverse order would notify nobody.
                smartBeaconAction.getDistanceListener().onAllLeft();
                smartBeaconAction.getDistanceListener().removeAllTargets();
                Log.i(TAG, "onExitedRegion region=" + EstimoteBeaconManager.this.region);
            }
        });
        estimoteBeaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {

            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons) {
                Log.d(TAG, "onBeaconsDiscovered " + beacons);

                for (Beacon beacon : beacons) {
                    // Every ranged reading goes to the resolver, using the distance from
                    // Utils.computeAccuracy.
                    smartBeaconAction.getDistanceListener().onBeaconEvent(new BeaconEvent(beacon, Utils.computeAccuracy(beacon)));
                }

            }
        });
        // Monitoring and ranging start only once the service is ready, using the region field at
        // that moment. setRegion therefore has to be called before this. A manager stopped or
        // replaced before then is not started.
        final BeaconManager manager = estimoteBeaconManager;
        estimoteBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {

            @Override
            public void onServiceReady() {
                if (manager == estimoteBeaconManager) {
                    manager.startMonitoring(region);
                    manager.startRanging(region);
                }
            }
        });

        Log.i(TAG, "Estimote monitoring started");
    }

    @Override
    public void stopMonitoring() {
        if (estimoteBeaconManager != null) {
            // Stops whatever region is current, which may differ if setRegion was called after
            // start.
            estimoteBeaconManager.stopMonitoring(region.getIdentifier());
            estimoteBeaconManager.stopRanging(region);
            estimoteBeaconManager.disconnect();
            // Clearing the manager makes a repeated stop a no-op.
            estimoteBeaconManager = null;
        }
        Log.i(TAG, "Estimote monitoring stopped");
    }

    public void setRegion(BeaconRegion region) {
        this.region = region;
    }


}
