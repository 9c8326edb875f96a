/*
 * Holds one watched beacon's target distance and tolerance, from which the lower and upper bounds
 * used by the resolver are derived. It also holds the mutable inside state and last-transition
 * time that the resolver updates. Constructors accept an SDK Beacon, a MAC string or a UUID, and
 * the two-argument forms derive the tolerance as 10% of the distance.
 */
package com.renrolin.tista.beacons.smart;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.Date;
import java.util.UUID;

public class BeaconMonitored {
    public static final boolean USE_MAC_AS_ID = true;
    /**
     * Percent of the monitored distance used as tolerance by the two-argument constructors, e.g. 5
     * gives 0.5.
     */
    public static final Double TOLERANCE_PERCENT = 10d;
    private double distanceMonitored;
    private String macAddress;
    private UUID beaconUuid;
    /**
     * Distance of the reading that put the beacon inside, or null while outside; the resolver
     * treats null as outside.
     */
    private Double distance;
    private Double toleranceMonitored = 0D;
    private Date lastEvent;

    public BeaconMonitored(Beacon beacon, double distanceMonitored, double toleranceMonitored) {
        this.beaconUuid = beacon.getProximityUUID();
        this.distanceMonitored = distanceMonitored;
        this.toleranceMonitored = toleranceMonitored;
        // The MAC in the SDK's standard string form, which is the key the resolver's target map
        // uses.
        this.macAddress = beacon.getMacAddress().toStandardString();
    }

    public BeaconMonitored(String macAddress, Double distanceMonitored, double toleranceMonitored) {
        this.macAddress = macAddress;
        this.distanceMonitored = distanceMonitored;
        this.toleranceMonitored = toleranceMonitored;
    }

    /**
     * Built from a UUID alone, the MAC stays null, so getMacAddress and getIdent return null for
     * this target.
     */
    public BeaconMonitored(UUID beaconUuid, double distanceMonitored, double toleranceMonitored) {
        this.beaconUuid = beaconUuid;
        this.distanceMonitored = distanceMonitored;
        this.toleranceMonitored = toleranceMonitored;
    }

    public BeaconMonitored(Beacon beacon, double distanceMonitored) {
        this(beacon, distanceMonitored, distanceMonitored * TOLERANCE_PERCENT / 100D);
    }

    public BeaconMonitored(UUID beaconUuid, double distanceMonitored) {
        this(beaconUuid, distanceMonitored, distanceMonitored * TOLERANCE_PERCENT / 100D);
    }

    public BeaconMonitored(String macAddress, Double distanceMonitored) {
        this(macAddress, distanceMonitored, distanceMonitored * TOLERANCE_PERCENT / 100D);
    }

    public double getDistanceMonitored() {
        return distanceMonitored;
    }

    public UUID getBeaconUuid() {
        return beaconUuid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Same value as getMacAddress; the resolver stores auto-created targets under it.
     */
    public String getIdent() {
        return macAddress;
    }

    protected Double getDistance() {
        return distance;
    }

    protected void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getToleranceMonitored() {
        return toleranceMonitored;
    }

    protected void setToleranceMonitored(Double toleranceMonitored) {
        this.toleranceMonitored = toleranceMonitored;
    }

    public Date getLastEvent() {
        return lastEvent;
    }

    protected void setLastEvent(Date lastEvent) {
        this.lastEvent = lastEvent;
    }

    /**
     * With distance 5 and tolerance 0.5, this gives 4.5 and getMaxDistMonitored gives 5.5; a
     * reading must reach the lower bound to enter and pass the upper bound to leave.
     */
    public double getMinDistMonitored() {
        return distanceMonitored - toleranceMonitored;
    }

    public double getMaxDistMonitored() {
        return distanceMonitored + toleranceMonitored;
    }

}
