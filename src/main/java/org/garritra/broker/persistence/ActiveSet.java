package org.garritra.broker.persistence;

import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.persistence.db.DBReader;

/**
 * Reads one broker instance's jobs and servers from the persistent store. It remembers where the
 * last page of jobs and the last page of servers ended, so repeated getNextN calls move forward
 * through the store.
 */
public class ActiveSet {
    private static final Logger logger = Logger.getLogger(ActiveSet.class);
    
    private Writer w = null;
    private Reader r = null;
    /**
     * The job after which we want to continue fetching.
     */
    private String lastJob = null;
    
    /**
     * Server ID that ended the last page from either getNextNServers overload. Both overloads
     * share it, so a status-filtered call continues after whatever server the other overload
     * returned last.
     */
    private String lastServer = null;
    /**
     * The brokerID representing the current instance of the brokers processing
     * in the underlying persistent store
     */    
    private String brokerID =  null;
    
    /**
     * Both endpoints are connected here. A failed connect is only logged, so the object is still
     * built and each later read logs its own error.
     */
    public ActiveSet(Writer w, Reader r) {
        super();
        this.w = w;
        this.r = r;
        try {
            w.connect();
            r.connect();
        } catch(Exception e) {
            logger.error("Couldnot connect to persistent store!");
        }
        // Every query below is scoped to this ID. It is read once, so changing the property
        // afterwards does not affect this instance.
        brokerID = BrokerProperties.getProperty("BROKERID", "");
        logger.debug("ActiveSet, brokerID=" + brokerID);
    }
    /**
     * @return Returns all the jobs corresponding to the brokerID.
     */
    public Collection getAllJobs() {
        // Read errors are logged and swallowed rather than thrown. An empty result can therefore
        // mean either no jobs or a failed read.
        Collection c = new Vector();
        try {
            c  = r.readJobs(brokerID);
        } catch (Exception e) {
            logger.error("getAllJobs(int) - Error: " + e.getMessage());            
        }
        return c;
    }
    
    /**
     * @return The total number of jobs in the underlying persistance store 
     * for the current instance of the broker.
     */
    public long getTotalJobCount() {
        // Zero is returned both when there are no jobs and when the read fails.
        long count = 0;
        try {
            count = r.readJobCount(brokerID);
        } catch (Exception e) {
            // The stack trace is logged only when debug logging is enabled.
            if (logger.isDebugEnabled()) {
                logger.error("getTotalJobCount() - Could not get job count: " + e.getMessage(), e);
            } else {
                logger.error("getTotalJobCount() - Could not get job count: " + e.getMessage());
            }
        }
        
        return count;
    }
    
    /**
     * @return The total number of jobs in the underlying persistance store 
     * for the current instance of the broker, with a given status
     */
    public long getJobCount(int jobStatus) {
        long count = 0;
        try {
            count = r.readJobCount(brokerID, jobStatus);
        } catch (Exception e) {
            logger.error("getTotalJobCount() - Could not get job count: " + e.getMessage());
        }
        
        return count;
    }    
    
    /**
     * @return Returns all the jobs corresponding to the brokerID.
     */
    public Collection getAllJobs(int jobStatus) {
        Collection c = new Vector();
        try {
            c  = r.readJobs(brokerID, jobStatus);
        } catch (Exception e) {
            logger.error("getAllJobs(int) - Error: " + e.getMessage());            
        }
        return c;
    }    

    /**
     * @param N The number of jobs to fetch.
     */
    public Collection getNextNJobs(int N) {    
        // -999 is not set.
        return getNextNJobs(N, DBReader.ANY_STATUS);
    }  
    
    /**
     * @param N The number of jobs to fetch.
     */
    public Collection getNextNJobs(int N, int jobStatus) {    
        
        Vector jobs = new Vector();
        Job j = null;
        
        try {
            // The lastJob cursor moves to the last returned job's ID only when the page is
            // non-empty. An empty or failed read leaves it in place, so the next call asks again
            // from the same point. With N = 10 and 25 matching jobs, three calls return 10, 10 and
            // 5. The cursor is shared across status filters, so changing jobStatus between calls
            // still continues after the previous job ID.
            jobs = r.readNextNJobs(brokerID, lastJob, N, jobStatus);
            if (jobs!= null && jobs.size() > 0) {
                j = (Job) jobs.elementAt(jobs.size() - 1);
                lastJob = j.getJobID();
            }
            
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.error("getNextNJobs() - Error: " + e.getMessage(), e);
            } else {
                logger.error("getNextNJobs() - Error: " + e.getMessage());                
            }
        }

        // The reader may return null, and it is passed to the caller as is.
        if (jobs == null) {
            logger.debug("Jobs collection from reader is null");
        } else {
            logger.debug("Jobs collection from reader, size=" + jobs.size()
                + ", asked for jobs: " + N);
        }
        
        return jobs;
    }
    
    public Collection getAllServers() {
        Collection c = new Vector();
        try {
            c  = r.readServers(brokerID);
        } catch (Exception e) {
            logger.error("getAllServers() - Error: " + e.getMessage());            
        }
        return c;
    }
    
    /**
     * @return The total number of servers in the underlying persistance store 
     * for the current instance of the broker.
     */
    public long getTotalServerCount() {
        long count = 0;
        try {
            count = r.readServerCount(brokerID);
        } catch (Exception e) {
            logger.error("getTotalServerCount() - Could not get server count: " + e.getMessage());
        }
        
        return count;
    }
    
    /**
     * @return The total number of servers in the underlying persistance store 
     * for the current instance of the broker, with the given status
     */
    public long getServerCount(int serverStatus) {
        long count = 0;
        try {
            count = r.readServerCount(brokerID, serverStatus);
        } catch (Exception e) {
            logger.error("getTotalServerCount() - Could not get server count: " + e.getMessage());
        }
        
        return count;
    }    
    
    /**
     * @return Returns all the servers corresponding to the brokerID.
     */
    public Collection getAllServers(int serverStatus) {
        Collection c = new Vector();
        try {
            c  = r.readServers(brokerID, serverStatus);
        } catch (Exception e) {
            logger.error("getAllServers() - Error: " + e.getMessage());            
        }
        return c;
    }
    
    /**
     * @param N The number of servers to fetch.
     */
    public Collection getNextNServers(int N) {    
        
        Vector servers = new Vector();
        ComputeServer cs = null;
        
        try {
            // Any exception here is logged as an error. The vector already read is still
            // returned to the caller.
            servers = r.readNextNServers(brokerID, lastServer, N);
            if (servers != null && servers.size() > 0) {
                cs = (ComputeServer) servers.elementAt(servers.size() - 1);
                lastServer = cs.getServerID();
            }
            
        } catch (Exception e) {
            logger.error("getNextNServers() - Error: " + e.getMessage());
        }
        
        return servers;
    }
    
    /**
     * @param N The number of servers to fetch.
     */
    public Collection getNextNServers(int N, int serverStatus) {    
        
        Vector servers = new Vector();
        ComputeServer cs = null;
        
        try {
            servers = r.readNextNServers(brokerID, lastServer, N, serverStatus);
            if (servers != null && servers.size() > 0) {
                cs = (ComputeServer) servers.elementAt(servers.size() - 1);
                lastServer = cs.getServerID();
            }
            
        } catch (Exception e) {
            logger.error("getNextNServers() - Error: " + e.getMessage());
        }
        
        return servers;
    }    
}
