/*
 * Holds one broker server as the GUI sees it: name, host, login, a status byte and job counters.
 * extractInfo fills the fields from a line of blank-separated name/value pairs by way of the
 * setters. copyFrom takes another server's ID, names, login, status, type and cost, and leaves
 * this server's job counters and numJobs as they were.
 */
package org.garritra.broker.gui;

import org.garritra.broker.gui.utils.Utils;

public class Server {
    //-- Public constants
    public static final byte SERVER_READY = 0;
    public static final byte SERVER_DOWN  = 1;
    public static final byte SERVER_BUSY  = 2;
    /**
     * Indexed by the status byte: SERVER_READY 0 gives "Ready", SERVER_DOWN 1 gives "Down" and
     * SERVER_BUSY 2 gives "Busy".
     */
    public static final String[] StatusStrings = {"Ready", "Down", "Busy"};

    public String       costPerCPU;
    public int []       jobCounter;

    //-- Total number of jobs on this server
    public int numJobs;

    public int serverID;

    public String       serverName;
    public String       hostName;
    public String       userName;
    public String       password;
    public byte	        serverStatus;
    public String	serverType;


    public Server()
    {
        costPerCPU    = "none";
        jobCounter    = new int[4];
        serverID      = 0;
        serverName    = "";
        hostName      = "";
        userName      = "";
        password      = "";
        serverStatus  = SERVER_READY;
        serverType    = null;
        numJobs       = 0;
    }

    public void setServerName(String name)
    {
        this.serverName = name;
    }

    public void setHostName(String host)
    {
        this.hostName = host;
    }

    public void setStatus(String status)
    {
        // The match ignores case: "busy" gives SERVER_BUSY, "down" or "dead" gives SERVER_DOWN,
        // and any other text, an empty one included, gives SERVER_READY.
        if (status.equalsIgnoreCase("busy"))
            serverStatus = SERVER_BUSY;
        else if (status.equalsIgnoreCase("down") || status.equalsIgnoreCase("dead"))
            serverStatus = SERVER_DOWN;
        else
            serverStatus = SERVER_READY;
    }

    public void setUserName(String user)
    {
        this.userName = user;
    }

    public void setPassword(String pass)
    {
        this.password = pass;
    }

    public void clearCounters()
    {
        numJobs = 0;
        // Zeroes every job counter as well as the total.
        for (int i = 0; i < jobCounter.length; i++)
            jobCounter[i] = 0;
    }

    public synchronized void extractInfo(String input)
    {
        int pos;
        String paramVal, paramName;

        pos = 0;
        if (input == null)
            return;

        final int length = input.length();

        while (pos < length) {
            // getToken returns the token together with the blanks before it, so pos moves on by
            // the raw length before trimming; "node n1 status busy" is read as the pairs node/n1
            // and status/busy.
            paramName = Utils.getToken(input, pos);
            // Stops once only blanks remain, so a trailing name with no value after it is ignored.
            if (paramName == null)
                return;
            pos += paramName.length();
            paramName = paramName.trim();

            paramVal = Utils.getToken(input, pos);
            if (paramVal == null)
                return;
            pos += paramVal.length();
            paramVal = paramVal.trim();

            // A name other than these five is skipped, but its value has already been consumed, so
            // the pairs that follow stay aligned.
            if (paramName.equals("node")) {
                setServerName(paramVal);
            } else if (paramName.equals("host")) {
                setHostName(paramVal);
            } else if (paramName.equals("user")) {
                setUserName(paramVal);
            } else if (paramName.equals("password")) {
                setPassword(paramVal);
            } else if (paramName.equals("status")) {
                setStatus(paramVal);
            }
        }
    }

    public void copyFrom(Server another)
    {
        this.serverID     = another.serverID;
        this.serverName   = another.serverName;
        this.hostName     = another.hostName;
        this.userName     = another.userName;
        this.password     = another.password;
        this.serverStatus = another.serverStatus;
        this.serverType   = another.serverType;
        this.costPerCPU   = another.costPerCPU;
    }
}
