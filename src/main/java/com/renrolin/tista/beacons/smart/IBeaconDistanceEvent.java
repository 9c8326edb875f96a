/*
 * Callback through which a single distance reading reaches a resolver.
 */
package com.renrolin.tista.beacons.smart;

import com.renrolin.tista.beacons.BeaconEvent;

public interface IBeaconDistanceEvent {
	void onBeaconEvent(BeaconEvent event);
}
