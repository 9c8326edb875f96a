/*
 * Deviation from regular opening hours: Gson fills the deviation text and the deviation_shops
 * string.
 */
package com.renrolin.tista.data.entities.openingHours;

import com.google.gson.annotations.SerializedName;

public class Deviation
{

	private String deviation;

	@SerializedName("deviation_shops")
	private String deviationShops;

	public Deviation()
	{
	}

	/**
	 * 
	 * @return The deviation
	 */
	public String getDeviation()
	{
		return deviation;
	}

	/**
	 * 
	 * @return The deviationShops
	 */
	public String getDeviationShops()
	{
		return deviationShops;
	}

}
