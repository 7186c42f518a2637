package org.garritra.broker.persistence;

import java.util.Date;

import org.apache.log4j.Logger;
import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.GarritraFarmingEngine;

/**
 * Brokers use the persistence store as a way of being able to recover
 * from crashes. Once created, the broker instance is uniquely identified
 * by the brokerID in farming common.
 * <p>
 * The Writer implements the save() method and the Reader implements the
 * read() method and a crash serves as the cue to re-try the load based
 * on a unique key.
 */
public class State extends GarritraFarmingEngine {
    
    private static final Logger logger = Logger.getLogger(State.class);    
    /**
     * The broker status possiblities
     */
    public static final int UNKNOWN = 0;
    public static final int STARTED = 1;
    public static final int COMPLETED = 2;
    
    /**
     * A State built from a brokerID alone keeps UNKNOWN until setStatus or setStatusString changes
     * it.
     */
    private int status = UNKNOWN;
    private Date lastUpdateStamp = new Date();

	public State(String brokerID) throws GridBrokerException {
		super(brokerID);
	}

    /**
     * Takes a snapshot of the engine's fields by assignment. Status becomes COMPLETED when
     * scheduling finished or failed, otherwise STARTED.
     */
    public State(GarritraFarmingEngine fe) throws GridBrokerException {
        super(true);
        this.brokerID = fe.getBrokerID();
        this.username = fe.getUsername();
        this.startDateStamp = fe.getStartDateStamp();
        this.jobs = fe.getJobs() ;
        this.servers = fe.getServers();
        this.resourceDescriptionFile = fe.getResourceDescriptionFile();
        this.appDescriptionFile = fe.getAppDescriptionFile();
        this.dataFileList = fe.getDataFileList();
        this.dataHostTable = fe.getDataHostTable();
        this.scheduler = fe.getScheduler();
        if (fe.isSchedulingFinished() || fe.isSchedulingFailed()) {
            this.status = COMPLETED;
        } else {
            this.status = STARTED;
        }
        // The stamp is set only when the object is constructed; no setter changes it afterwards.
        this.lastUpdateStamp = new Date();
       
	}
    
    /**
     * @return Returns the status.
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * @param status The status to set.
     */
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * @return Returns the status as a String.
     */
    public String getStatusString() {

        // Any status value that matches none of the constants gives "unknown".
        String statusString = "unknown";

        if (status == UNKNOWN) {
            statusString = "unknown";
        } else if (status == COMPLETED) {
            statusString = "completed";
        } else if (status == STARTED) {
            statusString = "started";
        } 
        return statusString;
    }

    /**
     * @param status  as a string
     */    
    public void setStatusString(String status) {
        
        // status must not be null. Text that matches none of the three names leaves the current
        // status unchanged.
        if (status.equalsIgnoreCase("unknown")) {
            this.status = UNKNOWN;
        } else if (status.equalsIgnoreCase("completed")) {
            this.status = COMPLETED;   
        } else if (status.equalsIgnoreCase("started")) {
            this.status = STARTED;   
        } 

    }
    
    /**
     * @return Returns the lastUpdateStamp.
     */
    public Date getLastUpdateStamp() {
        return lastUpdateStamp;
    }
}
