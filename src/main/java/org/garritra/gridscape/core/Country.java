package org.garritra.gridscape.core;

/**
 * A country (table country); its code names the flag image.
 */
public class Country
{
	private int ID = -1;
	private String name = "";
	private String code = "";

	public int getID()
	{
		return ID;
	}

	public void setID(int id)
	{
		this.ID = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
