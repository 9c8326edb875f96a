/*
 * Holds process-wide beacon scanning state in static fields: the beacon list and config saved by
 * setConfig, the running IBeaconManager, the chosen scanning mode and the start time.
 * startBeaconMonitoring creates and starts a manager only when none is running, and
 * stopBeaconMonitoring stops and clears it so the next start builds a new one. The overload
 * without a list does nothing until setConfig has supplied both a list and a config.
 */
package com.renrolin.tista.beacons;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.renrolin.tista.beacons.simple.BeaconMonitoringService;
import com.renrolin.tista.beacons.simple.BeaconRangingService;
import com.renrolin.tista.beacons.smart.EstimoteBeaconManager;
import com.renrolin.tista.utils.Logger;

import java.util.List;

public class BeaconBootsTrap {

    public static final String TAG = Logger.makeLogTag(BeaconBootsTrap.class);

    private static Monitor serviceMode = Monitor.auto;

    private static IBeaconManager beaconService;

    private static Long startTime;

    private static List<BeaconEntity> _beaconList = null;
    private static BeaconConfig _config = null;

    public static void setConfig(List<BeaconEntity> beaconList, BeaconConfig config) {
        _beaconList = beaconList;
        _config = config;
    }

    public static void startBeaconMonitoring(Context context) {
        if (_config != null && _beaconList != null) {
            startBeaconMonitoring(context, _beaconList, _config);
        }
    }

    /**
     * Returns early, with only an error log, when the device lacks Bluetooth LE or fine location
     * permission is not granted; calling again after the permission is granted starts normally.
     */
    public static void startBeaconMonitoring(Context context, List<BeaconEntity> beaconList, BeaconConfig config) {
        BeaconLogger.i(TAG, "startBeaconMonitoring");
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BeaconLogger.e(TAG, "The device does not support Bluetooth");
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            BeaconLogger.e(TAG, "No permission ACCESS_FINE_LOCATION");
            return;
        }

        if (beaconService == null) {
            // The mode is chosen from config only while it is still auto. Scan type "Ranging", in
            // any letter case, selects ranging; any other non-null value selects monitoring; a
            // null scan type leaves auto, which the default branch treats as monitoring.
            if (serviceMode == Monitor.auto) { //try to load by config
                if (config.getScanType() != null) {
                    if (config.getScanType().equalsIgnoreCase("Ranging")) {
                        serviceMode = Monitor.estimote_ranging;
                    } else {
                        serviceMode = Monitor.estimote_monitor;
                    }
                }
            }


            // Once set, serviceMode is never reset, not even by stopBeaconMonitoring, so the scan
            // type in later configs is ignored for the life of the process.
            switch (serviceMode) {
                case estimote_ranging:
                    beaconService = new BeaconRangingService(context, beaconList, config);
                    break;
                case estimote_monitor:
                    beaconService = new BeaconMonitoringService(context, beaconList, config);
                    break;
                case estimote_smart:
                    // With no list, the smart manager is built from the configured distance alone.
                    if (beaconList == null) {
                        beaconService = new EstimoteBeaconManager(context, config.getDistance());
                    } else {
                        beaconService = new EstimoteBeaconManager(context, beaconList);
                    }
                    break;
                default:
                    beaconService = new BeaconMonitoringService(context, beaconList, config);
                    break;
            }


            BeaconLogger.i(TAG, "Beacon service started; beaconService=" + beaconService.getClass().getName());
            beaconService.startMonitoring();
            startTime = System.currentTimeMillis();
        } else {
            BeaconLogger.i(TAG, "Beacon service is running");
        }
    }

    public static void stopBeaconMonitoring() {
        BeaconLogger.i(TAG, "stopBeaconMonitoring");
        if (beaconService != null) {
            beaconService.stopMonitoring();
        }
        beaconService = null;
        startTime = null;
    }

    public static Long getStartTime() {
        return startTime;
    }

    public static boolean isRunning() {
        return beaconService != null;
    }

    /**
     * True only when monitoring has been running for more than five minutes (300,000 ms); false
     * when stopped or started more recently.
     */
    public static boolean isFresh() {
        return startTime != null && startTime < System.currentTimeMillis() - 5 * 60 * 1000;
    }

    private enum Monitor {
        estimote_smart,
        estimote_monitor,
        estimote_ranging,
        auto,
        edistone;
    }

}
