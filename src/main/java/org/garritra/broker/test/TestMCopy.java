/*
 * Parses an XPML description named by the first argument, binds every resulting job to one Globus
 * compute server authenticated by a proxy credential read from a file, runs each job through a
 * Globus job wrapper, and saves it as XML named after its ID. For each job it also prints the
 * variables and logs the task commands. It then lists the data files and data hosts published to a
 * shared object registry, skipping either list when absent. Broker.properties in the working
 * directory both configures log4j and supplies the properties handed to the wrapper.
 */
package org.garritra.broker.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.farming.common.security.ProxyCredential;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.xpml.XPMLReader;
import org.gridforum.jgss.ExtendedGSSManager;

public class TestMCopy {

	public TestMCopy() {
		super();
	}

	private static final Logger logger = Logger.getLogger(TestMCopy.class);	
	public static void main(String[] args) throws Exception {

		PropertyConfigurator.configure("Broker.properties");
		// try as file
		BrokerProperties p = new BrokerProperties();
		// The same file is read twice: once above by log4j, and here into BrokerProperties.
		FileInputStream pin = new FileInputStream(new File("Broker.properties"));
		p.load(pin);
		pin.close();
		long timestart = System.currentTimeMillis();

		XPMLReader x = new XPMLReader();

        // args[0] is required; without it main throws ArrayIndexOutOfBoundsException before any
        // job is read.
        x.parseXML(args[0]);
        
		// The start time is taken before the reader is created, so the logged time covers
		// construction and parsing only.
		logger.debug("it took " + (System.currentTimeMillis() - timestart)
								+ " millis");

        Vector jobs = x.getJobs();
        org.garritra.broker.farming.globus.GlobusJobWrapper gjw = new org.garritra.broker.farming.globus.GlobusJobWrapper(p);
		//create a default compute server (type 1: globus)
        ServerFactory factory=new ServerFactory();
        ComputeServer computeServer =factory.getComputeServer(ServerFactory.GLOBUS,
                "cluster-c.example");
        ProxyCredential proxyCredential=new ProxyCredential();
        // The credential is set on the server before the loop, so it is in place before any job is
        // executed.
        proxyCredential.setProxy(createCredential("/tmp/x509up_u511"));
        computeServer.setUserCredential(proxyCredential);

        if (jobs != null) {
           System.out.println("# of Jobs=" + jobs.size());
		   Enumeration enu = jobs.elements();
		   while (enu.hasMoreElements()) {
			    Job j = (org.garritra.broker.farming.common.Job) enu.nextElement();
			    logger.debug("job : "+j.getJobID());
                j.setServer(computeServer);
				// The job is executed before it is encoded, so the saved XML reflects its state
				// after execution.
				gjw.executeJob(j);
			    java.io.FileOutputStream fout = new FileOutputStream(j.getJobID()
                        + ".xml");
                // XMLEncoder writes the job's bean properties. Closing the encoder also closes
                // fout.
                java.beans.XMLEncoder xe = new java.beans.XMLEncoder(fout);
				xe.writeObject(j);
				xe.flush();
                xe.close();
                xe = null;
				java.util.Hashtable h = j.getVariableTable();
				Enumeration en1 = h.elements();
				while (en1.hasMoreElements()) {
					Object v = en1.nextElement();
                    // Only SingleVariable values are printed. Other variable types print just
                    // their name with no line break, so the next output continues on the same
                    // line.
                    System.out.print("Variable: "+((org.garritra.broker.runfile.Variable) v).getName());
                    if(v instanceof SingleVariable){
                        SingleVariable sv=(SingleVariable)v;
                        System.out.println(" = "+sv.getValue());
                    }
				}
                org.garritra.broker.runfile.Task t = j.getTask();
                logger.debug("task has "+t.countCommands()+" commands");
                java.util.Iterator it = t.getCommands().iterator();
                while(it.hasNext()){
                    org.garritra.broker.runfile.TaskCommand tc =(org.garritra.broker.runfile.TaskCommand)it.next();
                    logger.debug(tc.toString());
                }
			}
        } else {
			System.out.println("No jobs");
		}
        
		// The registries are read after every job has run. Both are null-checked, because either
		// key may be absent.
		java.util.Vector dataFileList=(java.util.Vector)gallelor.CommonObjects.getObject("DataFileList");
        java.util.Hashtable datahosts=(java.util.Hashtable)gallelor.CommonObjects.getObject("DataHostTable");
        System.out.println("File List:");
        int i=0;
        if (dataFileList!=null){
            java.util.Iterator it=dataFileList.iterator();
            while(it.hasNext()){
                DataFile df=(DataFile)it.next();
                System.out.println(i+"."+df.getFilename());
                i++;
            }
        }
        System.out.println("Host List:");
        int temp=0;
        if (datahosts!=null){
            java.util.Iterator it=datahosts.values().iterator();
            while(it.hasNext()){
                DataHost dh=(DataHost)it.next();
                // temp++ prints the current index and then increments it, so hosts are numbered
                // from 0.
                System.out.println(temp++ +"."+dh.getHostname());
            }
        }
        System.out.println("Finished.");
	}
    /**
	 * @return org.ietf.jgss.GSSCredential
	 */
    private static org.ietf.jgss.GSSCredential createCredential(String proxyFile) throws Exception {
        // Reads the whole proxy file into an array sized by its length and imports it through the
        // GSS manager. I/O and GSS failures are logged and rethrown as a plain Exception carrying
        // only the message.
        org.ietf.jgss.GSSCredential cred=null;
        try{
            File f=new File(proxyFile);
        	byte data[]=new byte[(int)f.length()];
        	FileInputStream in=new FileInputStream(f);
     		in.read(data);
            in.close();
            // The cast is needed because the byte-array import method is declared on
            // ExtendedGSSManager, not on the standard GSSManager.
            ExtendedGSSManager manager =(ExtendedGSSManager)ExtendedGSSManager.getInstance();
        	// import option 0, lifetime 0, usage 0
        	cred=manager.createCredential(data,
                	0, 0,
                	null, //use default mechanism - GSI
                	0);
            return cred;
        }catch(java.io.IOException e){
            logger.error("Unable to access portal credential proxy file", e);
        	throw new Exception(e.getMessage());
        }catch(org.ietf.jgss.GSSException gsse){
            logger.error("Unable to create portal credential",gsse);
	    	throw new Exception(gsse.getMessage());
        }
    }
}
