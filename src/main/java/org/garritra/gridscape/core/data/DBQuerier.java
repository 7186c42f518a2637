/*
 * Reads and writes grid resources, their locations, info text and countries, plus the application
 * configuration, through JDBC prepared statements on one connection obtained from a DBConnection.
 * Every constructor calls connect, so the connection is open as soon as the object exists;
 * disconnect releases it through the same DBConnection. Reads build each Resource from the
 * resource table, then look up its location, country and info rows with one query each. Writes
 * spread a resource over the resource, location and info tables, keyed by its id. Apart from the
 * constructors, connect and disconnect, each method catches any exception, prints it, and returns
 * an empty or partial result: an empty map or vector, null, -1 or a default AppConfig.
 */
package org.garritra.gridscape.core.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.garritra.gridscape.core.AppConfig;
import org.garritra.gridscape.core.Country;
import org.garritra.gridscape.core.Location;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;

public class DBQuerier
{
	private DBConnection dbc = null;
	/**
	 * Set by connect; every query method prepares its statements on it, so none may run before a
	 * constructor has finished.
	 */
	private Connection conn = null;

	public DBQuerier() throws Exception
	{
		this.dbc = new DBConnection();
		connect();
	}

	public DBQuerier(DBConnection dbc) throws Exception
	{
		this.dbc = dbc;
		connect();
	}

	/**
	 * Copies the four settings into a fresh DBConnection before connecting, so a bad driver or
	 * connection string surfaces as this constructor's exception.
	 */
	public DBQuerier(String driver,String connectionString,String username,String password) throws Exception
	{
		dbc = new DBConnection();
		dbc.setDriver(driver);
		dbc.setConnectionString(connectionString);
		dbc.setUsername(username);
		dbc.setPassword(password);
		connect();
	}

	public void connect() throws Exception
	{
		this.conn = dbc.getConnection();
	}

	public void disconnect() throws Exception
	{
		dbc.closeConnection();
	}

	/**
	 * With no search term, every row of the resource table is returned.
	 */
	public LinkedHashMap getResources()
	{
		return getResources(null);
	}

	/**
	 * With a query, resource is joined with info on resource_id, so a resource without an info row
	 * never matches a search. For each row it calls getLocation and getResourceInfo, which is two
	 * or three more queries per resource because getLocation also looks up the country. The
	 * LinkedHashMap keeps the order in which the database returned the rows.
	 */
	public LinkedHashMap getResources(String query)
	{
		LinkedHashMap resources = new LinkedHashMap();
		Resource r=null;
		PreparedStatement ps = null;
		try
		{
			String search = "";
			if(query!=null)
			{
				search = new StringBuffer().append("SELECT id,hostname,description,type,online FROM resource,info ")
																	 .append(" WHERE ((resource.hostname LIKE ? ")
																	 .append(" OR resource.description LIKE ? ")
																	 .append(" OR resource.type LIKE ? ")
																	 .append(" OR info.info LIKE ?) ")
																	 .append(" AND resource.id=info.resource_id)").toString();
			}
			else
			{
				search = "SELECT id,hostname,description,type,online FROM resource";
			}

			ps = conn.prepareStatement(search);
			if(query!=null)
			{
				// the same substring pattern is matched against all four columns
				String pattern = "%"+query+"%";
				// Parameters 1 to 4 are the four LIKE placeholders in order. The query "node", for
				// example, becomes "%node%" and matches any of the columns containing that text.
				for(int i=1;i<=4;i++)
				{
					ps.setString(i,pattern);
				}
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				r = new Resource();
				r.setID(rs.getInt("id"));
				r.setHostname(rs.getString("hostname"));
				r.setDescription(rs.getString("description"));
				r.setType(rs.getString("type"));
				r.setOnline(rs.getBoolean("online"));
				r.setLocation(getLocation(r.getID()));
				r.setInfo(getResourceInfo(r.getID()));
				// The key is the id as text, so id 7 is stored under "7". A later row with the
				// same id, as when several info rows match, replaces the earlier one, leaving one
				// entry per id.
				resources.put(Integer.toString(r.getID()),r);
			}

			rs.close();
		}
		catch (Exception e)
		{
			// Resources read before the failure stay in the returned map.
			e.printStackTrace();
		}
		finally
		{
			// closing the statement also closes its result set
			try { if(ps!=null) ps.close(); } catch (Exception e) {}
		}

		return resources;
	}

