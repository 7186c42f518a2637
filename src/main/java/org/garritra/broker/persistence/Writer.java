package org.garritra.broker.persistence;

import java.util.Collection;

import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.Variable;

/**
 * The persistence API shall be implemented for as many types of persistence storage
 * required; initially for the specification and then for an XML file. This shall be
 * similar in functionality to a pure XML database (using libraries like dbXML).
 * <p>
 * This API does not abstract away issues of scalability and reliability that shall
 * be addressed in an implementation.
 */
public interface Writer {
    
    /**
     * Saves a data host in the underlying persistent store.
     */
    public void saveDataHost(DataHost dataHost, Object brokerID) throws Exception;

    /**
     * Saves a collection of data hosts associated with the files used 
     * in a given task
     */
    public void saveDataHosts(Collection dataHosts, Object brokerID) throws Exception;

    /**
     * Saves the list of data files
     */
    public void saveDataFile(DataFile dataFile, Object brokerID) throws Exception;
    /**
     * Saves a collection of data files for the broker instance; saveDataFile saves one at a time.
     */
    public void saveDataFiles(Collection dataFiles, Object brokerID) throws Exception;

    /**
     * Saves a given job to the underlying persistent store.
     */
    public void saveJob(Job job, Object brokerID) throws Exception;
    /**
     * Saves the list of jobs to the underlying persistent store.
     */
    public void saveJobs(Collection jobs, Object brokerID) throws Exception;

    /**
     * Saves a given server instance into the underlying persitent store.
     */
    public void saveServer(ComputeServer server, Object brokerID) throws Exception;
    /**
     * Saves a list of servers into the underlying persistent store.
     */
    public void saveServers(Collection servers, Object brokerID) throws Exception;

    /**
     * Saves the given task to the underlying persistent store
     */
    public void saveTask(Task task, Object brokerID) throws Exception;
    /**
     * Saves a variable to the underlying persistent store
     */
    public void saveVariable(Variable variable, Object brokerID) throws Exception;
    /**
     * Saves a collection of variable instances to the underlying persistent store
     */
    public void saveVariables(Collection variables, Object brokerID) throws Exception;

    /**
     * Saves a given broker instance to the underlying persistent store
     */
    public void saveBrokerInstance(State state) throws Exception;
    /**
     * A given event in a broker's processing
     */
    public void saveEvent(State state, Object brokerID, Object eventName, Object eventValue)
        throws Exception;

    /**
     * Attempts to save the given broker state to the persistent data store.
     */
    public void save(State state)
    	throws Exception;

    /**
     * Connects to the data store.
     */
    public boolean connect() throws Exception;
	/**
	 * Disconnects from the data store and pairs with connect(). ActiveSet connects its writer but
	 * never disconnects it, so whoever owns the writer has to close it.
	 */
	public boolean disconnect() throws Exception;
    
}
