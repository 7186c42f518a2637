/*
 * Collects port numbers in an int array made with room for 10 on the first add and grown by 10
 * whenever full; nPorts counts the filled slots.
 */
package org.garritra.broker.gui;

// Port management...

public class PortList
{
    int nPorts;
    int[] ports = null;

    public PortList()
    {
    }

    public synchronized void addPort( int port)
    {
        if ( ports == null )
            ports = new int[10];

        if ( nPorts >= ports.length )
        {
            int[] oldPorts = ports;
            ports = new int[nPorts + 10];
            System.arraycopy( oldPorts, 0, ports, 0, nPorts);
        }

        ports[nPorts++] = port;
    }
}
// of class
