package org.garritra.gridscape.core;

/**
 * The information gathered from a resource, as XML text (table info, column info).
 */
public class ResourceInfo
{
	private String info = "";

	public String getInfo()
	{
		return info;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}
}
