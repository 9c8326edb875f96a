/*
 * Opening hours as Gson reads them: the JSON array "regular" fills timeList with Regular day and
 * time entries, and deviation holds a single Deviation object.
 */
package com.renrolin.tista.data.entities.openingHours;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OpeningHours
{

	@SerializedName("regular")
	private List<Regular> timeList;
	private Deviation deviation;

	public OpeningHours()
	{

	}

	/**
	 * 
	 * @return The timeList
	 */
	public List<Regular> getTimeList()
	{
		return timeList;
	}

	/**
	 * 
	 * @return The deviation
	 */
	public Deviation getDeviation()
	{
		return deviation;
	}

}
