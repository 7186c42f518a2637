/*
 * Schedules jobs from the application description named by the first argument onto resources read
 * from resources.xml, and polls until scheduling is complete.
 */
package org.garritra.broker.test;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.util.SleepUtil;

public class TestPhysics {

    public TestPhysics() {
        super();
    }
    /**
     * Loads jobs and resources from the description files and schedules them.
     */
    public static void main(String[] a) throws GridBrokerException {
        final GarritraFarmingEngine fe = new GarritraFarmingEngine();
        
        fe.setResourceDescriptionFile("resources.xml");
        // args[0] is required; without it main throws ArrayIndexOutOfBoundsException before any
        // initialisation.
        fe.setAppDescriptionFile(a[0]);
        // Jobs and resources are initialised only after both description files are set. These
        // calls sit outside the try, so their failures leave main instead of being printed.
        fe.initJobs();
        fe.initResources();

        try {
            fe.schedule();
            while(!fe.isSchedulingComplete()){
                Thread.sleep(SleepUtil.MEDIUM_SLEEP);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }
}
