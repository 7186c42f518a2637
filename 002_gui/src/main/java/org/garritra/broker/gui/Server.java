package org.garritra.broker.gui;

import org.garritra.broker.gui.utils.Utils;

public class Server
{
    /**
     * These codes index StatusStrings.
     */
    public static final byte SERVER_READY = 0;
    public static final byte SERVER_DOWN = 1;
    public static final byte SERVER_BUSY = 2;
    public static final String[] StatusStrings = {"Ready", "Down", "Busy" };

    public String costPerCPU = "none";

    // number of jobs in each state
    public int[] jobCounter = new int[4];

    public int numJobs = 0;

    public int serverID;
    public String serverName = "";
    public String hostName = "";
    public String userName = "";
    public String password = "";

    public byte serverStatus = SERVER_READY;

    public String serverType = null;

    public void setServerName(String name)
    {
        serverName = name;
    }

    public void setHostName(String host)
    {
        hostName = host;
    }

    /**
     * Matching ignores case, and any other word, including an empty one, means ready.
     */
    public void setStatus( String status)
    {
        if ( status.equalsIgnoreCase("busy"))
            serverStatus = SERVER_BUSY;
        else if ( status.equalsIgnoreCase("down"))
            serverStatus = SERVER_DOWN;
        else
            serverStatus = SERVER_READY;
    }

    public void setUserName(String user)
    {
        userName = user;
    }

    public void setPassword(String pass)
    {
        password = pass;
    }

    public void clearCounters()
    {
        numJobs = 0;

        for(int i=0; i<jobCounter.length; i++) jobCounter[i] = 0;
    }

    /**
     * Reads name/value pairs until pos reaches the end of the input, so every call must return a
     * token while text remains. Unknown names are ignored.
     */
    public synchronized void extractInfo( String input)
    {
        int pos = 0;
        int length = input.length();

        while ( pos < length )
        {
            String paramName = Utils.getToken(input, pos);
            pos += paramName.length();
            paramName = paramName.trim();

            String paramVal = Utils.getToken(input, pos);
            pos += paramVal.length();
            paramVal = paramVal.trim();

            if ( paramName.equals("node") )
                setServerName( paramVal);

            else if ( paramName.equals("host") )
                setHostName(paramVal);

            else if ( paramName.equals("user") )
                setUserName( paramVal);

            else if (paramName.equals("password") )
                setPassword( paramVal);

            else if (paramName.equals("status") )
                setStatus( paramVal);
        }
    }

    /**
     * jobCounter and numJobs are not copied.
     */
    public void copyFrom( Server another)
    {
        serverID = another.serverID;
        serverName = another.serverName;
        hostName = another.hostName;
        userName = another.userName;
        password = another.password;
        serverStatus = another.serverStatus;
        serverType = another.serverType;
        costPerCPU = another.costPerCPU;
    }
}
// of class
