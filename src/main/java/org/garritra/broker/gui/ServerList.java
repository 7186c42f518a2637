/*
 * Tracks servers by name in a hashtable and in an array whose slot index is the server's id. The
 * first add creates an "Unassigned Jobs" entry in slot 0, so real servers start at id 1. addServer
 * stores a new Server filled from the one passed in, or updates the stored one in place. It also
 * records which id has the longest server name and the longest host name.
 */
package org.garritra.broker.gui;

import java.util.Hashtable;

// Server management...

public class ServerList
{
    public int nBusyServers = 0;
    public int nDownServers = 0;
    public int nReadyServers = 0;

    public int maxNameIndex = 0;
    public int maxNameLength = 0;
    public int maxHostLength = 0;
    public int maxHostIndex = 0;

    public int totalNumJobs;
    public int maxJobsInServer = -1;

    public Hashtable serverTable = new Hashtable();

    public int nServers = 0;
    public Server[] servers = null;

    protected Object serverTableMutex = new Integer(0);

    public ServerList()
    {
    }

    public synchronized void addServer( Server server)
    {
        Server currServer = (Server) serverTable.get( server.serverName);

        // If the server is not found
        if ( currServer == null)
        {
            // This placeholder is made only while servers is null, which is before the first add.
            if ( servers == null)
            {
                servers = new Server[1];
                servers[0] = new Server();
                servers[0].serverName = "Unassigned Jobs";
                servers[0].hostName = "none";
                servers[0].serverID  = 0;
                serverTable.put( servers[0].serverName, servers[0]);
                nServers = 1;
            }

            // The caller's object gets the next slot index as its id, and copyFrom below fills the
            // stored server.
            server.serverID = nServers;
            currServer = new Server();
            serverTable.put( server.serverName, currServer);

            // The array grows by 5 when full, for example from length 1 to 6 on the second new
            // server.
            if ( nServers >= servers.length )
            {
                Server[] oldServers = servers;
                servers = new Server[nServers + 5];
                System.arraycopy( oldServers, 0, servers, 0, nServers);
            }

            servers[nServers++] = currServer;
        }
        else
            server.serverID = currServer.serverID;

        currServer.copyFrom( server);

        // Only a strictly longer name replaces the maximum, so a tie keeps the earlier id.
        if ( currServer.serverName.length() > maxNameLength )
        {
            maxNameLength = currServer.serverName.length();
            maxNameIndex = currServer.serverID;
        }

        if ( currServer.hostName.length() > maxHostLength )
        {
            maxHostLength = currServer.hostName.length();
            maxHostIndex = currServer.serverID;
        }
    }

    /**
     * The array and the longest-name fields keep their values, and because servers stays non-null
     * the next addServer does not rebuild the placeholder, so the next new server gets id 0.
     */
    public void clear()
    {
        nServers = 0;
        serverTable.clear();
    }

    public synchronized Server findServer( String serverName)
    {
        return serverName == null ? null : (Server) serverTable.get( serverName);
    }

    public void removeServer( Server server)
    {
        serverTable.remove( server.serverName);
    }

    /**
     * With no director nothing is sent; any exception from sendCommand passes to the caller, and
     * the table entry keyed by serverID is removed only when the reply is "ok" in any letter case.
     */
    public void removeServer( Director director, String serverID) throws Exception
    {
        if ( director == null)
            return;

        String reply = director.sendCommand("removeserver " + serverID);

        if ( reply.equalsIgnoreCase("ok"))
            serverTable.remove( serverID);

        System.out.println("To be coded: ");
        System.out.println("Step 1: Send the removeserver command to" + "the server");
        System.out.println("Step 2: Wait for the server id and call addServer" + "Sever again with this info.");
    }
}
// of class
