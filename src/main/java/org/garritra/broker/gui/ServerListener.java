package org.garritra.broker.gui;

/**
 * Told when a server list has been refreshed, with that list.
 */
public interface ServerListener
{
    public void serverListRefreshed( ServerList serverList);
}
// of interface ServerListener
