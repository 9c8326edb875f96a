/*
 * Shared base for the Estimote-backed scanners. The constructor turns a list of beacon entities
 * into de-duplicated scan regions, creates a BeaconManager and installs a SimpleBeaconAction as
 * the listener. The BeaconConfig flags decide which entity fields go into a region; fields left
 * out become null wildcards. Subclasses start and stop scanning against nativeManager and
 * regionList, use isRunning to ignore a double start or stop, and install their SDK listeners in
 * createListeners.
 */
package com.renrolin.tista.beacons.simple;

import android.content.Context;
import android.util.Log;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.service.BeaconManager;
import com.renrolin.tista.beacons.BeaconConfig;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.IBeaconAction;
import com.renrolin.tista.beacons.IBeaconManager;
import com.renrolin.tista.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractListedBeaconService implements IBeaconManager {
    /**
     * Built from BeaconMonitoringService's class, so createRegions logs under that tag even inside
     * a ranging service.
     */
    protected static final String TAG = Logger.makeLogTag(BeaconMonitoringService.class);

    protected final Context context;
    protected final BeaconManager nativeManager;
    protected final List<BeaconRegion> regionList;

    protected final BeaconConfig config;

    protected IBeaconAction beaconListener;

    /**
     * Not volatile. The shown subclasses read and write it only inside their synchronized start
     * and stop methods.
     */
    protected boolean isRunning = false;

    public AbstractListedBeaconService(Context context, List<BeaconEntity> list, BeaconConfig config) {
        this.config = config;
        this.context = context;
        // Set before any subclass constructor body runs, so BeaconRangingService can pass this
        // same instance to its resolver.
        this.beaconListener = new SimpleBeaconAction(context);
        this.nativeManager = new BeaconManager(context);
        // config must already be assigned, and must be non-null whenever list is non-null, because
        // createRegions reads its flags.
        this.regionList = createRegions(list, config);
    }


    private List<BeaconRegion> createRegions(List<BeaconEntity> list, BeaconConfig config) {
        List<BeaconRegion> regionList = new ArrayList<>();
        // A null list yields one wildcard region with no UUID, major or minor. An empty list
        // yields no regions at all.
        if (list != null) {

            Set<String> regionKeySet = new HashSet<>();

            int count = 0;
            for (BeaconEntity beacon : list) {
                UUID uuid = null;
                // With UUID matching on, a malformed UUID string skips the entity entirely. A null
                // UUID keeps the entity but leaves the region's UUID as a wildcard.
                if (config.getRegionUuid() && beacon.getUuid() != null) {
                    try {
                        uuid = UUID.fromString(beacon.getUuid());
                    } catch (Exception e) {
                        Log.w(TAG, "Uuid=" + beacon.getUuid() + " not valid. " + beacon);
                        continue;
                    }
                }

                Integer major = null;
                if (config.getRegionMajor()) {
                    major = beacon.getMajor();
                }

                Integer minor = null;
                if (config.getRegionMinor()) {
                    minor = beacon.getMinor();
                }

                // Example: config matches UUID and major but not minor. Entities (U,1,5) and
                // (U,1,7) both give the key "U:1:NULL", so only the first one creates a region.
                String regionKey = createKey(uuid, major, minor);

                if (regionKeySet.contains(regionKey)) {
                    // AVOID ADDING A repeated REGION
                    Log.d(TAG, "Repeated key: " + beacon);
                    continue;
                }

                // count rises only when a region is added, so identifiers run Region_1, Region_2,
                // … with no gaps left by skipped entities.
                count++;
                BeaconRegion region = new BeaconRegion("Region_" + count, uuid, major, minor);
                regionList.add(region);
                regionKeySet.add(regionKey);
            }
            Log.i(TAG, "createRegions: " + regionList.size() + " regions created out of " + list.size() + " beacons");
        } else {
            BeaconRegion region = new BeaconRegion("Region_all",
                    null,
                    null, null);

            Log.i(TAG, "createRegions: Single region created");
            regionList.add(region);
        }
        return regionList;
    }

    /**
     * Writes NULL for a field left out, so a wildcard field and a set field never produce the same
     * key.
     */
    private String createKey(UUID uuid, Integer major, Integer minor) {
        StringBuilder b = new StringBuilder();
        if (uuid != null) {
            b.append(uuid.toString());
        } else {
            b.append("NULL");
        }

        b.append(":");
        if (major != null) {
            b.append(major);
        } else {
            b.append("NULL");
        }

        b.append(":");
        if (minor != null) {
            b.append(minor);
        } else {
            b.append("NULL");
        }

        return b.toString();
    }

    /**
     * Package-private. Each shown subclass calls it at the start of startMonitoring, before
     * connecting.
     */
    abstract void createListeners();

}
