package org.garritra.broker.gui.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Connects straight to the host, with no proxy.
 */
public class DirectSocketProducer implements SocketProducer
{
    public static SocketProducer defaultSocketProducer = new DirectSocketProducer();

    public Socket createSocket( String host, int port) throws IOException
    {
        return new Socket( host, port);
    }
}
// of class
