package org.garritra.gridscape.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/** This class encasulates the database connection and returns a 
 * jdbc connection by reading the connection parameters from 
 * <b>GridscapeDB.properties</b> file.
 *
 */
public class  DBConnection{

	private String drivername = "";
	private String connString = "";
	private String uname = "";
	private String pwd = "";
	
	private Connection conn = null;
	
	public DBConnection(){
		
		loadConfig();
	}
	
	/** This constructor accepts jdbc parameter as arguments.
	 * 
	 * @param driver jdbc driver class name
	 * @param connectionString jdbc connection string
	 * @param username username to access the database
	 * @param password password to access the database
	 * @throws Exception
	 */
	public DBConnection(String driver,String connectionString,String username, String password) throws Exception{
		
		drivername= driver;
		connString= connectionString;
		uname= username;
		pwd= password;
    }

	/** Return the connection to the database
	 * 
	 * @return jdbc connection object
	 */
	public Connection getConnection() throws InstantiationException,
    IllegalAccessException, ClassNotFoundException, SQLException{
    
    	if(drivername != null){
			Class.forName(drivername).newInstance();
		}
		
		if (conn == null || conn.isClosed()) {
			conn = DriverManager.getConnection(connString, uname, pwd);
		}
	
   		return conn;
	}
	
	private void loadConfig(){
		
		Properties props = new Properties(); 
        
    	try(InputStream in = new FileInputStream(
    				new File("GridscapeDB.properties"))){
    		props.load(in);
    	}
    	catch(Exception fe){
    		
    		try{
				InputStream is = null;
				try {
					is = getClass().getResourceAsStream(
					"resources/GridscapeDB.properties");
				} catch (Exception e) {
				}
				
				if (is == null)
				is = getClass().getResourceAsStream(
						"/GridscapeDB.properties");
			
    			props.load(is);
    			is.close();
    		}
    		catch(Exception e){
    			// no properties file found
    		}
		}
	
	    drivername= props.getProperty("DRIVER");
		connString= props.getProperty("CONNECTION_STRING");	
		uname= props.getProperty("USER");
	
		pwd= props.getProperty("PWD");
	
	 
	
	}	
	
	/**
	 * If the connection is not closed then close() will be called.
	 * @throws Exception
	 */
	public void closeConnection() throws Exception{
		if(conn != null){
			if(!conn.isClosed()){
				conn.close();
			}
			conn= null;
		}
	}
	
	public String getConnectionString(){
      
      return connString;
    }

  	public void setConnectionString(String connectionString){
      this.connString = connectionString;
    }
      
  	public String getPassword(){
      
      return pwd;
    }

  	public void setPassword(String passwd){
      
      pwd = passwd;
    }

  	public String getUsername(){
      
      return uname;
    }

  	public void setUsername(String username){
      
      uname = username;
    }

  	public String getDriver(){
      
      return drivername;
    }
    
    public void setDriver(String driver) {
        drivername = driver;
    }
}
