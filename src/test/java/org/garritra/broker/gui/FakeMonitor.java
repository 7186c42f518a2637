/*
 * Stands in for the monitor engine on a loopback port. Each accepted connection gets its own
 * daemon thread, which reads commands line by line and writes back the reply mapped to that exact
 * line, or an ERROR line for any other. Tests change entries in replies to alter answers, and a
 * change is seen from the next line read, even on a connection already open.
 */
package org.garritra.broker.gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/** Test helper: answers each protocol line with a fixed reply in ProtocolMethod's formats. */
class FakeMonitor implements Runnable
{
    final ServerSocket server;
    final Map<String, String> replies = new HashMap<>();

    FakeMonitor() throws Exception
    {
        // Commands and replies alternate in this array; the loop below takes them two at a time.
        String[] r = {
            "director", "OK", "getjobs", "j1 j2 j3 j4 j5 ", "getservers", "s1 s2 ",
            "getjobinfo j1", "job j1 status exec host linux server s1 time 18.Dec..to...(3sec)",
            "getjobinfo j2", "job j2 status wait host linux server s1 time 18.Dec..to...(0sec)",
            "getjobinfo j3", "job j3 status fail host linux server s2 time 18.Dec..to...(9sec)",
            "getjobinfo j4", "job j4 status done host linux server s2 time 18.Dec..to..18.Dec(5sec)",
            "getjobinfo j5", "job j5 status ready host none server s-1 time none",
            "getserverinfo s1", "node s1 host localhost user linux status alive",
            "getserverinfo s2", "node s2 host node2 user linux status dead",
            "getserverkey s1", "5", "getserverkey s2", "2", "getkey feasibility", "Yes",
            "getkey deadline", "OK{ 'minimise' : 'cost', 'budget' : 100.0, 'deadline' : 1700000000}" };
        for ( int i = 0; i < r.length; i += 2)
            replies.put( r[i], r[i + 1]);
        // Port 0 lets the system pick a free port, which port() reads back; binding to the
        // loopback address keeps it off other interfaces.
        server = new ServerSocket( 0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread( this);
        // Daemon threads let the JVM exit without the socket being closed.
        t.setDaemon( true);
        t.start();
    }

    int port()
    {
        return server.getLocalPort();
    }

    public void run()
    {
        try
        {
            while ( true )
            {
                // The accept loop ends only when accept() throws.
                Socket s = server.accept();
                Thread t = new Thread( () -> serve( s));
                t.setDaemon( true);
                t.start();
            }
        }
        catch (Exception e) { }
    }

    void serve( Socket s)
    {
        try ( BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream()));
              PrintWriter out = new PrintWriter( s.getOutputStream(), true))
        {
            String line;
            // Every reply ends with one newline and is flushed at once, since the client waits for
            // it before sending the next command.
            while ( (line = in.readLine()) != null )
                { out.print( replies.getOrDefault( line, "ERROR: unknown command " + line) + "\n"); out.flush(); }
        }
        catch (Exception e) { }
    }
}
