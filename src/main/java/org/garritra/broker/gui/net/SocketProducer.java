package org.garritra.broker.gui.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the socket the GUI talks to the broker through.
 */
public interface SocketProducer
{
    public Socket createSocket( String host, int port) throws IOException;
}
// of interface SocketProducer
