package org.garritra.broker.persistence;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.scheduler.Scheduler;
import org.garritra.broker.scheduler.SchedulerFactory;
import org.garritra.broker.util.SleepUtil;

/**
 * @see Recorder
 *
 */
public class Recovery {

    private static final Logger logger = Logger
            .getLogger(Recovery.class);

    private static Reader reader = null;

    private static GarritraFarmingEngine fe = null;

    public Recovery() {
        super();
    }

    /**
     * Recovers the given broker instance, setting up a database reader first.
     */
    public static State recoverFromDB(Object brokerID) throws Exception {

        // These values apply only when no broker properties are loaded. Otherwise each key is read
        // from the properties, with its own default.
        String driver = "com.mysql.jdbc.Driver";
        String connectionString = "jdbc:mysql://dbhost.example:3306/gridbusbroker";
        String username = "brokeruser";
        String password = "db-password-placeholder";

        if (BrokerProperties.getBrokerProperties() != null) {
        	driver = BrokerProperties.getProperty("DB_DRIVER",
        	"com.mysql.jdbc.Driver");
        	connectionString = BrokerProperties.getProperty(
        	"DB_CONNECTIONSTRING",
        	"jdbc:mysql://dbhost.example:3306/gridbusbroker");
        	username = BrokerProperties.getProperty("DB_USER", "brokeruser");
        	password = BrokerProperties.getProperty("DB_PWD", "db-password-placeholder");
        }
        reader = new org.garritra.broker.persistence.db.DBReader(driver,
                connectionString, username, password);
        
        return Recovery.recover(brokerID);
    }

    /**
     * The real recovery entry point for the persistence based recovery. 
     */
    public static State recover(Object brokerID) throws Exception {
        State s = null;
        // Without a reader set (by recoverFromDB or setReader), get one for the type of the
        // persistent store.
        if (reader == null) {
            reader = PersistenceFactory.getReader(BrokerProperties.getProperty(
                    "PERSISTENCE_MODE", "db"), false);
        }

        // Retrieve broker instance 
        s = reader.read(brokerID);
        
        logger.info("Recovering broker instance: " + brokerID);
        // Recover the state of the servers.
        if (s.getServers() != null) {
            // Servers are started before any job is examined, so the liveness wait below can
            // succeed.
            for (Iterator it = s.getServers().iterator(); it.hasNext();) {
                ComputeServer cs = (ComputeServer) it.next();
                cs.startup();
            }
        }

        if (s.getJobs() != null) {
            for (Iterator it = s.getJobs().iterator(); it.hasNext();) {
                Job j = (Job) it.next();
                // The job should know its last known state
                if (j.getJobHandle() != null) {
                    ComputeServer cs = j.getServer();
                    // Must have a valid compute server to continue
                    // recovery for this job
                    if (cs != null) {
                        // Polls once a second for up to about 180 seconds per job. A server that
                        // comes up after 30 seconds lets recovery go on after about 30 seconds.
                        // The wait repeats for each job, so several jobs on a server that stays
                        // down each wait the full time.
                        long timeout = 180;
                        while (!cs.isAlive()) {
                            if (timeout <= 0) {
                                break;
                            }
                            timeout--;
                            Thread.sleep(SleepUtil.SMALL_SLEEP);
                        }

                        if (cs.isAlive()) {
                            cs.recoverJob(j);
                        } else {
                            // Gives the job status 0, the same outcome as a job without a handle,
                            // which has to be re-executed.
                            j.setJobStatus(0);
                        }
                    } else {
                        logger
                                .warn("Recovery: The Job has a handle, but the server is null for job: "
                                        + j.getJobID());
                        // A job with a handle but no server cannot be resumed, so it also falls
                        // back to status 0.
                        j.setJobStatus(0);
                    }
                } else {
                    // This job will have to be reexecuted.
                    j.setJobStatus(0);
                }
            }
        }

        // Create a new scheduler instance of the configured type
        // and bring back its policy specific data.
        String sch_algo = BrokerProperties.getProperty("SCHEDULE", "default");
        // The scheduler is rebuilt for the recovered state and attached to it before
        // recoverStats() runs, so the stats are restored onto the scheduler the state actually
        // uses.
        Scheduler scheduler = SchedulerFactory.getScheduler(sch_algo, s);
        s.setScheduler(scheduler);
        scheduler.recoverStats();
        return s;

    }

    /**
     * @return Returns the reader.
     */
    public static Reader getReader() {
        return reader;
    }

    /**
     * @param reader
     *            The reader to set.
     */
    public static void setReader(Reader reader) {
        // The reader is static and shared; recover() reads through it until the next
        // recoverFromDB() or setReader() call replaces it.
        Recovery.reader = reader;
    }
}
