/*
 * Loads DB.properties, points a farming engine at application and resource description files,
 * initialises the engine, and starts a MonitorEngine over it on a new named thread. With no
 * arguments, both paths come from the properties, and the resource file defaults to
 * resourceList.rl. One argument gives the application file; two give both files. A missing
 * DB.properties or any other failure is logged as fatal, and main returns without starting the
 * monitor.
 */
package org.garritra.broker.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import gallelor.org.garritra.broker.protocol.MonitorEngine;

import org.apache.log4j.Logger;
import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.GarritraFarmingEngine;

public class TestMonitorEngine {

	/**
	 * Constructor for TestMonitorEngine.
	 */
	public TestMonitorEngine() {
		super();
	}

	public static void main(String[] args) throws GridBrokerException{
        GarritraFarmingEngine engine=null;
        try {
            BrokerProperties bp = new BrokerProperties();
            FileInputStream in = new FileInputStream(new File("DB.properties"));
            bp.load(in);
            in.close();

            engine = new GarritraFarmingEngine();
            // The argument count decides where each description path comes from. With one
            // argument, the resource file is fixed at resourceList.rl.
            if (args.length == 0) {
                engine.setAppDescriptionFile(bp.getProperty("APP_DESC_FILE"));
                engine.setResourceDescriptionFile(bp.getProperty("RESOURCE_DESC_FILE",
                        "resourceList.rl"));
            } else if (args.length == 1) {
                engine.setAppDescriptionFile(args[0]);
                engine.setResourceDescriptionFile("resourceList.rl");
            } else if (args.length == 2) {
                engine.setAppDescriptionFile(args[0]);
                engine.setResourceDescriptionFile(args[1]);
            } else {
                logger
                        .warn("main(String[]) - Error!! Atleast App-Description file required");
            }

            // init() runs after the setters, so it sees the paths chosen above.
            engine.init();
            
            try {
                // A failure building or starting the monitor is logged as an error and leaves the
                // engine initialised. Once the thread starts, it keeps running after main returns.
                MonitorEngine me=new MonitorEngine(engine,true);
                Thread t=new Thread(me,"MonitorEngine Test Thread");
                t.start();
            } catch (Exception e) {
                logger.error(new StringBuffer().append("init()").append(e.getMessage()).toString(), e);
            }

        } catch (FileNotFoundException e) {
            logger.fatal("main(String[]) - DB.properties not found - looked in current "
                            + "directory.", e );
        } catch (Exception e) {
            // Only the exception's string form goes into this message; no stack trace is passed to
            // the logger.
            logger.fatal(new StringBuffer().append("main(String[]) - Error").append(e).toString());
        }

    }

    /**
     * A logger (log4j)
     */
    static final private Logger logger = Logger.getLogger(MonitorEngine.class);

}
