/*
 * Shops sort alphabetically by title, ignoring letter case.
 */
package com.renrolin.tista.data.entities;

public class Shop extends TitledEntity implements Comparable<Shop>
{
	@Override
	public int compareTo(Shop another)
	{
		return this.title.compareToIgnoreCase(another.title);
	}
}
