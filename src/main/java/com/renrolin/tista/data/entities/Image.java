/*
 * Gson data holder for one image, exposing only its link.
 */
package com.renrolin.tista.data.entities;

public class Image
{
	private String link;

	public String getLink()
	{
		return link;
	}
}
