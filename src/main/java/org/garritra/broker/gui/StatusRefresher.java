/*
 * Keeps shared experiment, job and server data current by polling a Director from three background
 * refresher threads, each of which hands the updated data to its own registered listeners.
 * StatusRefresher owns the three data objects and three listener Vectors, and the nested
 * refreshers reach all of them through their owner field. Each refresher loop waits its interval,
 * queries the director, writes into the shared data and then calls every listener in its list. The
 * job refresher also rebuilds per-server job counters from the shared server list, so the job and
 * server threads both write to serverList, including its totalNumJobs field.
 */
package org.garritra.broker.gui;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.garritra.broker.gui.utils.SThread;

/*
 * A class to store and get up to date information
 *  for experiment, job and server
 *
 */
public class StatusRefresher{
    //-- Public variables
    public long expRefreshInterval;
    /**
     * Intervals are in milliseconds and are passed to wait(long) on every loop pass, so a change
     * takes effect at the next wait.
     */
    public long jobRefreshInterval;
    public long serverRefreshInterval;

    /**
     * These are the same instances for the object's whole life: refresher threads write into them,
     * and listeners receive these references on every refresh.
     */
    public ExperimentData expData;
    public JobList  jobList;
    public ServerList serverList;

    //-- Protected variables
    protected ServerRefresher serverRefresher;
    /**
     * One refresher object per kind, created once; the refresh and start methods call stop and
     * start on these same objects rather than creating new threads.
     */
    protected ExperimentRefresher expRefresher;
    protected JobRefresher jobRefresher;

    /**
     * All queries go to the director (getKey, getServers, getServerInfo, getJobs, getJobInfo);
     * refreshServerList returns early if it is null.
     */
    protected Director director;

    /**
     * Refresher threads read these lists by index while polling; the add methods below use
     * contains, that is equals, to skip duplicates.
     */
    protected Vector jobListeners;
    protected Vector serverListeners;
    protected Vector expListeners;

    public StatusRefresher(Director director)
    {
        // 9 seconds for experiment data, 8 seconds for jobs and servers.
        expRefreshInterval    = 9000L;
        jobRefreshInterval    = 8000L;
        serverRefreshInterval = 8000L;

        expData             = new ExperimentData();
        jobList             = new JobList();
        serverList          = new ServerList();

        // The constructors only store this reference; director and the listener lists are read
        // through it only when run executes, so creating the refreshers before director is
        // assigned is harmless.
        serverRefresher     = new ServerRefresher(this);
        expRefresher        = new ExperimentRefresher(this);
        jobRefresher        = new JobRefresher(this);

        this.director = director;

        jobListeners    = new Vector();
        serverListeners = new Vector();
        expListeners    = new Vector();
    }

    /**
     * A running refresher is stopped first so that one call restarts polling. Because run waits
     * before its first query, fresh data arrives only after one full interval.
     */
    public synchronized void refreshServerStatus()
    {
        if (serverRefresher.isAlive())
            serverRefresher.stop();

        serverRefresher.start();
    }

    public synchronized void refreshJobStatus() {
        if (jobRefresher.isAlive())
            jobRefresher.stop();

        jobRefresher.start();
    }

    /**
     * Starts the experiment refresher and then restarts the job and server refreshers; all three
     * run independently after this.
     */
    public synchronized void start() {
        if (expRefresher.isAlive())
            expRefresher.stop();

        expRefresher.start();
        refreshJobStatus();
        refreshServerStatus();
    }

    /**
     * Stops only the refreshers that report themselves alive; the shared data keeps its last
     * values.
     */
    public synchronized void stop() {
        if (expRefresher.isAlive())
            expRefresher.stop();

        if (jobRefresher.isAlive())
            jobRefresher.stop();

        if (serverRefresher.isAlive())
            serverRefresher.stop();
    }

    /**
     * Restarts only the experiment refresher and leaves the job and server threads as they are.
     */
    public synchronized void startExp() {
        if (expRefresher.isAlive())
            expRefresher.stop();

        expRefresher.start();
    }

    /**
     * A listener already in the list is ignored, so registering the same listener twice gives one
     * call per refresh.
     */
    public synchronized void addJobListener(JobListener jListener)
    {
        if (jobListeners.contains(jListener))
            return;

        jobListeners.addElement(jListener);
    }

    public synchronized void addServerListener(ServerListener sListener)
    {
        if (serverListeners.contains(sListener))
            return;

        serverListeners.addElement(sListener);
    }

    public synchronized void addExperimentListener(ExperimentListener eListener)
    {
        if (expListeners.contains(eListener))
            return;

        expListeners.addElement(eListener);
    }

