package org.garritra.broker.persistence;

import org.apache.log4j.Logger;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.runfile.Task;
import org.garritra.broker.runfile.Variable;
import org.garritra.broker.util.BrokerUtil;

/*
 * Auxiliary class to save broker instances into the database (most likely)
 */

/**
 * @see Recovery
 */
public class Recorder implements Runnable {

    private static final Logger logger = Logger.getLogger(Recorder.class);
    
    private Writer writer = null;
    private Object objToSave = null;
    /** The broker instance's ID that all but a State is saved under; null: BROKERID. */
    private String brokerID = null;
	
	/**
	 * objToSave must not be null, because run() calls getClass() on it.
	 */
	public Recorder(Writer writer,
			Object objToSave) {
		super();
		this.writer = writer;
		this.objToSave = objToSave;
	}

	/** Saves objToSave under the given broker instance's ID. */
	public Recorder(Writer writer, Object objToSave, String brokerID) {
		this(writer, objToSave);
		this.brokerID = brokerID;
	}

	/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {

        String objClassName =
            BrokerUtil.findClassName(this.objToSave.getClass().getName());
        // Everything but a State is saved under the given ID, else the current broker instance's.
        String brokerID = this.brokerID != null ? this.brokerID : BrokerProperties.getProperty("BROKERID", "");
        try {
            if (objToSave instanceof State) {
                writer.save((State) objToSave);
            } else if (objToSave instanceof Job) {
                writer.saveJob((Job) objToSave, brokerID);
            } else if (objToSave instanceof ComputeServer) {
                writer.saveServer((ComputeServer) objToSave, brokerID);
            } else if (objToSave instanceof Task) {
                writer.saveTask((Task) objToSave, brokerID);
            } else if (objToSave instanceof Variable) {
                writer.saveVariable((Variable) objToSave, brokerID);
            } else if (objToSave instanceof DataFile) {
                writer.saveDataFile((DataFile) objToSave, brokerID);
            } else if (objToSave instanceof DataHost) {
                writer.saveDataHost((DataHost) objToSave, brokerID);
            } else {
                logger.warn("Recorder: cannot save a " + objClassName);
            }
        } catch (Exception e) {
            logger.error("Recorder: could not save " + objClassName + ": " + e.getMessage());
        }
    }

}
