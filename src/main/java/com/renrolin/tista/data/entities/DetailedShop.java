/*
 * Gson data holder for a shop's address, phone, image link and nested business block. The
 * SerializedName annotations map the JSON keys image_url, Business and web_url onto the camel-case
 * fields.
 */
package com.renrolin.tista.data.entities;

import com.google.gson.annotations.SerializedName;

public class DetailedShop extends Shop
{
	private String address;
	private String phone;
	@SerializedName("image_url")
	private String imageUrl;
	@SerializedName("Business")
	private Business business;

	public String getAddress()
	{
		return address;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public Business getBusiness()
	{
		return business;
	}

	public static class Business
	{
		private String description;
		@SerializedName("web_url")
		private String webUrl;

		public String getDescription()
		{
			return description;
		}

		public String getWebUrl()
		{
			return webUrl;
		}
	}
}
