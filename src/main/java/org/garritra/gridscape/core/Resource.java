/*
 * Holds one grid resource's record (id, host name, description, type, online flag, location and
 * info) as a plain bean filled through setters, and renders part of it as a small XML document.
 * The ID starts at -1 and the strings start empty until they are set. toXML needs a location whose
 * country is set, because the flag image path is built from the country code.
 */
package org.garritra.gridscape.core;

import org.apache.log4j.helpers.Transform;
import org.garritra.gridscape.core.display.Displayable;

public class Resource implements Displayable
{
	/**
	 * Stays -1 until setID is called; DBQuerier.createResource also reports failure as -1.
	 */
	private int ID = -1;
	private String hostname = "";
	private String description = "";
	private String type = "";
	private boolean online = false;
	private Location location = null;
	private ResourceInfo info = null;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int id)
	{
		this.ID = id;
	}

	public Location getLocation()
	{
		return location;
	}

	public void setLocation(Location location)
	{
		this.location = location;
	}

	public ResourceInfo getInfo()
	{
		return info;
	}

	public void setInfo(ResourceInfo info)
	{
		this.info = info;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isOnline()
	{
		return online;
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}

	/**
	 * Builds the document by string concatenation. Country code "de", for example, gives the image
	 * path /gridscape/flags/de.png. Host name and description pass through log4j's tag escaping,
	 * and type is copied as it is.
	 */
	public String toXML()
	{
		String flagURL = "";
		flagURL += "/gridscape/flags/"+getLocation().getCountry().getCode();

		String xml = "";
		xml += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		xml += "<resource>";
		xml += "<image><image-flag src=\""+flagURL+".png\" width=\"47\" height=\"28\"/></image>";
		xml += "<hostname><value>"+Transform.escapeTags(getHostname())+"</value></hostname>";
		xml += "<description><value>"+Transform.escapeTags(getDescription())+"</value></description>";
		xml += "<type><value>"+getType()+"</value></type>";
		xml += "</resource>";
		return xml;
	}
}
