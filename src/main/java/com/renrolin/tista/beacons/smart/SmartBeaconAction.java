/*
 * Bridges the distance resolver and the network. It creates and owns a BeaconDistanceResolver and
 * registers itself as its listener. On each enter notification it fetches beacon data with
 * GetBeaconOperation. Entries per MAC are also throttled by a one-second history kept here, on top
 * of the resolver's own timeout, and leave notifications are only logged.
 */
package com.renrolin.tista.beacons.smart;

import android.content.Context;
import android.util.Log;

import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.IBeaconAction;
import com.renrolin.tista.net.operations.GetBeaconOperation;
import com.renrolin.tista.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class SmartBeaconAction implements IBeaconAction {

    public static final String TAG = Logger.makeLogTag(SmartBeaconAction.class);
    /**
     * Milliseconds; an entry whose previous accepted event was created less than one second
     * earlier is dropped.
     */
    public static final int EVENT_TIMEOUT = 1 * 1000;
    public static final boolean USE_PUSH_SERVICE = true;
    public static final boolean USE_MAC_AS_ID = true;
    public static double MONITOR_DISTANCE = 5;
    /**
     * Computed once at class load as 20% of MONITOR_DISTANCE, giving 1 for 5; changing
     * MONITOR_DISTANCE later does not update it.
     */
    public static double MONITOR_TOLERANCE = SmartBeaconAction.MONITOR_DISTANCE * .2;
    private Context mContext;
    private BeaconDistanceResolver mDistanceListener;
    /**
     * Last accepted event per MAC; discarded events do not replace it, so the window always runs
     * from the last accepted one.
     */
    private Map<String, BeaconEvent> mEventHistory = new HashMap<String, BeaconEvent>();

    public SmartBeaconAction(Context context) {
        mContext = context;
        mDistanceListener = new BeaconDistanceResolver();
        mDistanceListener.addListener(this);
    }

    /**
     * With these values, unknown MACs seen in readings become targets automatically; the
     * one-argument constructor only tracks targets added through addMonitored.
     */
    public SmartBeaconAction(Context context, double autoDistance, double autoTolerance) {
        mContext = context;
        mDistanceListener = new BeaconDistanceResolver();
        mDistanceListener.setAutoDistance(autoDistance);
        mDistanceListener.setAutoTolerance(autoTolerance);
        mDistanceListener.addListener(this);
    }

    public void addMonitored(BeaconMonitored monitored) {
        mDistanceListener.addTarget(monitored);
    }

    public void clearMonitored() {
        mDistanceListener.removeAllTargets();
    }

    public BeaconDistanceResolver getDistanceListener() {
        return mDistanceListener;
    }

    public void leftRegion(BeaconEvent beacon) {
        Log.i(TAG, "leftRegion " + beacon);
    }

    @Override
    public void onBeaconEvent(BeaconEvent event) {

        Log.i(TAG, "enteredRegion " + event);
        //checking last event
        BeaconEvent lastEvent = mEventHistory.get(event.getMacAddress());
        if (lastEvent == null) {//first event then add and allow
            mEventHistory.put(event.getMacAddress(), event);
        } else {
            //compare time of last event
            if (lastEvent.getCreated().getTime() > System.currentTimeMillis() - EVENT_TIMEOUT) {
                Log.d(TAG, "Event discarded " + event);
                return;
            }
            mEventHistory.put(event.getMacAddress(), event);
        }
        // Reached for both a first event and a later accepted one.
        new GetBeaconOperation(mContext, event).executeOperation();

    }

}
