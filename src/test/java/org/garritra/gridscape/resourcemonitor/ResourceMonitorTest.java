/*
 * Starts ResourceMonitor as a separate JVM and watches the database for what it changes. Tests
 * that need the database make their own DBQuerier and add resources through add(), which records
 * each id for tearDown to delete. tearDown loops over created before its null check on q, and
 * created stays empty in tests that never set q. start() launches the java binary from java.home
 * with a given classpath and working directory, writing both output streams to one file. run()
 * waits up to 30 s and requires exit code 1. The polling tests pass -p 5000, poll the rows until
 * they change, then destroy the process.
 */
package org.garritra.gridscape.resourcemonitor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.garritra.gridscape.core.Country;
import org.garritra.gridscape.core.Location;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.data.DBQuerier;
import org.junit.After;
import org.junit.Test;

/**
 * ResourceMonitor as started from the command line, against the database and the MDS and GT4 index
 * stand-ins that stubs/services starts. 127.0.0.2 is this machine, where no MDS or index listens.
 */
public class ResourceMonitorTest {
	DBQuerier q;
	List<Integer> created = new ArrayList<>();

	@After
	public void tearDown() throws Exception {
		for (int id : created)
			q.deleteResource(id);
		if (q != null)
			q.disconnect();
	}

	/**
	 * Gives the location a Country with no fields set and sets the online flag before the monitor
	 * starts, so the test can see the monitor flip it.
	 */
	int add(String host, String type, boolean online) {
		Resource r = new Resource();
		r.setHostname(host);
		r.setDescription("monitor test");
		r.setType(type);
		Location l = new Location();
		l.setCountry(new Country());
		r.setLocation(l);
		int id = q.createResource(r);
		created.add(id);
		q.setOnline(id, online);
		return id;
	}

	Resource read(int id) {
		return (Resource) q.getResources().get(Integer.toString(id));
	}

	static Process start(File dir, File out, String... args) throws Exception {
		return start(System.getProperty("java.class.path"), dir, out, args);
	}

