/*
 * Opens a writer and a reader from a persistence factory configured for a MySQL database and reads
 * jobs of any status for a fixed broker ID. It prints how many were returned and the total count,
 * then disconnects both.
 */
package org.garritra.broker.test;

import java.util.Vector;

import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.persistence.PersistenceFactory;
import org.garritra.broker.persistence.Reader;
import org.garritra.broker.persistence.Writer;
import org.garritra.broker.persistence.db.DBReader;

public class TestPersistence { 
    public static void main (String args[]){
        Reader r=null;
        Writer w=null;
        String brokerID="6290F3B1-C8DE-0C55-8BC1-BF325A51106F";
        BrokerProperties p = new BrokerProperties();
        p.setProperty("DB_DRIVER","com.mysql.jdbc.Driver");
	    p.setProperty("DB_CONNECTIONSTRING", "jdbc:mysql://cluster-a.example:3306/gridbusbroker");
	    p.setProperty("DB_USER", "brokeruser");
	    p.setProperty("DB_PWD", "<DB_PASSWORD>");
	    PersistenceFactory pfac=new PersistenceFactory(p);
        try{
            // PERSISTENCE_MODE is never set on p, so both the writer and the reader are created
            // for the "db" default.
            w = pfac.getWriter(p.getProperty("PERSISTENCE_MODE","db"), false);
            r = pfac.getReader(p.getProperty("PERSISTENCE_MODE","db"), false);
            
            w.connect();
            r.connect();
            // The printed size is only what this call returns. It is not compared with the
            // readJobCount total printed next, so the two numbers can differ.
            java.util.Vector j = r.readJobs(brokerID, 11,10, DBReader.ANY_STATUS);
            System.out.println("job count = "+j.size());
            System.out.println("readJobCount = "+r.readJobCount(brokerID, DBReader.ANY_STATUS));
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Disconnection runs whether or not the reads succeed, and the null checks cover a
            // factory call that failed before assignment. Both calls share one try, so a writer
            // disconnect failure skips the reader disconnect.
            try{
                if(w!=null) w.disconnect();
                if(r!=null) r.disconnect();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