	/**
	 * Only the first info row for the id is read. The result is null when there is no row or the
	 * query fails.
	 */
	public ResourceInfo getResourceInfo(int id)
	{
		ResourceInfo info = null;
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT info FROM info WHERE resource_id=?");
			ps.setInt(1,id);

			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				info = new ResourceInfo();
				info.setInfo(rs.getString("info"));
			}

			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * Latitude and longitude are kept as text, and the country comes from a further getCountry
	 * query. The result is null when the resource has no location row.
	 */
	public Location getLocation(int id)
	{
		Location l = null;
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT latitude,longitude,country_id FROM location WHERE resource_id=?");
			ps.setInt(1,id);

			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				l = new Location();
				l.setLatitude(rs.getString("latitude"));
				l.setLongitude(rs.getString("longitude"));
				l.setCountry(getCountry(rs.getInt("country_id")));
			}

			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return l;
	}

	/**
	 * Returns null when no country has this id.
	 */
	public Country getCountry(int id)
	{
		Country c = null;
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT id,name,code FROM country WHERE id=?");
			ps.setInt(1,id);

			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				c = new Country();
				c.setID(rs.getInt("id"));
				c.setName(rs.getString("name"));
				c.setCode(rs.getString("code"));
			}

			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Writes the resource fields and the location as two separate statements. The online flag and
	 * the info text are left to setOnline and updateResourceInfo. r must carry a location with a
	 * country, because their values are read for the second update. An exception there leaves the
	 * first update in place.
	 */
	public void updateResource(int id,Resource r)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement("UPDATE resource SET hostname=?,description=?,type=? WHERE id=?");
			ps.setString(1,r.getHostname());
			ps.setString(2,r.getDescription());
			ps.setString(3,r.getType());
			ps.setInt(4,id);
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("UPDATE location SET latitude=?,longitude=?,country_id=? WHERE resource_id=?");
			ps.setString(1,r.getLocation().getLatitude());
			ps.setString(2,r.getLocation().getLongitude());
			ps.setInt(3,r.getLocation().getCountry().getID());
			ps.setInt(4,id);
			ps.execute();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Changes only an existing info row; createResource inserts that row for each new resource.
	 */
	public void updateResourceInfo(int id,ResourceInfo info)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement("UPDATE info SET info=? WHERE resource_id=?");
			ps.setString(1,info.getInfo());
			ps.setInt(2,id);
			ps.execute();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setOnline(int id,boolean isOnline)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement("UPDATE resource SET online=? WHERE id=?");
			ps.setBoolean(1,isOnline);
			ps.setInt(2,id);
			ps.execute();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the resource, reads its generated key, then adds a location row and an info row
	 * holding only the resource id. The online flag is not written, and r's own ID is not updated.
	 * On any exception, deleteResource is called with the id known at that point to remove the
	 * rows already written, and -1 is returned.
	 */
	public int createResource(Resource r)
	{
		int id = -1;
		try
		{
			PreparedStatement ps = conn.prepareStatement("INSERT INTO resource(hostname,description,type) VALUES(?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS);
			ps.setString(1,r.getHostname());
			ps.setString(2,r.getDescription());
			ps.setString(3,r.getType());
			ps.execute();

			ResultSet resultset = ps.getGeneratedKeys();
			if(resultset.next())
			{
				id = resultset.getInt(1);
			}
			else
			{
				resultset.close();
				ps.close();
				// Without a key, the location and info inserts would have no id to reference, so
				// it stops here.
				return -1;
			}

			resultset.close();
			ps.close();

			// The location and its country must be set, because their values fill the location
			// row.
			Location l = r.getLocation();
			ps = conn.prepareStatement("INSERT INTO location(resource_id,latitude,longitude,country_id) VALUES(?,?,?,?)");
			ps.setInt(1,id);
			ps.setString(2,l.getLatitude());
			ps.setString(3,l.getLongitude());
			ps.setInt(4,l.getCountry().getID());
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("INSERT INTO info(resource_id) VALUES(?)");
			ps.setInt(1,id);
			ps.execute();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// the resource is not complete without its location and info rows
			deleteResource(id);
			id = -1;
		}
		return id;
	}

	/**
	 * Deletes the resource row first, then its info and location rows. An id with no rows leaves
	 * each table unchanged.
	 */
	public void deleteResource(int id)
	{
		try
		{
			PreparedStatement ps = conn.prepareStatement("DELETE FROM resource WHERE id=?");
			ps.setInt(1,id);
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("DELETE FROM info WHERE resource_id=?");
			ps.setInt(1,id);
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("DELETE FROM location WHERE resource_id=?");
			ps.setInt(1,id);
			ps.execute();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns every country in the order the database yields them, or an empty vector when the
	 * query fails.
	 */
	public Vector getCountries()
	{
		Vector countries = new Vector();
		Country c = null;
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT id,name,code FROM country");
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				c = new Country();
				c.setID(rs.getInt("id"));
				c.setName(rs.getString("name"));
				c.setCode(rs.getString("code"));
				countries.add(c);
			}

			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return countries;
	}

	/**
	 * Reads the single configuration row with id 1. When that row is absent or the query fails,
	 * the caller gets a freshly constructed AppConfig holding its default values.
	 */
	public AppConfig getAppConfig()
	{
		AppConfig config = new AppConfig();
		try
		{
			PreparedStatement ps = conn.prepareStatement("SELECT mapKey,dimH,dimW,lat,lng,mapType,allowZoom,showToolbar,showList,zoomLevel,baseURL FROM appconfig WHERE id=1");
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				config = new AppConfig();
				config.setMapKey(rs.getString("mapKey"));
				config.setDimH(rs.getString("dimH"));
				config.setDimW(rs.getString("dimW"));
				config.setLat(rs.getString("lat"));
				config.setLng(rs.getString("lng"));
				config.setMapType(rs.getString("mapType"));
				config.setAllowZoom(rs.getBoolean("allowZoom"));
				config.setShowToolbar(rs.getBoolean("showToolbar"));
				config.setShowList(rs.getBoolean("showList"));
				config.setZoomLevel(rs.getInt("zoomLevel"));
				config.setBaseURL(rs.getString("baseURL"));
			}

			rs.close();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return config;
	}

	public void updateAppConfig(AppConfig config)
	{
		try
		{
			// The parameter order follows this SET list, not the column order used by
			// getAppConfig; baseURL, for example, is parameter 2 here.
			PreparedStatement ps = conn.prepareStatement("UPDATE appconfig SET mapKey=?,baseURL=?,dimH=?,dimW=?,lat=?,lng=?," +
																				    "zoomLevel=?,mapType=?,allowZoom=?,showToolbar=?,showList=?");
			ps.setString(1,config.getMapKey());
			ps.setString(2,config.getBaseURL());
			ps.setString(3,config.getDimH());
			ps.setString(4,config.getDimW());
			ps.setString(5,config.getLat());
			ps.setString(6,config.getLng());
			ps.setInt(7,config.getZoomLevel());
			ps.setString(8,config.getMapType());
			ps.setBoolean(9,config.isAllowZoom());
			ps.setBoolean(10,config.isShowToolbar());
			ps.setBoolean(11,config.isShowList());
			ps.execute();
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
