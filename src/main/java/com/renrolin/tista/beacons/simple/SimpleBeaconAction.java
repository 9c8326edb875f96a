/*
 * Default action for beacon events. Each event that reaches it starts one GetBeaconOperation built
 * from the stored context and the event.
 */
package com.renrolin.tista.beacons.simple;

import android.content.Context;

import com.renrolin.tista.beacons.BeaconEvent;
import com.renrolin.tista.beacons.IBeaconAction;
import com.renrolin.tista.net.operations.GetBeaconOperation;
import com.renrolin.tista.utils.Logger;

public class SimpleBeaconAction implements IBeaconAction {
    public static final String TAG = Logger.makeLogTag(SimpleBeaconAction.class);

    private final Context context;

    public SimpleBeaconAction(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onBeaconEvent(BeaconEvent beaconEvent) {
        // Creates a new operation on every call. No de-duplication happens here; any filtering is
        // done by the resolvers that call it.
        new GetBeaconOperation(context, beaconEvent).executeOperation();
    }
}
