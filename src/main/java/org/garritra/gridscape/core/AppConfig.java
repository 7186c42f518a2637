/*
 * Carries the map settings as a mutable bean with no logic. Each setter stores the value exactly
 * as given, and each getter returns it without checking, trimming or converting it. Callers fill
 * the bean field by field and read it back the same way.
 */
package org.garritra.gridscape.core;

/**
 * The map settings of the resource database (table appconfig, row id 1).
 */
public class AppConfig
{
	/**
	 * Each text field starts as the empty string, so a getter returns null only after its setter
	 * was given null.
	 */
	private String mapKey = "";
	private String baseURL = "";
	/**
	 * dimH, dimW, lat and lng are kept as text, so nothing here checks that they parse as numbers.
	 */
	private String dimH = "";
	private String dimW = "";
	private String lat = "";
	private String lng = "";
	/**
	 * Starts at 0 and takes any int, negative values included.
	 */
	private int zoomLevel = 0;
	private String mapType = "";
	private boolean allowZoom = false;
	private boolean showToolbar = false;
	private boolean showList = false;

	public String getMapKey()
	{
		return mapKey;
	}

	public void setMapKey(String mapKey)
	{
		this.mapKey = mapKey;
	}

	public String getBaseURL()
	{
		return baseURL;
	}

	public void setBaseURL(String baseURL)
	{
		this.baseURL = baseURL;
	}

	public String getDimH()
	{
		return dimH;
	}

	public void setDimH(String dimH)
	{
		this.dimH = dimH;
	}

	public String getDimW()
	{
		return dimW;
	}

	public void setDimW(String dimW)
	{
		this.dimW = dimW;
	}

	public String getLat()
	{
		return lat;
	}

	public void setLat(String lat)
	{
		this.lat = lat;
	}

	public String getLng()
	{
		return lng;
	}

	public void setLng(String lng)
	{
		this.lng = lng;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public String getMapType()
	{
		return mapType;
	}

	public void setMapType(String mapType)
	{
		this.mapType = mapType;
	}

	public boolean isAllowZoom()
	{
		return allowZoom;
	}

	public void setAllowZoom(boolean allowZoom)
	{
		this.allowZoom = allowZoom;
	}

	public boolean isShowToolbar()
	{
		return showToolbar;
	}

	public void setShowToolbar(boolean showToolbar)
	{
		this.showToolbar = showToolbar;
	}

	public boolean isShowList()
	{
		return showList;
	}

	public void setShowList(boolean showList)
	{
		this.showList = showList;
	}
}
