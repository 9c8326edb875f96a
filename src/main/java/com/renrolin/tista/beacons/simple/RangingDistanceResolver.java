package com.renrolin.tista.beacons.simple;

import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.beacons.IBeaconAction;
import com.renrolin.tista.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class RangingDistanceResolver {
    /**
     * Built from BeaconRangingService's class, so this resolver shares that service's log tag.
     */
    protected static final String TAG = Logger.makeLogTag(BeaconRangingService.class);

    public static final double DEFAULT_DISTANCE = 5.0;

    /**
     * Given in seconds; the constructors multiply by 1000.
     */
    public static final int DEFAULT_TIMEOUT = 60 * 60;

    /**
     * A fraction, not a percentage: 0.2 means 20 percent.
     */
    protected static final double DEVIATION_PER_CENT = 0.2;

    private Map<String, BeaconEvent> eventMap;

    private IBeaconAction beaconAction;

    private int timeout;

    private boolean oneTimeAction = false;

    public RangingDistanceResolver(IBeaconAction beaconAction) {
        this(beaconAction, DEFAULT_TIMEOUT);
    }


    public RangingDistanceResolver(IBeaconAction beaconAction, int timeoutInSeconds) {
        this.eventMap = new HashMap<>();
        this.beaconAction = beaconAction;
        this.timeout = timeoutInSeconds * 1000;
    }


    public void rangingEvent(BeaconEvent be, double requiredDistance) {
        double distance = be.getDistance();
        // Example: a required distance of 5.0 gives a limit of 5.0 - 1.0 = 4.0. A reading of 3.9
        // counts as inside and 4.5 as outside.
        double limitDistance = requiredDistance - DEVIATION_PER_CENT*requiredDistance;
        if (distance < limitDistance) {
            BeaconLogger.d(TAG, "insideRegion " + be + " requiredDistance=" + requiredDistance);
            if (eventMap.containsKey(be.getIdent())) {
                BeaconEvent oldEvent = eventMap.get(be.getIdent());
                // Strict comparison: an event exactly at last + timeout is still suppressed.
                if (oldEvent.getCreated().getTime() + timeout < be.getCreated().getTime()) {
                    BeaconLogger.i(TAG, "enteredRegion " + be + " requiredDistance=" + requiredDistance);
                    beaconAction.onBeaconEvent(be);
                    eventMap.put(be.getIdent(), be);
                }
            } else {
                BeaconLogger.i(TAG, "enteredRegion " + be + " requiredDistance=" + requiredDistance);
                beaconAction.onBeaconEvent(be);
                eventMap.put(be.getIdent(), be);
            }
        } else {
            // A reading exactly at limitDistance passes neither test and changes nothing.
            if (be.getDistance() > limitDistance) {
                BeaconLogger.d(TAG, "outsideRegion " + be + " requiredDistance=" + requiredDistance);
                if (!oneTimeAction && eventMap.containsKey(be.getIdent())) {
                    BeaconLogger.i(TAG, "leftRegion " + be + " requiredDistance=" + requiredDistance);
                    // With the record gone, the beacon's next inside reading fires at once,
                    // without waiting for the timeout.
                    eventMap.remove(be.getIdent());
                }
            }
        }
    }


    /**
     * Set the timeout
     *
     * @param timeout time in milliseconds before the same beacon triggers the action again
     */
    public void setTimeout(int timeout) {
        // Takes milliseconds, unlike the constructor, which takes seconds.
        this.timeout = timeout;
    }

    public void setOneTimeAction(boolean oneTimeAction) {
        this.oneTimeAction = oneTimeAction;
    }

}
