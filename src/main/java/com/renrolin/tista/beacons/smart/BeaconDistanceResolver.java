/*
 * Turns a stream of distance readings into enter and leave notifications with hysteresis. A target
 * counts as inside once a reading falls to its lower bound or below, and as outside once a reading
 * exceeds its upper bound. Only those transitions reach the registered SmartBeaconAction
 * listeners. Targets live in a map keyed by MAC address, and when an automatic distance is set,
 * unknown MACs are added on first sight. Each target's distance field serves as its inside flag,
 * non-null meaning inside, and its last-event time blocks further transitions for 60 seconds.
 */
package com.renrolin.tista.beacons.smart;

import com.renrolin.tista.beacons.BeaconEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconDistanceResolver implements IBeaconDistanceEvent {

    private Double autoDistance;
    /**
     * Starts at zero, so automatically added targets get equal lower and upper bounds unless a
     * tolerance is set.
     */
    private Double autoTolerance = 0D;

    /**
     * Milliseconds after a target's last transition during which its readings are ignored; zero or
     * less turns the check off.
     */
    private int eventTimeout = 60 * 1000;
    private Map<String, BeaconMonitored> targetList = new HashMap<String, BeaconMonitored>();
    private List<SmartBeaconAction> listenerList = new ArrayList<SmartBeaconAction>();

    public void addTarget(BeaconMonitored target) {
        // A MAC already present keeps its existing target, so re-adding it does not reset its
        // inside state or last-event time.
        if (!targetList.containsKey(target.getMacAddress())) {
            targetList.put(target.getMacAddress(), target);

        }
    }

    public void removeTarget(BeaconMonitored target) {
        targetList.remove(target.getMacAddress());
    }

    public void removeTarget(String macAddress) {
        targetList.remove(macAddress);
    }

    public void removeAllTargets() {
        targetList.clear();
    }

    protected void onLeft(String macAddress) {
        BeaconMonitored target = targetList.get(macAddress);
        if (target != null) {
            // Marks the target outside, so its next entry is reported again; the last-event time
            // stays unchanged.
            target.setDistance(null);
            for (SmartBeaconAction listener : listenerList) {
                // Each listener gets a new event carrying distance 0 rather than a measured
                // reading.
                listener.leftRegion(new BeaconEvent(macAddress, 0D));
            }

        }
    }

    /**
     * Per sapere se non ci sono piu' beacon target nel raggio di monitoraggio
     */
    public void onAllLeft() {
        for (String macAddress : targetList.keySet()) {
            onLeft(macAddress);
        }
    }

    public void addListener(SmartBeaconAction listener) {
        listenerList.add(listener);
    }

    public void setAutoDistance(Double autoDistance) {
        this.autoDistance = autoDistance;
    }

    public void setAutoTolerance(Double autoTolerance) {
        this.autoTolerance = autoTolerance;
    }

    protected Map<String, BeaconMonitored> getTargetList() {
        return targetList;
    }

    @Override
    public synchronized void onBeaconEvent(BeaconEvent beacon) {
        BeaconMonitored target = targetList.get(beacon.getMacAddress());

        if (autoDistance != null && target == null) {
            target = new BeaconMonitored(
                    beacon.getMacAddress(), autoDistance, autoTolerance);
            // Stored under getIdent, which returns the MAC, so later readings from the same beacon
            // find this target.
            targetList.put(target.getIdent(), target);
        }

        if (target != null) {
            // Example: with the 60-second timeout, after a transition at time T every reading
            // until T plus 60 s returns here, whether it would enter or leave.
            if (target.getLastEvent() != null && eventTimeout > 0 && target.getLastEvent().getTime() > (System.currentTimeMillis() - eventTimeout))
                return;
            double distance = beacon.getDistance();
            // Worked: distance 5 and tolerance 1 give bounds 4 and 6; a reading of 4 or less
            // enters, above 6 leaves, and anything in between changes nothing.
            if (distance <= target.getMinDistMonitored()) {

                // Only the outside-to-inside change notifies, so repeated close readings while
                // inside stay silent.
                if (target.getDistance() == null) {
                    target.setDistance(distance);
                    target.setLastEvent(new Date());
                    {
                        for (SmartBeaconAction listener : listenerList) {
                            listener.onBeaconEvent(beacon);
                        }
                    }
                }

            } else if (distance > target.getMaxDistMonitored()) {
                // Only an inside target can leave, so far readings for a target already outside
                // are ignored.
                if (target.getDistance() != null) {
                    target.setDistance(null);
                    target.setLastEvent(new Date());
                    {
                        for (SmartBeaconAction listener : listenerList) {
                            listener.leftRegion(beacon);
                        }
                    }
                }
            }
        }
    }

}
