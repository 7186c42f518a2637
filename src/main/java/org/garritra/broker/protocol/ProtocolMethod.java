package org.garritra.broker.protocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;

public class ProtocolMethod {
	private final Logger logger = Logger.getLogger(ProtocolMethod.class);
	/**
	 * globus[k] maps to nimrod[k], so both arrays must keep the same length and order;
	 * "unsubmitted" becomes "ready" and both "active" and "submitted" become "exec".
	 */
	private static String[] globus= {"active","pending","failed","done","unsubmitted", "submitted"};
	private static String[] nimrod= {"exec","wait","fail","done","ready", "exec"};
	private GarritraFarmingEngine engine=null;
	/**
	 * These fields are static, so every ProtocolMethod instance shares one deadline, budget and
	 * set of monitor times.
	 */
	private static float budget;
	private String retref="";
	private static String deadline="";
	private static String starttime="";
	private static String deltatime="";
	private static String currenttime="";
	
	public ProtocolMethod(GarritraFarmingEngine f)
	{
		engine=f;
	}
	//returns the server status alive or dead. The servers are ComputeServers. 
	//If the specified server is not found, node s0 is reported with the status of the last server checked
	public String getserverinfo(String sid) {
		boolean foundserver=false;
		String reply=null;
		Collection servers=engine.getServers();
		Iterator itr= servers.iterator();
		ComputeServer cs= null;
		String st=null;
		while (itr.hasNext()) {
			cs=(ComputeServer)itr.next();
			String id= cs.getServerID().trim();
			boolean alive = cs.isAlive();
			if (alive) st = "alive";
			else st = "dead";
			if(id.equals(sid)) {
				foundserver=true;
				reply= "node "+sid+" "+"host"+" "+cs.getHostname()+" "+"user"+" "+cs.getOS()+" "+"status"+" "+st+'\n';
				break;
			}
			
		}//end while
		// With an empty server collection st is still null, so the reply reads "status null".
		if(foundserver==false) reply= "node s0"+" "+"host"+" "+"host0.example"+" "+"user"+" "+"none"+" "+"status"+" "+st+'\n';
		
		return reply;
	}
	//public String getjobinfo(String jid)
	//returns the job id and its status. The jobs are GarriTra jobs
	//if the specified job has no server yet, we return job status as 'ready' and
	//server id as 's-1'. The status of the job is inferred by mapping the native status - Globus to the native status of
	//Nimrod.
	public String getjobinfo(String jid) {
		Collection jobc=null;
		String reply=null;
		boolean foundjob=false;
		jobc= engine.getJobs();
		Iterator itr= jobc.iterator();
		Job jnext= null;
		String finstat=null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
				String id= jnext.getJobID().trim();
				if(id.equals(jid)) {
					foundjob=true;
					ComputeServer cs = jnext.getServer();
					if (cs==null) {
						
						reply="job "+jid+" "+"status"+" "+"ready"+" "+"host"+" "+"none"+" "+"server"+" "+"s-1"+" "+"time"+" "+"none"+'\n';
						break;
					}
					String status=jnext.getStatusString().trim();
					String os = cs.getOS();
					for (int k=0;k<globus.length;k++) {
						if(globus[k].equals(status)) {
							finstat=nimrod[k];
							String time = " ";
							long t = 0;
							// Any exception keeps time as far as it got, at least " ", and the reply
							// is still built.
							try{
								String submitted = jnext.getJobSubmittedTimestamp();
								// The completed timestamp is read only when getJobStatus() returns
								// 4; otherwise a single space stands in, which the replace turns
								// into a dot.
								String completed = jnext.getJobStatus() != 4 ? " " : jnext.getJobCompletedTimestamp();
								time = submitted + "..to.." + completed;
								// Spaces become dots so the time field stays one token in the
								// space-separated reply; submitted "x y" with no completion gives
								// "x.y..to...", then "(n sec)" without the space.
								time = time.replace(' ','.');
								t = jnext.returnWallClockTimeTaken();
								// Wall-clock time is in milliseconds and is truncated to whole
								// seconds, so 1999 ms reports 1sec.
								t = t/1000;
								time = time +  "(" + t + "sec)";
							} catch (Exception e) {
							}	
							reply="job "+jid+" "+"status"+" "+finstat+" "+"host"+" "+os+" "+"server"+" "+cs.getServerID()+" "+"time"+" "+time+'\n';
							break;
						}
					
					}
				// Only the first job with a trimmed matching id is examined; if its status is none
				// of the six table entries, reply stays null and null is returned.
				break;		
				}
					
		}// end of while
		if(foundjob==false) reply="job "+jid+" "+"status"+" "+finstat+" "+"host"+" "+"none"+" "+"server"+" "+"s0"+" "+"time"+" "+"none"+'\n';
		return reply;
	}//end of getjobinfo()
	
	public String getjoboutput(String jid) {
		String ret="";
		Job j;
		Collection jobs=engine.getJobs();
		Iterator it=jobs.iterator();
		while(it.hasNext()) {
			j=(Job)it.next();
			// Ids match case-insensitively here, unlike getjobinfo; a matching job with null
			// output is skipped and the search goes on, and "" is returned if none qualifies.
			if(j.getJobID().equalsIgnoreCase(jid))
				if(j.getJobOutput()!=null) {
					ret=j.getJobOutput().toString();
					break;
				}
		}
		return ret;
	}
	private String readFile(String fn) {
		BufferedReader in;
		StringBuffer sb=new StringBuffer();
		try {
			in = new BufferedReader(new FileReader(fn));
			String strTemp;
			
			while( (strTemp = in.readLine()) != null) {
				// readLine drops line terminators, so the lines are joined with no separator.
				sb.append(strTemp);
			}
			in.close();
		}catch (IOException ie){
		logger.error("readFile(String)"+ie.getMessage());
		}
		return sb.toString();
	}
		//public String getreadyjobs()
		//returns the job ids of all jobs which are unsubmitted
		//which is mapped to ready status
		//jobids are separated by a white space
	public String getreadyjobs() {
		Collection jobc= engine.getJobs();
		String jcol="";
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String jid= jnext.getJobID();
				String sts=jnext.getStatusString().trim();
				// A blank status also counts as ready; the status is trimmed here but not in
				// getdonejobs or getfailjobs.
				if(sts.equals("unsubmitted")||sts.equals("")) {
					jcol=jcol+jid+" ";
				}
					
		}// end of while
		jcol=jcol+'\n';
		return jcol;
	}
	//public String getdonejobs()
	//returns the job ids of all jobs which are finished
	//which is mapped to done status
	//jobids are separated by a white space
	public String getdonejobs() {
		boolean found=false;
		Collection jobc= engine.getJobs();
		String jcol="";
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String jid= jnext.getJobID();
				String sts= jnext.getStatusString();
				if(sts.equals("done")){
					found=true;
					jcol=jcol+jid+" ";
				}
		}// end of while
		// With no match the reply is " \n", while getreadyjobs and getexecjobs reply "\n".
		if(found==false) jcol=jcol+" ";
		jcol=jcol+'\n';
		return jcol;
	}
	//public String getfailjobs()
	//returns the job ids of all jobs which are failed
	//which is mapped to fail status
	//jobids are separated by a white space
	public String getfailjobs() {
		boolean found=false;
		Collection jobc= engine.getJobs();
		String jcol="";
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String jid= jnext.getJobID();
				String sts=jnext.getStatusString();
				if(sts.equals("failed")) {
					found=true;
					jcol=jcol+jid+" ";
				}
		}// end of while
		if(found==false) jcol=jcol+" ";
		jcol=jcol+'\n';
		return jcol;
	}
	
	//public String getexecjobs()
	//returns the job ids of all jobs which are executing
	//which is mapped to exec status
	//jobids are separated by a white space
	
	public String getexecjobs() {
		Collection jobc= engine.getJobs();
		String jcol="";
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String jid= jnext.getJobID();
				String sts=jnext.getStatusString();
				// Both pending and submitted match the "exec" entries of the status table.
				if(sts.equals("active")|| sts.equals("pending")|| sts.equals("submitted")) { //pending jobs are listed as executing too
					jcol=jcol+jid+" ";
				}
		}// end of while
		jcol=jcol+'\n';
		return jcol;
	}
	public String getserverkey(String sid) {
		String skey = null;
		Collection sr = engine.getServers();
		Iterator it = sr.iterator();
		// This default is returned when no server matches; a match returns only the price per CPU
		// second and a newline.
		skey = "server " + sid + " costpercpusec " + "-1" + " costperjob " + " -1" + '\n';
		while(it.hasNext()) {
			ComputeServer cs = (ComputeServer) it.next();
			if(cs.getServerID().equalsIgnoreCase(sid)) {
				
				skey = cs.getPricePerCpuSec()  + "\n";
				break;
			}
		}
		return skey;
	}
	
	
	public String getkeygridmonitorstarttime() {
		return  starttime + '\n'; 
	}
	public String getkeygridmonitordeltatime() {
		return deltatime + '\n';
	}
	public String getkeygridmonitorcurrenttime() {
		return currenttime + '\n';
	}
	
	public String getkeyfeasibility() {
	    String rt = null;
	    if(engine.isFeasible()) rt = "Yes\n";
	    else rt ="No\n";
	    return rt;
	}	
	public String director() {
		return "OK\n";
	}
	//public String start()
	//This method's utility is to start scheduling
	//returns message to indicate whether scheduling was able to start
	public String start() {
		String rt="";
		try {
			engine.schedule();
			rt="OK\n";
		}catch (Exception e) {
			rt="ERROR: Couldnot start scheduling";
		}
		return rt;
	}
	//public String response(String response)
	//Stores the given response and returns it
	public String response(String rsp) {
		
		retref=rsp;
		return retref;
	}
	//public String getjobs()
	//This method's utility is to return all jobs.
	//returns job ids separated by a space
	public String getjobs() {
		Collection jobc= engine.getJobs();
		String jcol="";
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String jid= jnext.getJobID();
				jcol=jcol+jid+" ";
		}// end of while
		
		jcol=jcol+'\n';
		return jcol;
	}
	//public String getservers()
	//This method's utility is to return all servers allotted by GarriTra
	//returns server ids separated by a space
	public String getservers() {
		Collection servers=engine.getServers();
		Iterator itr= servers.iterator();
		ComputeServer cs= null;
		String scol="";
		while (itr.hasNext()) {
			cs=(ComputeServer)itr.next();
			String sid= cs.getServerID();
				scol=scol+sid+" ";
		}// end of while
		
		scol=scol+'\n';
		return scol;
	}
	//public String stop()
	//It used to stop the schedular from scheduling the executable.
	//returns the status of this operation
	public String stop() {
		String rt="";
		try {
			// Unlike shutdown, stop keeps engine, so this instance can still answer later calls.
			engine.terminate();
			
			rt="OK\n";
		}
		catch (Exception e) {
			logger.error("stop(): "+e.getMessage());
			rt="ERROR: Couldnot stop scheduling";
		}
		return rt;
	}
	public String setkeydeadline(String deadline) {
		try {
			// The deadline arrives as seconds since the epoch, so "60" becomes 60000 ms; it is
			// formatted in the default time zone.
			Date tempDate = new Date(Long.parseLong(deadline)*1000);
			SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
			String sDeadline = df.format(tempDate);
			ProtocolMethod.deadline = sDeadline;
			engine.setDeadline(sDeadline);
			return "OK\n";
		} catch(GridBrokerException | NumberFormatException gbe) {
			logger.error("setkeydeadline(String)"+ gbe.getMessage());
			return "ERROR: Couldnot set deadline\n";
		}
	}
	public String setkeyschedule(String minimise) {
		try {			
			// Single quotes are stripped, so "'x'" becomes "x".
			minimise = minimise.replaceAll("'", "");

			engine.getScheduler().setAlgorithm(minimise);
			return "OK\n";
		} catch(Exception e) {
			logger.error("setkeyschedule(String) "+e.getMessage());
			return "ERROR: Couldnot set schedule algorithm\n";
		}
	}
	public String setkeybudget(String budget) {
		try {
			ProtocolMethod.budget = Float.parseFloat(budget);
			engine.setBudget(ProtocolMethod.budget);
			return "OK\n";
		} catch(Exception e) {
			logger.error("setkeybudget(String) "+e.getMessage());
			return "ERROR: Couldnot set budget\n";
		}
	}
	public String getkeydeadline() {
		String dd="\n";
		try {
			budget = engine.getBudget();
			// getDeadline() is in milliseconds and is divided back to seconds, the same unit
			// setkeydeadline accepts.
			ProtocolMethod.deadline = Long.toString(engine.getDeadline()/1000);
			// Reply shape: OK{ 'minimise' : 'a', 'budget' : 1.5, 'deadline' : 60}. On
			// GridBrokerException only "\n" is returned.
			dd="OK{ 'minimise' : '"+engine.getScheduler().getAlgorithm()+"', 'budget' : "+budget+
					", 'deadline' : "+ProtocolMethod.deadline+"}"+"\n";
		} catch(GridBrokerException ge) {
			logger.error("getkeydeadline()"+ge.getMessage());
		}
		return dd;
	}
	public String getkeybudgetspent() {
		try {
			
			String b=engine.getBudgetSpent()+"";
			if(b!=null) {
				// This overwrites the static budget that getkeydeadline also reports; if parsing
				// fails, the previous budget value is returned.
				budget=Float.parseFloat(b);
				logger.debug("Budget is "+b);
			}
			else {
				budget=0;
				logger.debug("Budget is zero");
			}
			
		} catch(Exception e) {
			logger.error("getkeybudgetspent()"+e.getMessage());
		}
		return budget+ "" + '\n';
	}
	public String setkeygridmonitorstarttime(String line) {
		starttime=line;
		return "OK\n";
	}
	public String setkeygridmonitordeltatime(String line) {
		deltatime=line;
		return "OK\n";
	}
	public String setkeygridmonitorcurrenttime(String line) {
		currenttime=line;
		return "OK\n";
	}
	public String setjobwait(String jid) {
		Collection jobc= engine.getJobs();
		Iterator itr= jobc.iterator();
		Job jnext= null;
		while (itr.hasNext()) {
			jnext= (Job)itr.next();
			String id= jnext.getJobID();
			// There is no break, so every job with this id is reset, and "OK" is returned even
			// when none matches.
			if(jid.equals(id)) jnext.setJobStatus(0);
		}// end of while
		return "OK\n";
	}
	public String shutdown() {
		String rt="";
		try {
			engine.terminate();
			// After shutdown engine is null, so any later call on this instance that uses engine throws
			// NullPointerException.
			engine=null;
			rt="OK\n";
			
		}catch (Exception e) {
			rt="ERROR: Couldnot shutdown scheduler";
			logger.error("shutdown() - Shutdown method called: "+e.getMessage());
		}
		return rt;
	}
}
