/*
 * Suppresses repeated entry events for the same beacon. The first event for an identifier always
 * fires the action; later ones fire only after the timeout since the last fired event has passed.
 * The map holds the last fired event per identifier and is never cleared, so with oneTimeAction
 * set each beacon fires at most once over the resolver's lifetime.
 */
package com.renrolin.tista.beacons.simple;

import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.BeaconLogger;
import com.renrolin.tista.beacons.IBeaconAction;
import com.renrolin.tista.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class MonitoringTimeoutResolver {
    protected static final String TAG = Logger.makeLogTag(MonitoringTimeoutResolver.class);


    private Map<String, BeaconEvent> eventMap;

    private IBeaconAction beaconAction;

    private int timeout;

    private boolean oneTimeAction = false;

    public MonitoringTimeoutResolver(IBeaconAction beaconAction) {
        // The default is 60 * 60 seconds, one hour.
        this(beaconAction, 60 * 60);
    }


    public MonitoringTimeoutResolver(IBeaconAction beaconAction, int timeoutInSeconds) {
        this.eventMap = new HashMap<>();
        this.beaconAction = beaconAction;
        // Stored in milliseconds: 3600 becomes 3,600,000. This constructor takes seconds, while
        // setTimeout takes milliseconds.
        this.timeout = timeoutInSeconds * 1000;
    }


    public void monitoringEvent(BeaconEvent be) {
        if (eventMap.containsKey(be.getIdent())) {
            BeaconEvent oldEvent = eventMap.get(be.getIdent());

            // Example: timeout 3,600,000 ms, last fired at t=1,000, new event at t=3,601,000. The
            // sum equals the new time, so the event is suppressed; one millisecond later it would
            // fire.
            if (oneTimeAction || oldEvent.getCreated().getTime() + timeout >= be.getCreated().getTime()) {
                BeaconLogger.d(TAG, "enteredRegion - repeated request: " + be + " timeout=" + timeout);
            } else {
                BeaconLogger.i(TAG, "enteredRegion " + be);
                beaconAction.onBeaconEvent(be);
                // update last operation
                eventMap.put(be.getIdent(), be);
            }
        } else {
            BeaconLogger.i(TAG, "enteredRegion " + be);
            beaconAction.onBeaconEvent(be);
            eventMap.put(be.getIdent(), be);
        }

    }


    /**
     * Set the timeout
     *
     * @param timeout time in milliseconds before the same beacon triggers the action again
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setOneTimeAction(boolean oneTimeAction) {
        this.oneTimeAction = oneTimeAction;
    }

}
