/*
 * Coupon with the extra fields a detail view needs, such as contact data, location, hit limits,
 * status and use date. Gson fills these fields, and each SerializedName maps a snake_case JSON key
 * to its camelCase field. getUseDate turns the stored use-date string into a Date when asked.
 */
package com.renrolin.tista.data.entities;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DetailedCoupon extends Coupon
{
	/**
	 * Status strings compared against the status field; in this document only STATUS_VALID is
	 * checked, by CouponDetailsDataModel.isCouponEnabled.
	 */
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_VALID = "valid";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_DISABLED = "disabled";

	/**
	 * The Z in the pattern parses a numeric offset such as +0100 after the seconds, so a timestamp
	 * without that offset fails to parse.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	@SerializedName("details_image")
	private String detailsImage;

	private String address;
	private String phone;
	@SerializedName("web_url")
	private String webUrl;
	private String latitude;
	private String longitude;
	@SerializedName("max_count")
	private int maxCount;
	@SerializedName("hit_count")
	private int hitCount;
	private String status;
	@SerializedName("more_info_link")
	private String moreInfoUrlLink;

	@SerializedName("use_date")
	private String useDate;

	public String getDetailsImage()
	{
		return detailsImage;
	}

	public String getAddress()
	{
		return address;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getWebUrl()
	{
		return webUrl;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public int getMaxCount()
	{
		return maxCount;
	}

	public int getHitCount()
	{
		return hitCount;
	}

	public String getStatus()
	{
		return status;
	}

	public String getMoreInfoUrlLink()
	{
		return moreInfoUrlLink;
	}

	/**
	 * Returns null when useDate is null, blank or unparseable; a parse failure prints its stack
	 * trace rather than throwing.
	 */
	public Date getUseDate()
	{
		try
		{
			return useDate == null || useDate.trim().length() == 0 ? null : DATE_FORMAT
					.parse(useDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
