// Stand-in for the Estimote SDK's Beacon packet: no radio here, so a run builds one with the public constructor and hands it to BeaconManager.setBeaconsInRange.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

public class Beacon {
    private final UUID proximityUUID;
    private final MacAddress macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    /** measuredPower is the expected RSSI at 1 m (e.g. -59); rssi the current reading (e.g. -65). */
    public Beacon(UUID proximityUUID, String macAddress, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.macAddress = new MacAddress(macAddress);
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() { return proximityUUID; }
    public MacAddress getMacAddress() { return macAddress; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getMeasuredPower() { return measuredPower; }
    public int getRssi() { return rssi; }

    @Override public String toString() {
        return "Beacon{mac=" + macAddress + ", uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor
                + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
    }
}
