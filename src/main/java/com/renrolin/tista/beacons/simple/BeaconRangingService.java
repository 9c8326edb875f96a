/*
 * Ranges the listed regions and decides, per beacon, whether it is close enough to trigger the
 * action. The constructors build regions through the base class and a map from each entity's
 * identifier to the entity, so each ranged beacon gets its own required distance or a default.
 * startMonitoring connects and starts ranging each region once the SDK service is ready. Each
 * discovered beacon becomes a BeaconEvent and goes, with its required distance, to a
 * RangingDistanceResolver, which applies the distance limit and the timeout before calling the
 * listener.
 */
package com.renrolin.tista.beacons.simple;

import android.content.Context;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.renrolin.tista.beacons.BeaconConfig;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.beacons.Utils;
import com.renrolin.tista.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconRangingService extends AbstractListedBeaconService {
    protected static final String TAG = Logger.makeLogTag(BeaconRangingService.class);


    /**
     * Keyed by BeaconEvent.getIdent(). Entity keys and ranged-beacon keys match only because
     * BeaconEvent produces both.
     */
    private final Map<String, BeaconEntity> entityMap;
    /**
     * Applies to any beacon whose identifier is not in entityMap, which means every beacon when
     * the list is null.
     */
    private final double distanceDefault;

    /**
     * Decides, by distance and timeout, which beacons found while ranging trigger the beacon action.
     */
    private final RangingDistanceResolver distanceResolver;


    public BeaconRangingService(Context context, List<BeaconEntity> list, double distanceDefault) {
        // The timeout passed here is DEFAULT_TIMEOUT in seconds; the resolver converts it to
        // milliseconds.
        super(context, list, new BeaconConfig(distanceDefault, RangingDistanceResolver.DEFAULT_TIMEOUT));

        this.entityMap = createEntityMap(list);
        this.distanceDefault = distanceDefault;

        // Receives the SimpleBeaconAction set by the base constructor. Reassigning beaconListener
        // later would not reach the resolver, which keeps this reference.
        this.distanceResolver = new RangingDistanceResolver(beaconListener,
                config.getRangingTimeout());
    }


    public BeaconRangingService(Context context, List<BeaconEntity> list, BeaconConfig config) {
        super(context, list, config);
        this.entityMap = createEntityMap(list);
        // Here the fallback distance comes from config instead of a separate argument.
        this.distanceDefault = config.getDistance();
        this.distanceResolver = new RangingDistanceResolver(beaconListener,
                config.getRangingTimeout());
    }

    @Override
    public synchronized void startMonitoring() {
        if (isRunning) {
            return;
        }
        createListeners();

        nativeManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {

                for (BeaconRegion region : regionList) {
                    // Ranging starts once connect reports ready, which happens after
                    // startMonitoring has returned.
                    nativeManager.startRanging(region);
                }
            }
        });

        isRunning = true;
    }

    @Override
    public synchronized void stopMonitoring() {
        if (!isRunning) {
            return;
        }

        for (BeaconRegion region : regionList) {
            // Ranging is stopped with the region object itself, not its identifier.
            nativeManager.stopRanging(region);
        }
        nativeManager.disconnect();

        isRunning = false;
    }

    @Override
    void createListeners() {
        nativeManager.setRangingListener(new BeaconManager.BeaconRangingListener() {

            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> list) {
                for (Beacon beacon : list) {
                    // The event is built before the lookup because its identifier is the entityMap
                    // key.
                    BeaconEvent event = new BeaconEvent(beacon, Utils.computeAccuracy(beacon));
                    double distanceRequired = getDistance(event.getIdent());
                    // The two-argument d writes nothing, so these two calls produce no output.
                    BeaconLogger.d(TAG, "-------->>>" + beacon);
                    BeaconLogger.d(TAG, "onBeaconsDiscovered" + event + " distanceRequired=" + distanceRequired);
                    // The resolver keeps per-beacon state across callbacks, so repeated readings
                    // of one beacon are filtered there.
                    distanceResolver.rangingEvent(event, distanceRequired);
                }
            }
        });
    }

    private double getDistance(String ident) {
        // Example: a listed entity with distance 2.0 returns 2.0; an unlisted beacon returns
        // distanceDefault, for example 5.0.
        if (entityMap.containsKey(ident)) {
            return entityMap.get(ident).getDistance();
        } else {
            return distanceDefault;
        }
    }

    private Map<String, BeaconEntity> createEntityMap(List<BeaconEntity> list) {
        Map<String, BeaconEntity> map = new HashMap<>();

        if (list != null) {
            for (BeaconEntity beacon : list) {
                // Two entities with the same identifier share one key; the later one overwrites
                // the earlier, so its distance wins.
                map.put(new BeaconEvent(beacon).getIdent(), beacon);
            }
        }

        return map;
    }
}
