package com.renrolin.tista.data.entities;

/**
 * Field names match the JSON keys, so company_name and list_image keep their underscores; renaming
 * them breaks parsing unless a SerializedName is added.
 */
public class Coupon extends TitledEntity
{
	public static enum Type
	{
		HISTORY, CATEGORIES, ACTIVE, GAP
	}

	private String company_name;
	private String description;
	private Type type;
	private Image image;
	private String list_image;
	private boolean limited;

	public String getCompanyName()
	{
		return company_name;
	}

	public String getDescription()
	{
		return description;
	}

	public String getListImage()
	{
		return list_image;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	/**
	 * Defines is limit count of hits for current coupon.
	 * 
	 * @return true if this coupon has limited count of hits, otherwise false.
	 */
	public boolean isLimited()
	{
		return limited;
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image;
	}
}