	static Process start(String classPath, File dir, File out, String... args) throws Exception {
		// Uses the java binary of the running JVM and, through the shorter overload, the test's
		// own classpath.
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				classPath, ResourceMonitor.class.getName()));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout puts messages such as "Bad gatherer type!" into the same
		// output file.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
	}

	static String run(File dir, String... args) throws Exception {
		File out = File.createTempFile("monitor", ".out");
		Process p = start(dir, out, args);
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		// Exit code 1 is expected for every run here: help, an unknown option, and an unreachable
		// database.
		assertEquals(1, p.exitValue());
		return Files.readString(out.toPath());
	}

	@Test
	public void monitorGathersEachTypeAndMarksOnlineOrOffline() throws Exception {
		q = new DBQuerier();
		int gt2 = add("localhost", "GT2", false), gt4 = add("localhost", "GT4", false), ssh = add("localhost", "SSH", false);
		int bad = add("localhost", "NoSuch", false);
		int gt2Down = add("127.0.0.2", "GT2", true), gt4Down = add("127.0.0.2", "GT4", true);

		File out = File.createTempFile("monitor", ".out");
		Process p = start(new File("."), out, "-p", "5000");
		try {
			// Polls up to 120 times at 500 ms, about 60 s, until every expected state holds. The
			// process is then destroyed and awaited in finally, so it never outlives the test.
			for (int i = 0; i < 120 && !(read(gt2).isOnline() && read(gt4).isOnline() && read(ssh).isOnline()
					&& !read(gt2Down).isOnline() && !read(gt4Down).isOnline()); i++)
				Thread.sleep(500);
		} finally {
			p.destroy();
			p.waitFor();
		}
		String gt2Info = read(gt2).getInfo().getInfo();
		assertTrue(gt2Info, gt2Info.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><info><attribute>"));
		assertTrue(gt2Info, gt2Info.contains("<attribute><name>Mds-Cpu-model</name><value>Intel(R) Xeon(R) CPU</value></attribute>"));
		assertTrue(gt2Info, gt2Info.contains("<attribute><name>Mds-Cpu-Total-count</name><value>2</value></attribute>"));
		// Only the entry for the resource's own host may be stored, so text from other hosts'
		// entries, such as Opteron, must be absent.
		assertFalse("only the entry of the resource's host", gt2Info.contains("Opteron"));

		String gt4Info = read(gt4).getInfo().getInfo();
		assertTrue(gt4Info, gt4Info.contains("<info><attribute><name>MemberServiceEPR</name>"
				+ "<value>https://localhost:8443/wsrf/services/ManagedJobFactoryService</value></attribute>"));
		assertTrue(gt4Info, gt4Info.contains("<attribute><name>TotalCPUs</name><value>2</value></attribute>"));

		assertTrue(read(ssh).isOnline());
		// SSH resources are marked online but get an empty info string.
		assertEquals("", read(ssh).getInfo().getInfo());
		assertFalse(read(gt2Down).isOnline());
		assertFalse(read(gt4Down).isOnline());
		assertFalse(read(bad).isOnline());
		assertTrue(Files.readString(out.toPath()).contains("Bad gatherer type!"));
	}

	@Test
	public void gt4StylesheetIsFoundInClassPathDirectoryWithSpace() throws Exception {
		q = new DBQuerier();
		int gt4 = add("localhost", "GT4", false);
		// A directory named "with space" is put ahead of the test classpath with its own copy of
		// the stylesheet. This checks that the monitor still finds it when the path contains a
		// space.
		File xslDir = new File(Files.createTempDirectory("monitor").toFile(), "with space");
		xslDir.mkdir();
		try (InputStream in = ResourceMonitor.class.getResourceAsStream("/GT4InfoGatherer.xsl")) {
			Files.copy(in, new File(xslDir, "GT4InfoGatherer.xsl").toPath());
		}
		Process p = start(xslDir + File.pathSeparator + System.getProperty("java.class.path"), new File("."),
				File.createTempFile("monitor", ".out"), "-p", "5000");
		try {
			// Polls up to 60 times at 500 ms until the info text is no longer null.
			for (int i = 0; i < 60 && read(gt4).getInfo().getInfo() == null; i++)
				Thread.sleep(500);
		} finally {
			p.destroy();
			p.waitFor();
		}
		String info = read(gt4).getInfo().getInfo();
		assertTrue(info, info.contains("<attribute><name>TotalCPUs</name><value>2</value></attribute>"));
	}

	@Test
	public void helpAndBadOptionPrintUsageAndStop() throws Exception {
		// -h must print the usage and stop before anything is started.
		String help = run(new File("."), "-h");
		assertTrue(help, help.startsWith("usage: java ResourceMonitor"));
		assertTrue(help, help.contains("-p,--poll-time <time>"));
		assertFalse(help.contains("Starting"));

		String bad = run(new File("."), "-x");
		assertTrue(bad, bad.contains("Unrecognized option: -x"));
		assertTrue(bad, bad.contains("usage: java ResourceMonitor"));
		assertFalse(bad.contains("Starting"));
	}

	@Test
	public void stopsWhenDatabaseCannotBeReached() throws Exception {
		File dir = Files.createTempDirectory("monitor").toFile();
		// The properties file in the temp working directory points at a connection string where no
		// database answers. The monitor must print its message and exit before announcing that it
		// started.
		Files.writeString(new File(dir, "GridscapeDB.properties").toPath(), "DRIVER=com.mysql.jdbc.Driver\n"
				+ "CONNECTION_STRING=jdbc:mysql://localhost:1/gridscape\nUSER=gridscape\nPWD=gridscape\n");
		String out = run(dir, "-p", "5000");
		assertTrue(out, out.contains("Cannot connect to database. Exiting."));
		assertFalse(out.contains("Resource Monitor Started"));
	}
}