    /**
     * Polls the director's "deadline" key and fills the minimise, budget, deadline and feasibility
     * fields of expData.
     */
    public static class ExperimentRefresher extends SThread {
        final StatusRefresher owner;

        public ExperimentRefresher(StatusRefresher refresher) {
            super();
            owner = refresher;
        }

        public void run() {
            int i, size;
            String rep;
            ExperimentListener eListener;

            // The whole run holds this object's monitor; wait releases it while blocked. While
            // there are no experiment listeners, it waits with no timeout and checks again after
            // each wake-up.
            synchronized(this) {
                while (owner.expListeners.isEmpty()) {
                    try {
                        wait();
                    } catch (Exception e) {}
                }

                while (isAlive()) {
                    try {
                        // Waiting comes before the query, so the first refresh happens one
                        // interval after start.
                        wait(owner.expRefreshInterval);
                    } catch (Exception e) { }

                    rep = null;
                    try {
                        // A null reply or one starting with ERROR leaves the previous values in
                        // place, but listeners are still notified below. A reply that fails to
                        // parse resets the three fields to "None".
                        rep = owner.director.getKey("deadline");
                        if (rep != null && !rep.startsWith("ERROR")) {
                            if (!parseDeadlineString(rep)) {
                                owner.expData.minField = "None";
                                owner.expData.budget   = "None";
                                owner.expData.deadline = "None";
                            }
                        }

                        size = owner.expListeners.size();
                        for (i = 0; i < size; i++) {
                            eListener =
                                (ExperimentListener)
                                    owner.expListeners.elementAt(i);
                            eListener.experimentDataRefreshed(owner.expData);
                        }

                    } catch (IOException e) {
                        // An IOException from the director stops this thread through SThread and
                        // prints the trace.
                        this.stop();
                        e.printStackTrace();
                    }
                }

                // Clears the thread flags and wakes any thread waiting on this refresher's
                // monitor.
                threadStopped = false;
                isRunning = false;
                notifyAll();
            }
        }

        /**
         * Parses the text between the first '{' and the first '}' as comma-separated 'name': value
         * pairs. Example: " {'budget': 50, 'deadline': None} " gives the tokens "'budget': 50" and
         * " 'deadline': None", so budget becomes "50" and deadline stays "None". Returns false
         * when a brace, a quoted name or a colon is missing. Fields set from earlier tokens are
         * kept in that case. A comma inside a value splits it into separate tokens.
         */
        protected boolean parseDeadlineString(String dlReply)
                            throws IOException
        {
            StringTokenizer tokens;
            String tok, paramName, paramVal;
            int firstApo, secondApo, colonIndex, openBracePos,
                closeBracePos;

            if (dlReply == null)
                return false;

            dlReply = dlReply.trim();
            openBracePos = dlReply.indexOf('{');
            if (openBracePos < 0)
                return false;

            closeBracePos = dlReply.indexOf('}');
            if (closeBracePos < 0)
                return false;

            dlReply = dlReply.substring(openBracePos + 1, closeBracePos).trim();
            tokens = new StringTokenizer(dlReply, ",", false);
            while (tokens.hasMoreTokens()) {
                tok = tokens.nextToken();
                // A quote preceded by a backslash does not close the name: in "'a\'b': 1" the
                // search skips index 3 and ends at index 5.
                firstApo  = tok.indexOf('\'');
                secondApo = tok.indexOf('\'', firstApo + 1);
                while (secondApo > 0 && (tok.charAt(secondApo - 1) == '\\'))
                    secondApo = tok.indexOf('\'', secondApo + 1);
                if (firstApo < 0 || secondApo < 0)
                    return false;

                // The name keeps its quotes, which is why the comparisons below include them.
                paramName = tok.substring(firstApo, secondApo + 1);
                colonIndex = tok.indexOf(':', secondApo + 1);
                if (colonIndex < 0)
                    return false;
                paramVal   = tok.substring(colonIndex + 1).trim();

                //-- Parse paramName/paramVal
                if (paramName.equals("'deadline'")) {
                    //-- Convert to Java date; a word such as None stays as it is
                    try {
                        // The value is taken as seconds since the epoch and scaled to
                        // milliseconds, so 1000 becomes Date(1000000), printed by Date.toString in
                        // the local time zone.
                        owner.expData.deadline = new Date(
                                                     Long.parseLong(paramVal) * 1000).toString();
                    } catch (NumberFormatException e) {
                        owner.expData.deadline = paramVal;
                    }
                } else if (paramName.equals("'budget'"))
                    owner.expData.budget   = paramVal;
                else if (paramName.equals("'minimise'"))
                    owner.expData.minField = paramVal;

                // Feasibility is queried once per parsed token, not once per reply.
                owner.expData.feasibility = owner.director.getKey("feasibility");
            }

            return true;
        }
    }

