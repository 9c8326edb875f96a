/*
 * Beacon scanning settings that Gson reads from the server's capitalised JSON keys; each getter
 * substitutes a default when its key was absent.
 */
package com.renrolin.tista.beacons;

import com.google.gson.annotations.SerializedName;

public class BeaconConfig {

    @SerializedName("RegionUuid")
    private Boolean regionUuid;

    @SerializedName("RegionMinor")
    private Boolean regionMinor;

    @SerializedName("RegionMajor")
    private Boolean regionMajor;

    @SerializedName("Distance")
    private Double distance = null;

    @SerializedName("RangingTimeout")
    private Integer rangingTimeout = null;

    @SerializedName("ScanType")
    private String scanType;

    public BeaconConfig() {
    }

    /**
     * Builds a config without JSON; the region flags and scan type stay null, so the region
     * getters return their defaults and getScanType returns null.
     */
    public BeaconConfig(Double distance, int rangingTimeout) {
        this.distance = distance;
        this.rangingTimeout = rangingTimeout;
    }

    public String getScanType() {
        return scanType;
    }

    /**
     * An absent distance defaults to 5; getRangingTimeout likewise defaults to 3600.
     */
    public double getDistance() {
        if (distance == null) {
            return 5;
        }
        return distance;
    }

    public int getRangingTimeout() {
        if (rangingTimeout == null) {
            return 3600;
        }
        return rangingTimeout;
    }

    /**
     * All three region flags default to true when the key was missing or null.
     */
    public boolean getRegionUuid() {
        return regionUuid != null ? regionUuid : true;
    }

    public boolean getRegionMinor() {
        return regionMinor != null ? regionMinor : true;
    }

    public boolean getRegionMajor() {
        return regionMajor != null ? regionMajor : true;
    }
}
