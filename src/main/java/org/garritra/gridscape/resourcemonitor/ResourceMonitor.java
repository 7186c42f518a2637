package org.garritra.gridscape.resourcemonitor;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;
import org.garritra.gridscape.core.data.DBQuerier;

/**
 * The ResourceMonitor keeps information in the database about resources up to
 * date
 * 
 */
public class ResourceMonitor {
	/**
	 * Maps each resource id to the last gatherer thread started for it.
	 */
	private static Hashtable threads = new Hashtable();

	/**
	 * Pause in milliseconds after each full pass; the -p/--poll-time option replaces it. Each
	 * resource also adds a 2000 ms pause, so 10 resources give a cycle of 200000 + 20000 = 220000
	 * ms.
	 */
	private static long POLL_TIME = 200000;

	private static final long THREAD_GRACE_PERIOD = 2000;

	public static void main(String[] args) {
		if (!parseCLI(args))
			System.exit(1);

		// TODO: functionalize/objectify all of this (is it a thread?)
		System.out.println("Starting Resource Monitor... ");

		Map resources = null;
		DBQuerier querier = null;

		try {
			querier = new DBQuerier();
		} catch (Exception e) {
			System.err.println("Cannot connect to database. Exiting.");
			System.exit(1);
		}

		System.out.println("Resource Monitor Started... ");

		// Never exits. An exception during a pass is logged, and the next pass starts at once
		// without the poll pause.
		while (true) {
			try {
				resources = querier.getResources();
				
				for (Iterator iter = resources.values().iterator(); iter.hasNext();) {
					Resource r = (Resource) iter.next();

					// check if this thread is already running
					Thread previous = (Thread) threads.get(Integer.valueOf(r.getID()));

					// A gatherer still running from the last cycle is interrupted, but the new
					// thread starts either way. The old one stops only if its code responds to
					// interruption.
					if (previous != null && previous.isAlive()) {
						// previous thread should be terminated
						System.out.println("**** still gathering info from " 
								+ r.getHostname() + ". Aborting and performing new query.");
						
						try {
							previous.interrupt();
						} catch (Exception e) {
						}
					}

					System.out.println("**** new query on " + r.getHostname() + ".");

					// create an infogatherer object to handle information
					// gathering
					Thread t = new Thread(new InfoGathererThread(r),
							r.getHostname());
					
					t.start();
					// Replaces the entry, so only the newest thread per resource is tracked.
					threads.put(Integer.valueOf(r.getID()), t);

					// space the gatherer threads out a little
					Thread.sleep(THREAD_GRACE_PERIOD);
				}

				Thread.sleep(POLL_TIME);
			} catch (Exception e) {
				System.err.println("Error updating resource information");
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Parse the command line for options
	 */
	private static boolean parseCLI(String[] args) {
		Options options = new Options();
		
		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("prints this message");
		options.addOption(OptionBuilder.create("h"));

		OptionBuilder.withLongOpt("poll-time");
		OptionBuilder.withArgName("time");
		OptionBuilder.hasArg();
		OptionBuilder.withValueSeparator('=');
		OptionBuilder.withDescription("time to wait (in milliseconds) between queries to the same resource.  Default 200000");
		options.addOption(OptionBuilder.create("p"));
		
		// command line options
		CommandLineParser parser = new PosixParser();
		HelpFormatter formatter = new HelpFormatter();

		try {
			CommandLine line = parser.parse(options, args);

			if (line.hasOption("h")) {
				formatter.printHelp("java ResourceMonitor", options);
				return false;
			}
			
			if (line.hasOption("p")) {
				// A non-numeric value throws NumberFormatException, handled as a ParseException.
				POLL_TIME = Long.parseLong(line.getOptionValue("p"));
			}
			
			return true;

		} catch (ParseException | NumberFormatException e) {
			System.err.println(e.getMessage() + "\n");
			formatter.printHelp("java ResourceMonitor", options);
			return false;
		}
	}	
	
	/*
	 * Returns the correct InfoGatherer for this resource
	 */
	private static InfoGatherer getInfoGatherer(Resource r) {
		try {
			// The resource type picks the plugin class, e.g. type "GT2" loads
			// plugins.GT2InfoGatherer. The class needs a public no-arg constructor. A load failure
			// or a class that is not an InfoGatherer gives null.
			Class c = Class.forName("org.garritra.gridscape.resourcemonitor.plugins."
							+ r.getType() + "InfoGatherer");

			Constructor cons = c.getConstructor((Class[]) null);
			Object o = cons.newInstance((Object[]) null);

			if (!(o instanceof InfoGatherer))
				return null;

			return (InfoGatherer) o;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Trivial class for running info gathering code in separate threads
	 */
	static final class InfoGathererThread implements Runnable {
		private Resource r = null;

		public InfoGathererThread(Resource r) {
			this.r = r;
		}

		public void run() {
			DBQuerier querier = null;

			try {
				InfoGatherer gatherer = getInfoGatherer(r);

				if (gatherer != null) {
					ResourceInfo info = gatherer.gatherInfo(r);
					// Each gatherer thread opens its own DBQuerier after gathering finishes.
					querier = new DBQuerier();
					
					// A null result marks the resource offline and leaves its stored info
					// unchanged.
					if (info != null) {
						querier.setOnline(r.getID(), true);
						querier.updateResourceInfo(r.getID(), info);
					}
					else {
						querier.setOnline(r.getID(), false);
					}
				} else {
					//TODO update database with "no resource"
					System.err.println("Bad gatherer type!");
				}
			} catch (Exception e) {
				// Also catches failures thrown by the gatherer itself, not only database errors.
				System.err.println("Unable to update database.");
				e.printStackTrace();
			} 
		}
	}
}
