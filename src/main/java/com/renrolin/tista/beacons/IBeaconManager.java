package com.renrolin.tista.beacons;

/**
 * Starts and stops beacon scanning. The implementations shown ignore a repeated start or stop.
 */
public interface IBeaconManager {

    void startMonitoring();

    void stopMonitoring();

}
