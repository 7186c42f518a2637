package org.garritra.broker.persistence;

import org.apache.log4j.Logger;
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
	
	/**
	 * objToSave must not be null, because run() calls getClass() on it.
	 */
	public Recorder(Writer writer,
			Object objToSave) {
		super();
		this.writer = writer;
		this.objToSave = objToSave;
	}

	/* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {

        String objClassName =
            BrokerUtil.findClassName(this.objToSave.getClass().getName());
        
    }

}
