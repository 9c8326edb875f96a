package com.renrolin.tista.data.entities;

/**
 * Base of the server's entities that have an id and a title. Field names match the JSON keys.
 */
public class TitledEntity
{
	protected int id;
	protected String title;

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}
}
