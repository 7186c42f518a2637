package org.garritra.broker.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.StringTokenizer;

import org.garritra.broker.gui.net.SocketProducer;

/**
 * The GUI's link to the broker's monitor engine: each command is one line, and so is each reply.
 * One Director is shared by the refresher threads, so a command and its reply are never split.
 */
public class Director
{
    protected Socket socket;
    protected BufferedReader in;
    protected Writer out;

    /**
     * Connects through the producer and checks that the other end answers "director" with OK.
     */
    public Director( String host, int port, SocketProducer producer) throws IOException
    {
        socket = producer.createSocket( host, port);
        in = new BufferedReader( new InputStreamReader( socket.getInputStream(), "ISO-8859-1"));
        out = new OutputStreamWriter( socket.getOutputStream(), "ISO-8859-1");

        String reply = sendCommand( "director");
        if ( !reply.trim().startsWith( "OK"))
        {
            close();
            throw new IOException( "Not a broker monitor: " + reply);
        }
    }

    public synchronized String sendCommand( String cmd) throws IOException
    {
        out.write( cmd + "\n");
        out.flush();

        String reply = in.readLine();
        if ( reply == null )
            throw new IOException( "The broker closed the connection");

        return reply;
    }

    public void close() throws IOException
    {
        socket.close();
    }

    public String getKey( String key) throws IOException
    {
        return sendCommand( "getkey " + key);
    }

    public String setKey( String key, String value) throws IOException
    {
        return sendCommand( "setkey " + key + " " + value);
    }

    /**
     * The server names, or null when there are none.
     */
    public StringTokenizer getServers() throws IOException
    {
        return tokens( sendCommand( "getservers"));
    }

    public String getServerInfo( String serverName) throws IOException
    {
        return sendCommand( "getserverinfo " + serverName);
    }

    public String getServerCostPerCPU( String serverName) throws IOException
    {
        return sendCommand( "getserverkey " + serverName).trim();
    }

    /**
     * The job names, or null when there are none.
     */
    public StringTokenizer getJobs() throws IOException
    {
        return tokens( sendCommand( "getjobs"));
    }

    public String getJobInfo( String jobName) throws IOException
    {
        return sendCommand( "getjobinfo " + jobName);
    }

    public void setJobWait( String jobName) throws IOException
    {
        sendCommand( "setjobwait " + jobName);
    }

    protected static StringTokenizer tokens( String reply)
    {
        StringTokenizer t = new StringTokenizer( reply);
        return t.hasMoreTokens() ? t : null;
    }
}
// of class
