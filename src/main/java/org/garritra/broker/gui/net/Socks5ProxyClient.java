package org.garritra.broker.gui.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Connects through a SOCKS5 proxy, using the JDK's SOCKS client; the proxy resolves the host.
 */
public class Socks5ProxyClient implements SocketProducer
{
    protected String proxyHost;
    protected int proxyPort;

    public Socks5ProxyClient( String proxyHost, int proxyPort)
    {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public Socket createSocket( String host, int port) throws IOException
    {
        Socket s = new Socket( new Proxy( Proxy.Type.SOCKS, new InetSocketAddress( proxyHost, proxyPort)));
        s.connect( InetSocketAddress.createUnresolved( host, port));
        return s;
    }
}
// of class
