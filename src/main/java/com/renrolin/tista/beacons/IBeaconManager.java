package com.renrolin.tista.beacons;

/**
 * Starts and stops beacon scanning.
 */
public interface IBeaconManager {

    void startMonitoring();

    void stopMonitoring();

}
