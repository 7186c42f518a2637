package gallelor;

import com.fujitsu.arcon.servlet.Gateway;
import com.fujitsu.arcon.servlet.Identity;
import com.fujitsu.arcon.servlet.JobManager;
import com.fujitsu.arcon.servlet.Reference;
import com.fujitsu.arcon.servlet.VsiteTh;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.alchemi.AlchemiComputeServer;
import org.garritra.broker.farming.common.BrokerProperties;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.ServerFactory;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.farming.unicore.UnicoreComputeServer;
import org.garritra.broker.xgrl.ClassInterpreter;

/********************************************************************************
 * Builds the list of compute servers from a resource list file or a
 * collection of resource lines, and starts each server.
 ********************************************************************************/
public class ComputeResourceList implements ClassInterpreter {

   private static final Logger logger = Logger.getLogger(ComputeResourceList.class);

   // A Vector of ComputeServer objects, one per configured resource
   private static Vector computeServerList = null;

   public static Vector getComputeServerList() {
      return computeServerList;
   }

   // This takes in the list of compute hosts in the form of both a collection
   // or a filename
   public static Vector generateComputeServerList(Object o) throws Throwable {
      // A null argument fails here with NullPointerException before any type check.
      Class c = o.getClass();
      try {
         if (c.getName().equalsIgnoreCase("java.lang.String")) {
            logger.debug("generateComputeServerList(Object) - List of nodes is a file");
            generateComputeServerList((String) o);
         }
         else if (o instanceof Collection) {
            logger.debug("generateComputeServerList(Object) - List of nodes is a collection");
            generateComputeServerList((Collection) o);
         } else {
            throw new Exception("Invalid type for passing list of hosts .. Give filename or collection");
         }
      } catch (Exception e) {
         throw e;
      }
      // Returns the static list that the Collection form rebuilt; on failure the exception
      // propagates unchanged instead.
      return getComputeServerList();
   }

   // This takes in the list of compute hosts in the form of a filename
   // Constructs a collection from the list of servers in the file and
   // passes it to generateComputeServerList(Collection ...)
   public static void generateComputeServerList(String rlFile) throws Exception {

      File f = new File(rlFile);

      Vector v = new Vector();
      // Checked first so a missing file gets its own message; an unreadable file still ends in the
      // FileNotFoundException branch.
      if (!f.exists()) {
         throw new GridBrokerException("ComputeResourceList file not present");
      }
      try {
         BufferedReader bfin
            = new BufferedReader(new InputStreamReader(new FileInputStream(rlFile)));
         String nodeString = null;
         while ((nodeString = bfin.readLine()) != null) {
            // Skips comment lines and lines that are empty or hold only whitespace; every kept
            // line is trimmed before being added.
            if (nodeString.startsWith("#")
               || nodeString.equalsIgnoreCase(" ")
               || nodeString.trim().equalsIgnoreCase("")) {
            } else {
               v.add(nodeString.trim());
            }
         }
         bfin.close();
         // The file form only gathers lines; parsing, server creation and startup all happen in
         // the Collection form.
         generateComputeServerList(v);
         return;
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         throw new GridBrokerException("ComputeResourceList file not found");
      } catch (IOException e) {
         e.printStackTrace();
         throw new GridBrokerException("ComputeResourceList file cannot be opened");
      }
   }