    /**
     * Rebuilds the server list from the director and passes it to server listeners. The list is
     * cleared once when run starts.
     */
    public static class ServerRefresher extends SThread {
        final StatusRefresher owner;

        public ServerRefresher(StatusRefresher refresher) {
            super();
            owner = refresher;
        }

        public void run() {
            synchronized(this) {
                owner.serverList.clear();

                // With no server listeners at start, the loop never runs and the thread finishes
                // right after clearing the list.
                while (isAlive() && !owner.serverListeners.isEmpty()) {
                    try {
                        wait(owner.serverRefreshInterval);
                    }
                    catch (Exception e) { }

                    try {
                        refreshServerList();
                        notifyServerListeners();
                    } catch (IOException ioe) {
                        // A failure sets the thread flags; whether the loop then ends depends on
                        // isAlive().
                        threadStopped = true;
                        isRunning = false;
                    } catch (Exception ex) {
                        threadStopped = true;
                        isRunning = false;
                        ex.printStackTrace();
                    }
                }

                threadStopped = false;
                isRunning = false;
                notifyAll();
            }
        }

        /**
         * Listeners are called on this refresher thread while it holds the refresher's monitor.
         */
        protected void notifyServerListeners()
        {
            int i, size;
            ServerListener sListener;

            size = owner.serverListeners.size();
            for (i = 0; i < size; i++) {
                sListener = (ServerListener)
                            owner.serverListeners.elementAt(i);
                sListener.serverListRefreshed(owner.serverList);
            }
        }

        /**
         * The ready, busy and down counters restart at zero each pass. Servers whose info is null
         * or starts with ERROR are skipped and not counted, and a status other than the three
         * checked adds to no counter.
         */
        public void refreshServerList() throws IOException {
            String reply, serverName;
            StringTokenizer tokens, rep;
            Server newServer;

            owner.serverList.nDownServers = 0;
            owner.serverList.nReadyServers = owner.serverList.nBusyServers = 0;

            if (owner.director == null)
                return;

            // A null token set is taken to mean no servers, so the list is cleared; otherwise each
            // server is added through addServer.
            tokens = owner.director.getServers();
            if (tokens == null) {
                //-- Means that there are no servers
                owner.serverList.clear();
                return;
            }

            while (tokens.hasMoreTokens()) {
                serverName = tokens.nextToken();

                reply = owner.director.getServerInfo(serverName);
                if (reply == null ||
                      (reply.trim().startsWith("ERROR")))
                    continue;

                newServer = new Server();
                newServer.extractInfo(reply);
                newServer.costPerCPU = owner.director.getServerCostPerCPU(
                                                           serverName);

                owner.serverList.addServer(newServer);

                if (newServer.serverStatus == Server.SERVER_READY)
                  owner.serverList.nReadyServers++;
                else if (newServer.serverStatus == Server.SERVER_BUSY)
                  owner.serverList.nBusyServers++;
                else if (newServer.serverStatus == Server.SERVER_DOWN)
                  owner.serverList.nDownServers++;
            }

            //-- Count total number of jobs
            owner.serverList.totalNumJobs = -1;
            // totalNumJobs stays -1 when getJobs returns null, otherwise it is the number of job
            // names; the job refresher also overwrites this field.
            rep = owner.director.getJobs();
            if (rep != null)
                owner.serverList.totalNumJobs = rep.countTokens();
        }
    }

    /**
     * Updates jobList from the director's job names and per-job info, then recomputes per-server
     * job counters.
     */
    public static class JobRefresher extends SThread {
        /**
         * When incUpdate is true, job listeners are notified after every job, plus once more at
         * the end of each pass.
         */
        public boolean incUpdate;
        public boolean fromScratch;   // indicates that the jobList should
                                      // be re-populated from scratch.
        protected StringTokenizer [] jobTokens;
        final StatusRefresher owner;

        public JobRefresher(StatusRefresher refresher) {
            super();
            owner       = refresher;
            incUpdate   = true;
            fromScratch = true;
            jobTokens   = new StringTokenizer[4];
        }

