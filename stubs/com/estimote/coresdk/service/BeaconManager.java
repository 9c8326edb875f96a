// Stand-in for the Estimote SDK's BeaconManager: no BLE radio here; a run puts beacons "in range" with the static
// setBeaconsInRange hook, and every manager with started regions gets the matching monitoring/ranging callbacks
// on the main thread, as the real SDK delivers them. The other discoveries are no-ops.
package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BeaconManager {

    public interface ServiceReadyCallback { void onServiceReady(); }

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);
        void onExitedRegion(BeaconRegion region);
    }

    public interface BeaconRangingListener { void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons); }

    private static final Object LOCK = new Object();
    /** Managers with at least one monitored or ranged region; a manager leaves when its last region is stopped. */
    private static final Set<BeaconManager> LIVE = new LinkedHashSet<>();
    private static List<Beacon> inRange = Collections.emptyList();

    private final Map<String, BeaconRegion> monitored = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();
    private final Map<String, BeaconRegion> ranged = new LinkedHashMap<>();
    private volatile BeaconMonitoringListener monitoringListener;
    private volatile BeaconRangingListener rangingListener;

    public BeaconManager(Context context) {}

    /**
     * Test hook, in place of the radio: the beacons now in range (null or empty: none). Each call is one scan
     * cycle, posted to the main looper: monitored regions whose match set turned non-empty get onEnteredRegion
     * (with the matching beacons), those that turned empty get onExitedRegion; every ranged region gets
     * onBeaconsDiscovered with its matching beacons (an empty list once none match, as a real scan reports).
     */
    public static void setBeaconsInRange(List<Beacon> beacons) {
        final List<Beacon> now = beacons == null ? Collections.<Beacon>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(beacons));
        final List<BeaconManager> managers;
        synchronized (LOCK) {
            inRange = now;
            managers = new ArrayList<>(LIVE);
        }
        post(new Runnable() {
            @Override public void run() {
                for (BeaconManager m : managers) {
                    for (BeaconRegion r : m.regions(m.monitored)) m.monitorCycle(r, now);
                    for (BeaconRegion r : m.regions(m.ranged)) m.rangeCycle(r, now);
                }
            }
        });
    }

    public void connect(final ServiceReadyCallback callback) {
        post(new Runnable() {
            @Override public void run() { callback.onServiceReady(); }
        });
    }

    /** Unbinds from the scanning service: every region of this manager stops and its listeners are dropped. */
    public void disconnect() {
        synchronized (LOCK) {
            monitored.clear();
            inside.clear();
            ranged.clear();
            leaveIfIdle();
        }
        monitoringListener = null;
        rangingListener = null;
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) { monitoringListener = listener; }

    public void setRangingListener(BeaconRangingListener listener) { rangingListener = listener; }

    /** Replaces any region with the same identifier; beacons already in range give an entry on the next main-loop turn. */
    public void startMonitoring(final BeaconRegion region) {
        final List<Beacon> now;
        synchronized (LOCK) {
            monitored.put(region.getIdentifier(), region);
            inside.remove(region.getIdentifier());
            LIVE.add(this);
            now = inRange;
        }
        post(new Runnable() {
            @Override public void run() { monitorCycle(region, now); }
        });
    }

    public void stopMonitoring(String regionId) {
        synchronized (LOCK) {
            monitored.remove(regionId);
            inside.remove(regionId);
            leaveIfIdle();
        }
    }

    /** Replaces any region with the same identifier; the first scan cycle runs on the next main-loop turn. */
    public void startRanging(final BeaconRegion region) {
        final List<Beacon> now;
        synchronized (LOCK) {
            ranged.put(region.getIdentifier(), region);
            LIVE.add(this);
            now = inRange;
        }
        post(new Runnable() {
            @Override public void run() { rangeCycle(region, now); }
        });
    }

    public void stopRanging(BeaconRegion region) {
        synchronized (LOCK) {
            ranged.remove(region.getIdentifier());
            leaveIfIdle();
        }
    }

    public void startConfigurableDevicesDiscovery() {}
    public void stopConfigurableDevicesDiscovery() {}
    public void startNearableDiscovery() {}
    public void stopNearableDiscovery() {}
    public void startEddystoneDiscovery() {}
    public void stopEddystoneDiscovery() {}
    public void startLocationDiscovery() {}
    public void stopLocationDiscovery() {}
    public void startMirrorDiscovery() {}
    public void stopMirrorDiscovery() {}

    // ---- internals (main thread for the cycles; listeners are called outside the lock) ----

    private void leaveIfIdle() {
        if (monitored.isEmpty() && ranged.isEmpty()) LIVE.remove(this);
    }

    private List<BeaconRegion> regions(Map<String, BeaconRegion> map) {
        synchronized (LOCK) { return new ArrayList<>(map.values()); }
    }

    private void monitorCycle(BeaconRegion region, List<Beacon> now) {
        List<Beacon> matching = matching(region, now);
        boolean entered;
        synchronized (LOCK) {
            if (monitored.get(region.getIdentifier()) != region) return; // stopped or replaced meanwhile
            boolean was = inside.contains(region.getIdentifier());
            if (was == !matching.isEmpty()) return;                       // no change
            entered = !was;
            if (entered) inside.add(region.getIdentifier()); else inside.remove(region.getIdentifier());
        }
        BeaconMonitoringListener l = monitoringListener;
        if (l == null) return;
        if (entered) l.onEnteredRegion(region, matching); else l.onExitedRegion(region);
    }

    private void rangeCycle(BeaconRegion region, List<Beacon> now) {
        synchronized (LOCK) {
            if (ranged.get(region.getIdentifier()) != region) return;   // stopped or replaced meanwhile
        }
        BeaconRangingListener l = rangingListener;
        if (l != null) l.onBeaconsDiscovered(region, matching(region, now));
    }

    private static List<Beacon> matching(BeaconRegion r, List<Beacon> beacons) {
        List<Beacon> out = new ArrayList<>();
        for (Beacon b : beacons) {
            if ((r.getProximityUUID() == null || r.getProximityUUID().equals(b.getProximityUUID()))
                    && (r.getMajor() == null || r.getMajor() == b.getMajor())
                    && (r.getMinor() == null || r.getMinor() == b.getMinor())) {
                out.add(b);
            }
        }
        return out;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
