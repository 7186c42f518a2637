/*
 * Runs two command-line entry points end to end on a two-job parameter sweep and checks the files
 * those jobs copy back. The class setup signs on once to write a proxy file at PROXY and sets
 * X509_USER_PROXY to that path before any test runs. Each test writes its own configuration file
 * into the working directory, passes the description's temp path from app() to main, and reads the
 * copied outputs. After every test, clean() first joins the job monitor threads so no job is still
 * writing, then deletes each name in MADE.
 */
package org.garritra.broker.test;

import static org.junit.Assert.*;

import gallelor.GridProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TestPhysics and TestMCopy on a two-parameter description, on the local gatekeeper (stubs/services),
 * run from the working directory as a user would; the proxy is made at TestMCopy's path.
 */
public class DescriptionJobsTest {

   static final String PROXY = "/tmp/x509up_u511";

   /**
    * X ranges over 1 and 2 and T holds one value, so the sweep yields two jobs. Job 1 echoes "1 t"
    * into out1 and copies it back as local dsc.1, which the tests read as "1 t\n" under
    * brokerOutput. The gsiftp value of 'in' only shows up as a data file in the listing test.
    */
   static final String APP = "<xpml><parameter name='X' type='integer'><range from='1' to='2'/></parameter>"
         + "<parameter name='T'><value>t</value></parameter>"
         + "<parameter name='in'><value>gsiftp://data.example/d/in</value></parameter>"
         + "<task><execute executable='echo'><arg>$X $T</arg><arg>&gt; out$X</arg></execute>"
         + "<copy><source path='out$X' relative='true'/><destination local='true' path='dsc.$X' relative='true'/></copy>"
         + "</task></xpml>";

   /**
    * Lists the configuration files the tests write, each job's description and output streams, and
    * the copied results. File.delete returns false for a missing name, so clean runs the same way
    * whichever test ran.
    */
   static final String[] MADE = { "resources.xml", "Broker.properties", "j1.xml", "j2.xml", "stdout.j1",
         "stdout.j2", "stderr.j1", "stderr.j2", "brokerOutput/dsc.1", "brokerOutput/dsc.2" };

   @BeforeClass
   public static void proxy() throws Exception {
      new GridProxy(2048, 3600, PROXY, "/home/user2/.globus/userkey.pem", "/home/user2/.globus/usercert.pem",
            "<PASSPHRASE>").signOn();
      System.setProperty("X509_USER_PROXY", PROXY);
   }

   /**
    * Joins every thread alive at this moment whose name starts with GlobusJobMonitor-, waiting at
    * most 60 s for each. A thread started after the snapshot, or one still running after its
    * timeout, is not waited for.
    */
   static void waitMonitors() throws InterruptedException {
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         if (t.getName().startsWith("GlobusJobMonitor-")) {
            t.join(60000);
         }
      }
   }

   @After
   public void clean() throws InterruptedException {
      waitMonitors();
      for (String f : MADE) {
         new File(f).delete();
      }
   }

   /**
    * The entry points take a file path, so the description is written to a temp file that is
    * deleted when the JVM exits.
    */
   static String app() throws Exception {
      File f = File.createTempFile("app", ".xml");
      f.deleteOnExit();
      Files.write(f.toPath(), APP.getBytes());
      return f.getPath();
   }

   static String read(String f) throws Exception {
      return new String(Files.readAllBytes(new File(f).toPath()));
   }

   @Test
   public void physicsRunsEveryJobOfTheSweep() throws Exception {
      // The only resource offered is the local fork jobmanager, so both jobs of the sweep run on
      // this machine.
      Files.write(new File("resources.xml").toPath(),
            "<resources><resource middleware='globus' contact='localhost/jobmanager-fork' price='5'/></resources>"
                  .getBytes());
      TestPhysics.main(new String[] { app() });
      assertEquals("1 t\n", read("brokerOutput/dsc.1"));
      assertEquals("2 t\n", read("brokerOutput/dsc.2"));
   }

   @Test
   public void mcopyRunsEachJobAndListsItsDataFiles() throws Exception {
      Files.write(new File("Broker.properties").toPath(), "SCHEDULE=default\n".getBytes());
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Prints go to a buffer so the listing can be checked, and the finally block restores the
      // real System.out even if main throws.
      System.setOut(new PrintStream(printed, true));
      try {
         TestMCopy.main(new String[] { app() });
      } finally {
         System.setOut(out);
      }
      String s = printed.toString();
      assertTrue(s, s.startsWith("# of Jobs=2\n"));
      assertTrue(s, s.contains("Variable: $X = 2\n") && s.contains("Variable: $T = t\n"));
      // The listing ends with the one data file and its host taken from the URL, both numbered
      // from 0.
      assertTrue(s, s.endsWith("File List:\n0.gsiftp://data.example/d/in\nHost List:\n0.data.example\nFinished.\n"));
      assertTrue(read("j2.xml").contains("<string>j2</string>"));
      // Joins the monitor threads again before the outputs are read, so the checks do not race the
      // copies back.
      waitMonitors();
      assertEquals("1 t\n", read("brokerOutput/dsc.1"));
      assertEquals("2 t\n", read("brokerOutput/dsc.2"));
   }
}
