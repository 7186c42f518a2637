/*
 * Checks how the GUI's Director and StatusRefresher read a FakeMonitor's replies into job lists,
 * server lists and experiment data, and how those lists and the word parsers behave on their own.
 * refresh() is the shared path: it starts all refreshers against a new fake through the given
 * socket producer, and stops them once the data has arrived or the time limit passes.
 */
package org.garritra.broker.gui;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Socket;

import org.garritra.broker.gui.net.DirectSocketProducer;
import org.garritra.broker.gui.net.SocketProducer;
import org.garritra.broker.gui.net.Socks5ProxyClient;
import org.garritra.broker.gui.utils.Utils;
import org.junit.Assume;
import org.junit.Test;

/** The GUI's link to the monitor engine: the refreshers read jobs, servers and settings. */
public class MonitorLinkTest
{
    static StatusRefresher refresh( SocketProducer producer) throws Exception
    {
        FakeMonitor fake = new FakeMonitor();
        StatusRefresher r = new StatusRefresher( new Director( "127.0.0.1", fake.port(), producer));
        // Short intervals let several refresh rounds fit into the wait below.
        r.expRefreshInterval = r.jobRefreshInterval = r.serverRefreshInterval = 30;
        r.addJobListener( l -> { });
        r.addServerListener( l -> { });
        r.addExperimentListener( d -> { });
        r.start();
        // Polls up to 100 times at 50 ms until feasibility has left "None" and nServers reaches 3;
        // the tests read the lists after stop().
        for ( int i = 0; i < 100 && (r.expData.feasibility.equals( "None") || r.serverList.nServers < 3); i++)
            Thread.sleep( 50);
        r.stop();
        return r;
    }

    @Test
    public void refreshersShowEveryWordTheBrokerSends() throws Exception
    {
        StatusRefresher r = refresh( DirectSocketProducer.defaultSocketProducer);

        // failed, executing (exec and wait), done, ready
        assertArrayEquals( new int[] { 1, 2, 1, 1 }, r.jobList.statusCounters);
        // A ready job keeps the server word s-1 exactly as sent.
        assertEquals( "s-1", r.jobList.findJob( "j5").serverID);
        // The fake reports s1 alive and s2 dead, which gives one of each.
        assertEquals( 1, r.serverList.nReadyServers);
        assertEquals( 1, r.serverList.nDownServers);
        assertEquals( "5", r.serverList.findServer( "s1").costPerCPU);
        // j4 is done on s2, so s2 counts one done job.
        assertEquals( 1, r.serverList.findServer( "s2").jobCounter[Job.JOB_DONE]);
        // The minimise field keeps its quotes; the deadline number is read as seconds, multiplied
        // by 1000 and shown through Date.toString().
        assertEquals( "'cost'", r.expData.minField);
        assertEquals( "100.0", r.expData.budget);
        assertEquals( new java.util.Date( 1700000000000L).toString(), r.expData.deadline);
        assertEquals( "Yes", r.expData.feasibility);
    }

    @Test
    public void experimentWithoutDeadlineKeepsRefreshing() throws Exception
    {
        FakeMonitor fake = new FakeMonitor();
        fake.replies.put( "getkey deadline", "OK{ 'minimise' : 'cost', 'budget' : 100.0, 'deadline' : None}");
        StatusRefresher r = new StatusRefresher( new Director( "127.0.0.1", fake.port(), DirectSocketProducer.defaultSocketProducer));
        r.expRefreshInterval = 30;
        int[] refreshed = { 0 };
        // A one-element array lets the listener lambda count the refreshes.
        r.addExperimentListener( d -> refreshed[0]++);
        r.startExp();
        // Two refreshes show that the experiment refresher goes on after a None deadline; the
        // budget is still read, and the deadline is left as None.
        for ( int i = 0; i < 100 && refreshed[0] < 2; i++)
            Thread.sleep( 50);
        r.stop();
        assertTrue( "refreshed " + refreshed[0] + " times", refreshed[0] >= 2);
        assertEquals( "100.0 None", r.expData.budget + " " + r.expData.deadline);
    }