        public void run() {
            synchronized(this) {
                fromScratch = true;

                while (isAlive() && !owner.jobListeners.isEmpty()) {
                    try {
                        wait(owner.jobRefreshInterval);
                    }
                    catch (Exception e) {}

                    try {
                        refreshJobList();
                    } catch (IOException ioe) {
                        threadStopped = true;
                        isRunning = false;
                    } catch (Exception ex) {
                        threadStopped = true;
                        isRunning = false;
                        ex.printStackTrace();
                    }

                    fromScratch = false;
                }

                threadStopped = false;
                isRunning = false;
                notifyAll();
            }
        }

        /**
         * Jobs are found by name or created and added. Jobs absent from the latest listing are not
         * removed from jobList here.
         */
        public void refreshJobList() throws IOException {
            Job job;
            String jobName, reply;
            int nJobTokens, i;

            nJobTokens = 1;
            jobTokens[0] = owner.director.getJobs();

            // The four status counters restart at zero each pass and are rebuilt only from jobs
            // whose info reply is non-empty.
            owner.jobList.statusCounters[Job.JOB_READY] = 0;
            owner.jobList.statusCounters[Job.JOB_FAILED] = 0;
            owner.jobList.statusCounters[Job.JOB_EXECUTING] = 0;
            owner.jobList.statusCounters[Job.JOB_DONE] = 0;

            //-- No tokens means there are no jobs to list
            if (jobTokens[0] != null) {
                for (i = 0; i < nJobTokens; i++) {
                    while (jobTokens[i].hasMoreTokens())
                    {
                          jobName = jobTokens[i].nextToken();
                          job = owner.jobList.findJob(jobName);
                          if (job == null) {
                              //If the job is not found create a new job and add it to the list
                              job = new Job(jobName);
                              owner.jobList.addJob(job);
                          }

                          // With one token set, every listed job first gets status 0; extractInfo
                          // may then replace it, and the counter uses the status after that call.
                          job.jobStatus = (byte) i;

                          reply = owner.director.getJobInfo(jobName);
                          if (reply != null && !reply.trim().equals("")) {
                              job.extractInfo(reply);
                              owner.jobList.statusCounters[job.jobStatus]++;
                          }

                          if (incUpdate)
                              notifyListeners();
                    }
                }
            }

            // Server counters are recomputed after the job list is current, and listeners always
            // get a final notification even when getJobs returned null.
            updateServerJobCounters();
            notifyListeners();
        }

        /**
         * Redistributes job counts over servers by matching each job's serverID. Jobs with no
         * matching server are counted on servers[0].
         */
        protected void updateServerJobCounters()
        {
            int i, nJobs, nServers;
            Job [] jobs;
            Server [] servers;
            Server server;

            try {
                if (owner.jobList == null || owner.serverList == null)
                    return;

                //-- Compute total number of jobs
                owner.serverList.totalNumJobs = owner.jobList.nJobs;

                jobs     = owner.jobList.jobs;
                servers  = owner.serverList.servers;
                nJobs    = owner.jobList.nJobs;
                nServers = owner.serverList.nServers;

                //-- Clear the counters used by each server
                for (i = 0; i < nServers; i++)
                    servers[i].clearCounters();

                //-- Refresh the counters with up to date job information
                for (i = 0; i < nJobs; i++) {
                    //-- Find the server (if any)
                    server = owner.serverList.findServer(jobs[i].serverID);
                    // Example: three servers, two jobs on servers[2] and one with an unknown ID
                    // give numJobs of 1, 0 and 2, and maxJobsInServer becomes 2.
                    if (server != null) {
                        server.jobCounter[jobs[i].jobStatus]++;
                        server.numJobs++;
                    } else {
                        //-- The job is either not assigned to any server OR
                        //   assigned to a non-existent server
                        //-- In either case, associate them with server [0]
                        servers[0].numJobs++;
                        servers[0].jobCounter[jobs[i].jobStatus]++;
                    }
                }

                //-- Find out the maximum of the above
                owner.serverList.maxJobsInServer = servers[0].numJobs;
                // The maximum starts from servers[0] and is replaced by any larger numJobs.
                for (i = 0; i < nServers; i++)
                    if (servers[i].numJobs > owner.serverList.maxJobsInServer)
                    owner.serverList.maxJobsInServer = servers[i].numJobs;
            } catch (NullPointerException npe) {
                //-- The job/server lists may not be filled in yet;
                //   just ignore this exception
            }
        }

        /**
         * The list size is read once before the loop.
         */
        protected void notifyListeners()
        {
            int i, size;
            JobListener jListener;

            size = owner.jobListeners.size();
            for (i = 0; i < size; i++) {
                jListener = (JobListener) owner.jobListeners.elementAt(i);
                jListener.jobListRefreshed(owner.jobList);
            }
        }
    }
}
