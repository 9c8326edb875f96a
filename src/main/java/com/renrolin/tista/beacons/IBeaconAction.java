/*
 * Single callback through which scanners and resolvers hand on each beacon event that should
 * trigger an action.
 */
package com.renrolin.tista.beacons;

public interface IBeaconAction {
    void onBeaconEvent(BeaconEvent beaconEvent);
}
