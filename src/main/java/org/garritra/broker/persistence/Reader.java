package org.garritra.broker.persistence;

import java.util.Collection;
import java.util.Vector;

import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.Variable;

/**
 * @see Writer
 */
public interface Reader {
    /**
     * Reads a given broker instance from the underlying persistent store.
     */
    public State readBrokerInstance(Object brokerID) throws Exception;
    /**
     * Reads the list of tasks for a given broker instance
     */
    public Collection readTasks(Object brokerID) throws Exception;
    /**
     * Reads the given task 
     */
    public Task readTask(Object brokerID, Object taskID) throws Exception;
    /**
     * Reads the variables used in a given task
     */
    public Collection readVariables(Object brokerID) throws Exception;
    /**
     * Reads the list of jobs within a broker instance
     */
    public Collection readJobs(Object brokerID) throws Exception;
    /**
     * Reads the global events that occurred.
     */
    public Object readEvent(Object brokerID, Object eventID) throws Exception;
    /**
     * Reads the given job
     */
    public Job readJob(Object brokerID, Object jobID) throws Exception;
    /**
     * Reads the given server
     */
    public ComputeServer readServer(Object brokerID, Object serverID) throws Exception;
    /**
     * Reads the given variable
     */
    public Variable readVariable(Object brokerID, Object variableID) throws Exception;
    /**
     * Reads all the list of servers for the given broker instance
     */
    public Collection readServers(Object brokerID) throws Exception;
    /**
     * Reads a list of data files
     */
    public Collection readDataFiles(Object brokerID) throws Exception;
    /**
     * Reads a single data file of the given broker instance by its ID. IDs are typed as Object, so
     * each implementation decides which key type it accepts.
     */
    public DataFile readDataFile(Object brokerId, Object fileID) throws Exception;
    
    /**
     * Read the hosts on which data files are located 
     */
    public Collection readDataHosts(Object brokerID) throws Exception; 
    /**
     * Reads a single data host of the given broker instance by its ID. readDataHosts returns all
     * hosts of the instance instead.
     */
    public DataHost readDataHost(Object brokerID, Object hostID) throws Exception;
    /**
     * Attempts to read the entire state of the given broker instance
     */
    public State read(Object brokerID) throws Exception;
    
    /**
     * @return The total number of jobs in the underlying persistance store 
     * for the current instance of the broker.
     */
    public long readJobCount(Object brokerID) throws Exception;
    
    /**
     * @return The total number of jobs in the underlying persistance store 
     * for the current instance of the broker, which have a certain status.
     */
    public long readJobCount(Object brokerID, int jobStatus) throws Exception;
    
    /**
     * @param brokerID The unique ID of the current instance of the broker.
     * @param jobStatus An int which corresponds to the status of the job.
     * @return Returns all the jobs corresponding to the brokerID and given status.
     */
    public Collection readJobs(Object brokerID, int jobStatus) throws Exception;
    
    /**
     * @param brokerID The unique ID of the current instance of the broker.
     * @param serverStatus An int which corresponds to the status of the server.
     * @return Returns all the servers corresponding to the brokerID and given status.
     */
    public Collection readServers(Object brokerID, int serverStatus) throws Exception;
    
    /**
     * @return The total number of servers in the underlying persistance store 
     * for the current instance of the broker.
     */
    public long readServerCount(Object brokerID) throws Exception;
    
    /**
     * @return The total number of servers in the underlying persistance store 
     * for the current instance of the broker, which have a certain status.
     */
    public long readServerCount(Object brokerID, int serverStatus) throws Exception;
    
    /**
     * @return Returns the next N (or less) jobs corresponding to the current 
     * brokerID after lastJob, regardless of status.
     */    
    public Vector readNextNJobs(Object brokerID, String lastJob, int N) throws Exception;
    
    /**
     * @return Returns the next N (or less) jobs corresponding to the current 
     * brokerID after lastJob, with a given status.
     */    
    public Vector readNextNJobs(Object brokerID, String lastJob, int N, int jobStatus) throws Exception;

    /**
     * @return Returns up to N jobs corresponding to the current brokerID, skipping the first
     * offset of them in the order they were saved, with a given status (-999: any status).
     */
    public Vector readJobs(Object brokerID, int offset, int N, int jobStatus) throws Exception;
    
    /**
     * @return Returns the next N (or less) servers corresponding to the current 
     * brokerID after lastServer, regardless of status.
     */    
    public Vector readNextNServers(String brokerID, String lastServer, int N) throws Exception;
    
    /**
     * @return Returns the next N (or less) servers corresponding to the current 
     * brokerID after lastServer, with a given status.
     */    
    public Vector readNextNServers(String brokerID, String lastServer, int N, int serverStatus) throws Exception;
    /**
     * Connects to the persistant store 
     */
    public boolean connect() throws Exception;    
    /**
     * Disconnects from the persistent store. ActiveSet connects its reader in its constructor but
     * never calls this, so whoever owns the reader has to disconnect it.
     */
    public boolean disconnect() throws Exception;
}