   // This takes in the list of compute hosts in the form of a collection
   public static void generateComputeServerList(Collection hostList) throws Exception {

      // These are declared outside the loop, so an unrecognised middleware name keeps the previous
      // line's value; the price is reset for each line.
      ComputeServer cs = null;
      int mwType = ServerFactory.GLOBUS;	// globus, default if none provided
      String contactString = null;
      int price = 0;

      BrokerProperties bp = new BrokerProperties();
      ServerFactory sf = new ServerFactory(bp);

      if (hostList == null) {
         throw new Exception("Null Host List");
      }
      // Replaced before probing, so if a later line throws, the static list holds only the servers
      // started before it.
      computeServerList = new Vector();
      logger.info("generateComputeServerList(Collection) - Probing servers...");
      for (Iterator it = hostList.iterator(); it.hasNext();) {
         // Each element must be a String or this throws ClassCastException; fields are split on
         // whitespace.
         StringTokenizer st = new StringTokenizer((String) it.next());
         price = 0;
         logger.debug("generateComputeServerList(Collection) - " + "number of tokens" + st.countTokens());

         // Each line holds the fields:
         // middleware	contactString	price
         // if there is only one token it is just the contact string.
         if (st.countTokens() == 1) {
            // Always globus, whatever an earlier multi-token line named; the contact string is
            // passed twice.
            contactString = st.nextToken(); 		// globus GRAM contact string

            cs = sf.getComputeServer(ServerFactory.GLOBUS, contactString, contactString);
            logger.debug("generateComputeServerList() - Globus compute server "
               + cs.getHostname());
         } else { 		// tokens are >1 i.e.assume middleware, contactString and price provided too
            if (st.hasMoreTokens()) {
               // process string containing middleware type (globus, alchemi, etc.)
               String tmpMW = st.nextToken().toLowerCase();

               // Prefix match, so "globus4" also selects 1; any other name leaves mwType as it
               // was.
               if (tmpMW.startsWith("globus")) {
                  mwType = ServerFactory.GLOBUS;
               } else if (tmpMW.startsWith("alchemi")) {
                  mwType = ServerFactory.ALCHEMI;
               }
            }
            if (st.hasMoreTokens()) {
               // process string containing contact string
               contactString = st.nextToken(); 		// gram contact string - alchemi node config file, etc.
            }
            if (st.hasMoreTokens()) {
               // A non-integer price throws NumberFormatException, which aborts the whole list;
               // tokens after the third are ignored.
               price = Integer.parseInt(st.nextToken());		// cost-per cpu sec..
            }
	
	    cs = sf.getComputeServer(mwType, contactString, contactString);

            if(cs instanceof GlobusComputeServer) {
               logger.debug("generateComputeServerList() - Globus compute server "
                  + cs.getHostname());
            } else if (cs instanceof UnicoreComputeServer) {
	    	String gateway_url = contactString;	
    		Identity identity = new Identity(new File(bp.getProperty("UNICORE_KEYSTORE")), (bp.getProperty("UNICORE_PASSWORD")).toCharArray());
    			Reference reference = new Reference.SSL(gateway_url, identity);
    			
    			Gateway gateway = new Gateway( reference );    					
    		JobManager.listVsites(gateway);
    		Collection coll = gateway.getVsites();
    		logger.info("generateComputeServerList(Collection) - Got "
    				+coll.size()+" Vsites from gateway...");
    		// Each Vsite but the last is priced, started and added here; the last one is cs
    		// below. With no Vsites it stays the factory's server.
    		Iterator iter = coll.iterator();
    		for(int k=0;k<coll.size();k++)
    		{
    		cs = new UnicoreComputeServer(null,null);
    		VsiteTh vsite =  (VsiteTh)iter.next();
    		cs.setHostname(vsite.getName()+" at "+gateway_url);
    		((UnicoreComputeServer)cs).setVsiteTh(vsite);
    		((UnicoreComputeServer)cs).setReference(reference);
    		((UnicoreComputeServer)cs).setIdentity(identity);
               logger.debug("generateComputeServerList() - added Unicore Compute Server"
                  + cs.getHostname());
    		if (iter.hasNext()) {
    		   cs.setPricePerCpuSec(price <= 0 ? 1 : price);
    		   cs.setPricePerJob(price <= 0 ? 1 : price);
    		   cs.startup();
    		   computeServerList.add(cs);
    		}
                  }
            } else if(cs instanceof AlchemiComputeServer) {
               logger.debug("generateComputeServerList() - added Alchemi Compute Server"
                  + cs.getHostname());
            }
         }

         // No price, zero or a negative value becomes 1, e.g. "globus host 0" is charged 1.
         if (price <= 0) {
            price = 1;
         }

         logger.debug("generateComputeServerList() - setting price " 
            + price + " for server " + cs.getHostname());

         // Set the prices appropriately
         cs.setPricePerCpuSec(price);
	 // The same value is used for both the per-CPU-second and the per-job price.
	 cs.setPricePerJob(price);

         // Start the server
	 cs.startup();

         // As we reach here a server is successfully added to the list
         computeServerList.add(cs);

      } // End for over computeServers

      logger.debug("generateComputeServerList(Collection) - complete.");
   }

   /**
    * Wraps any Throwable, including Errors, so callers only see Exception.
    */
   public void process(Object o) throws Exception {
      try {
         generateComputeServerList(o);
      } catch (Throwable e) {
         throw new Exception(e);
      }
   }

   public Collection getComputeServers() {
      return getComputeServerList();
   }

   /**
    * Returns null rather than an empty collection.
    */
   public Collection getStorageServers() {
      return null;
   }

   /**
    * Returns null rather than an empty collection.
    */
   public Collection getServices() {
      return null;
   }
}
