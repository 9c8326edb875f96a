/*
 * User preferences and device configuration read and written with Gson. Fields with SerializedName
 * use capitalized JSON keys, while beacons, beaconConfig and cardViewEnabled use their field
 * names. The class has an implicit no-arg constructor, so Gson runs the field initializers, and
 * keys absent from the JSON keep the defaults: range id -1, five coupons, and the smart-beacon
 * monitor distance.
 */
package com.renrolin.tista.data.entities;

import com.google.gson.annotations.SerializedName;
import com.renrolin.tista.beacons.BeaconConfig;
import com.renrolin.tista.beacons.BeaconEntity;
import com.renrolin.tista.beacons.smart.SmartBeaconAction;

import java.util.ArrayList;
import java.util.List;

public class Settings
{
	/**
	 * Values meant for genderId; because that field is never initialized, it starts at 0, which is
	 * GENDER_MALE rather than GENDER_DEFAULT.
	 */
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	public static final int GENDER_DEFAULT = 2;

	/**
	 * Value that mode may hold; getMode returns the raw string for callers to compare against it.
	 */
	public static final String MODE_PRODUCTION = "prod";

	public static final int DEFAULT_MAX_COUPONS = 5;
	private static final double DEFAULT_BEACON_DISTANCE = SmartBeaconAction.MONITOR_DISTANCE;

	@SerializedName("CategoryIds")
	private List<Integer> categoryIds = new ArrayList<Integer>();

	@SerializedName("RangeId")
	private int rangeId = -1;

	@SerializedName("GenderId")
	private int genderId;

	@SerializedName("Birthday")
	private String dateOfBirth;

	@SerializedName("MaxCouponCount")
	private int maxCoupons = DEFAULT_MAX_COUPONS;

	@SerializedName("Mode")
	private String mode;

	private List<BeaconEntity> beacons;

	private BeaconConfig beaconConfig;

	@SerializedName("BeaconDistance")
	private double beaconDistance = DEFAULT_BEACON_DISTANCE;

	@SerializedName("Logging")
	private boolean loggingEnabled;

	@SerializedName("DeviceId")
	private int deviceId;

	private boolean cardViewEnabled;

	/**
	 * Returns the stored list itself, so a caller that edits it changes these settings.
	 */
	public List<Integer> getCategoryIds()
	{
		return categoryIds;
	}

	public void setCategoryIds(List<Integer> categoryIds)
	{
		this.categoryIds = categoryIds;
	}

	public int getRangeId()
	{
		return rangeId;
	}

	public void setRangeId(int rangeId)
	{
		this.rangeId = rangeId;
	}

	public int getGenderId()
	{
		return genderId;
	}

	public void setGenderId(int genderId)
	{
		this.genderId = genderId;
	}

	public String getDateOfBirth()
	{
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth)
	{
		this.dateOfBirth = dateOfBirth;
	}

	public int getMaxCoupons()
	{
		return maxCoupons;
	}

	public void setMaxCoupons(int maxCoupons)
	{
		this.maxCoupons = maxCoupons;
	}

	public String getMode()
	{
		return mode;
	}

	public List<BeaconEntity> getBeaconList()
	{
		return beacons;
	}

	public void setBeaconList(List<BeaconEntity> beacons)
	{
		this.beacons = beacons;
	}

	/**
	 * When no config is stored, each call returns a new default BeaconConfig; changes to that
	 * object are lost unless it is passed to setBeaconConfig.
	 */
	public BeaconConfig getBeaconConfig()
	{
		return beaconConfig == null ? new BeaconConfig() : beaconConfig;
	}

	public void setBeaconConfig(BeaconConfig config)
	{
		beaconConfig = config;
	}

	public double getBeaconDistance()
	{
		return beaconDistance;
	}

	public void setBeaconDistance(double beaconDistance)
	{
		this.beaconDistance = beaconDistance;
	}

	public void setLoggingEnabled(boolean enabled)
	{
		loggingEnabled = enabled;
	}

	public boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(int deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setCardViewEnabled(boolean enabled)
	{
		cardViewEnabled = enabled;
	}
}
