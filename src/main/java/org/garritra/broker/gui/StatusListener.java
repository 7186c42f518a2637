package org.garritra.broker.gui;

/**
 * Shows one line of status text; "" clears it.
 */
public interface StatusListener
{
    public void setStatus( String status);
}
// of interface StatusListener
