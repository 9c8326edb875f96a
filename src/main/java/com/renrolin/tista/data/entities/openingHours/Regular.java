package com.renrolin.tista.data.entities.openingHours;

/**
 * One day entry; day and time are kept as raw strings and not parsed.
 */
public class Regular
{

	private String day;

	private String time;

	public Regular()
	{
	}

	/**
	 * 
	 * @return The day
	 */
	public String getDay()
	{
		return day;
	}

	/**
	 * 
	 * @return The time
	 */
	public String getTime()
	{
		return time;
	}

	 
}
