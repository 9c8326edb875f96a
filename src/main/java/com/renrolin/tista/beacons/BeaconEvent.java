/*
 * One observation of a beacon: its UUID, MAC, major, minor and distance, with the creation time
 * stamped at construction. It can be built from a scanned beacon, from a configured BeaconEntity,
 * or from just a MAC or a UUID with a distance.
 */
package com.renrolin.tista.beacons;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.UUID;

public class BeaconEvent {

  private UUID beaconUuid;
  private double distance;
  private String macAddress;
  private Integer major;
  private Integer minor;

  private DecimalFormat distanceFormat = new DecimalFormat("#0.000");
  private Date created = new Date();

  private static final boolean USE_MAC_AS_ID = false;

  public BeaconEvent(Beacon beacon, double distance) {
    this.beaconUuid = beacon.getProximityUUID();
    this.macAddress = beacon.getMacAddress().toStandardString();
    this.major = beacon.getMajor();
    this.minor = beacon.getMinor();
    this.distance = distance;
  }

  public BeaconEvent(BeaconEntity beacon) {
    // UUID.fromString throws when the entity's uuid is null or malformed.
    this.beaconUuid = UUID.fromString(beacon.getUuid());
    this.macAddress = beacon.getMac();
    this.major = beacon.getMajor();
    this.minor = beacon.getMinor();

    this.distance = beacon.getDistance();
  }

  public BeaconEvent(String mac, double distance) {
    this.macAddress = mac;
    this.distance = distance;
  }

  public BeaconEvent(UUID beaconUuid, double distance) {
    this.beaconUuid = beaconUuid;
    this.distance = distance;
  }

  public UUID getBeaconUuid() {
    return beaconUuid;
  }

  public double getDistance() {
    return distance;
  }

  /**
   * Formats with three decimals and at least one integer digit, e.g. 1.23456 gives "1.235" and 0.5
   * gives "0.500".
   */
  public String getDistanceAsString() {
    return distanceFormat.format(distance);
  }

  public String getMacAddress() {
    return macAddress;
  }

  /**
   * Joins UUID, major and minor with colons, e.g. "<uuid>:1:2", or "<uuid>:null:null" when major
   * and minor are unset. An event built from a MAC alone has no UUID, so this call throws for it.
   */
  public String getIdent() {
    return beaconUuid.toString() + ":" + major + ":" + minor;
  }

  public Date getCreated() {
    return created;
  }

  public Integer getMajor() {
    return major;
  }

  public void setMajor(Integer major) {
    this.major = major;
  }

  public Integer getMinor() {
    return minor;
  }

  public void setMinor(Integer minor) {
    this.minor = minor;
  }

  @Override public String toString() {
    String mma = "";
    if (major != null) {
      mma = " mm=" + major + ":" + minor;
    }
    return "BeaconEvent(mac=" + macAddress + " uuid=" + beaconUuid + mma + " distance=" +
        getDistanceAsString() + ")";
  }
}