    @Test
    public void listsKeepTheirIDs()
    {
        JobList jobs = new JobList();
        for ( String name : new String[] { "j1", "j2", "j3" })
            jobs.addJob( new Job( name));
        jobs.removeJob( jobs.findJob( "j1"));
        jobs.removeJob( jobs.findJob( "j2"));
        // After j1 and j2 are removed, j3 sits in slot 0 with jobID 0, and nJobs is 1.
        assertEquals( "j3 0 1", jobs.jobs[0].jobName + " " + jobs.jobs[0].jobID + " " + jobs.nJobs);

        ServerList servers = new ServerList();
        for ( int i = 0; i < 2; i++)
        {
            Server server = new Server();
            server.extractInfo( "node s1 host h1 user linux status alive");
            servers.addServer( server);
        }
        // The same server line added twice still leaves s1 with serverID 1.
        assertEquals( 1, servers.findServer( "s1").serverID);
    }

    @Test
    public void connectsThroughSocks5Proxy() throws Exception
    {
        try ( Socket probe = new Socket( "127.0.0.1", 1080)) { }
        catch (IOException e) { Assume.assumeNoException( "no SOCKS5 proxy on 127.0.0.1:1080 (stubs/services)", e); }

        StatusRefresher r = refresh( new Socks5ProxyClient( "127.0.0.1", 1080));
        assertEquals( 5, r.jobList.nJobs);
    }

    @Test
    public void directorGivesRepliesAndNullForNone() throws Exception
    {
        FakeMonitor fake = new FakeMonitor();
        Director d = new Director( "127.0.0.1", fake.port(), DirectSocketProducer.defaultSocketProducer);
        // getServers() splits "s1 s2 " into two tokens; an empty getjobs reply gives null.
        assertEquals( 2, d.getServers().countTokens());
        fake.replies.put( "getjobs", "");
        assertNull( d.getJobs());
        assertTrue( d.sendCommand( "removeserver s1").startsWith( "ERROR"));
        // getKey returns the reply whole, with its OK prefix included.
        assertEquals( "OK{ 'minimise' : 'cost', 'budget' : 100.0, 'deadline' : 1700000000}", d.getKey( "deadline"));

        // The constructor sends director and needs OK back; any other answer must end in an
        // IOException.
        fake.replies.put( "director", "ERROR: unknown command director");
        try
        {
            new Director( "127.0.0.1", fake.port(), DirectSocketProducer.defaultSocketProducer);
            fail( "a server that does not answer director with OK is refused");
        }
        catch (IOException expected) { }
    }

    @Test
    public void statusWordsAndTokens()
    {
        // From "job  j1 status" at 3 the token is "  j1", leading blanks kept; from "job  " only
        // blanks remain, and the result is null.
        assertEquals( "  j1", Utils.getToken( "job  j1 status", 3));
        assertNull( Utils.getToken( "job  ", 3));

        // Words and their expected codes: fail and failed give 0, exec and wait 1, done 2, ready
        // 3.
        String[][] words = { {"exec", "1"}, {"wait", "1"}, {"fail", "0"}, {"failed", "0"}, {"done", "2"}, {"ready", "3"} };
        for ( String[] w : words)
        {
            Job job = new Job( "x");
            job.extractInfo( "job j7 status " + w[0] + " host linux server s3 time 5sec");
            assertEquals( w[0], Byte.parseByte( w[1]), job.jobStatus);
            assertEquals( "j7 s3 linux 5sec", job.jobName + " " + job.serverID + " " + job.jobHost + " " + job.jobTime);
            job.setStatus( "null");
            assertEquals( "an unknown word keeps the status", Byte.parseByte( w[1]), job.jobStatus);
        }

        // Server words: alive gives 0, dead and down 1, BUSY 2; the unknown word null leaves a new
        // server at 0, and the trailing newline stays out of the name fields.
        String[][] states = { {"alive", "0"}, {"dead", "1"}, {"down", "1"}, {"BUSY", "2"}, {"null", "0"} };
        for ( String[] s : states)
        {
            Server server = new Server();
            server.extractInfo( "node s1 host h1 user linux status " + s[0] + "\n");
            assertEquals( s[0], Byte.parseByte( s[1]), server.serverStatus);
            assertEquals( "s1 h1 linux", server.serverName + " " + server.hostName + " " + server.userName);
        }
    }
}
