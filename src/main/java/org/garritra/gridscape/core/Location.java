/*
 * Holds where a resource stands as a mutable bean: latitude and longitude are text that starts
 * empty, and country starts null, so getCountry returns null until setCountry is called.
 */
package org.garritra.gridscape.core;

/**
 * Where a resource stands (table location).
 */
public class Location
{
	private String latitude = "";
	private String longitude = "";
	private Country country = null;

	public String getLatitude()
	{
		return latitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public Country getCountry()
	{
		return country;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}
}
