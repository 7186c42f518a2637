/*
 * Checks how GarritraFarmingEngine and XPMLReader turn an application description into jobs, how
 * URL values become data files and data hosts, and which descriptions are rejected. It also checks
 * how resource lists and resources.xml become compute servers. file() writes text to a temp file,
 * and app() wraps parameters and a task body into a description. app() leaves the task tag open,
 * so each task body starts with ">", or with attributes such as " type='node'>". Each test builds
 * a fresh engine or reader, points it at a file, runs init or parse, and inspects the result.
 */
package org.garritra.broker.xpml;

import static org.junit.Assert.*;

import gallelor.CommonObjects;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.alchemi.AlchemiComputeServer;
import org.garritra.broker.farming.common.ComputeServer;
import org.garritra.broker.farming.common.GarritraFarmingEngine;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.farming.globus.GlobusComputeServer;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.NodeRequirement;
import org.garritra.broker.runfile.SubstituteCommand;
import org.junit.Test;

/** The parsing rules of application descriptions, resources.xml and resource lists. */
public class DescriptionRulesTest {

   static String file(String suffix, String text) throws Exception {
      File f = File.createTempFile("desc", suffix);
      f.deleteOnExit();
      Files.write(f.toPath(), text.getBytes());
      return f.getPath();
   }

   static String app(String parameters, String task) throws Exception {
      return file(".xml", "<xpml>" + parameters + "<task" + task + "</task></xpml>");
   }

   /**
    * Copies the local file in$X to a relative remote path 'in', then runs ./calc$X with $X and $T
    * as arguments. This lets the test see placeholders in the source, the executable and the
    * arguments.
    */
   static final String TASK = "><copy><source local='true' path='in$X'/><destination path='in' relative='true'/></copy>"
         + "<execute executable='./calc$X'><arg>$X</arg><arg>$T</arg></execute>";

   @Test
   public void parametersAreCrossedIntoJobsWhoseCommandsTakeTheirValues() throws Exception {
      GarritraFarmingEngine fe = new GarritraFarmingEngine();
      // The float range 0.1 to 0.3 in steps of 0.1 gives 3 values, and T has 2, so the cross
      // product is 6 jobs. X varies slowest: j1 is (0.1, a), j2 is (0.1, "b c"), j3 is (0.2, a),
      // and so on up to j6.
      fe.setAppDescriptionFile(app("<parameter name='X' type='float'><range from='0.1' to='0.3' step='0.1'/></parameter>"
            + "<parameter name='T'><value>a</value><value>b c</value></parameter>", TASK));
      fe.initJobs();
      Vector jobs = new Vector(fe.getJobs());
      assertEquals(6, jobs.size());
      String[] x = { "0.1", "0.1", "0.2", "0.2", "0.3", "0.3" }, t = { "a", "b c" };
      for (int i = 0; i < 6; i++) {
         Job j = (Job) jobs.get(i);
         assertEquals("j" + (i + 1), j.getJobID());
         assertEquals(x[i], j.getVariableValue("$X"));
         assertEquals(t[i % 2], j.getVariableValue("$T"));
         Hashtable values = j.getVariableValueTable();
         CopyCommand c = (CopyCommand) j.getTask().getCommands().get(0);
         ExecuteCommand e = (ExecuteCommand) j.getTask().getCommands().get(1);
         // The commands keep their placeholders, and substituteVariables fills them from the job's
         // own table. For j1, in$X becomes in0.1, while the second argument is still the literal
         // "$T".
         assertEquals("in" + x[i], SubstituteCommand.substituteVariables(c.getSource(), values));
         assertEquals("./calc" + x[i], SubstituteCommand.substituteVariables(e.getExecutable(), values));
         assertEquals("$T", e.getArguments().get(1));
         assertTrue(!c.isSourceRemote() && !c.isSourcePathRelative() && c.isDestinationRemote()
               && c.isDestinationPathRelative());
         assertFalse(j.getTask() instanceof NodeRequirement);
      }
      // Jobs one and two must hold distinct task objects, so a change to one job's commands cannot
      // reach the other.
      assertNotSame(((Job) jobs.get(0)).getTask(), ((Job) jobs.get(1)).getTask());
      XPMLReader r = new XPMLReader();
      // A node-type task with no parameters still yields exactly one job, and its task is a
      // NodeRequirement.
      r.parseXML(app("", " type='node'>"));
      assertEquals(1, r.getJobs().size());
      assertTrue(((Job) r.getJobs().get(0)).getTask() instanceof NodeRequirement);
   }

   @Test
   public void urlValuesAreDataFilesOnTheirHosts() throws Exception {
      GarritraFarmingEngine fe = new GarritraFarmingEngine();
      // There are four values: two gsiftp URLs on h1.example (one with port 2811), an srb URL on
      // h2.example and a plain path. Each value makes a job, giving 4. Only the three URLs become
      // data files, and their hosts collapse to 2 entries because the port does not make a
      // separate host.
      fe.setAppDescriptionFile(app("<parameter name='in'><value>gsiftp://h1.example/d/a</value>"
            + "<value>gsiftp://h1.example:2811/d/b</value><value>srb://h2.example/c</value><value>/local/d</value>"
            + "</parameter>", ">"));
      fe.initJobs();
      assertEquals(4, fe.getJobs().size());
      // The CommonObjects registry must hold the very same list and table objects the engine
      // returns, not copies.
      Vector files = (Vector) CommonObjects.getObject("DataFileList");
      Hashtable hosts = (Hashtable) CommonObjects.getObject("DataHostTable");
      assertSame(files, fe.getDataFileList());
      assertSame(hosts, fe.getDataHostTable());
      assertEquals(3, files.size());
      // Index 1 is the second value, so files keep the order of the values and keep the port in
      // their names.
      assertEquals("gsiftp://h1.example:2811/d/b", ((DataFile) files.get(1)).getFilename());
      assertEquals(2, hosts.size());
      assertEquals("h2.example", ((DataHost) hosts.get("h2.example")).getHostname());
   }

   @Test
   public void malformedOrMissingDescriptionsAreReported() throws Exception {
      // Each entry breaks one rule: a non-integer value for an integer parameter, a reversed
      // range, a non-numeric bound, a parameter without values, a parameter without a name, a copy
      // without a destination, an execute without an executable, a description without a task, an
      // unclosed task, and a missing file.
      String[] bad = { app("<parameter name='X' type='integer'><value>1.5</value></parameter>", ">"),
            app("<parameter name='X' type='integer'><range from='3' to='1'/></parameter>", ">"),
            app("<parameter name='X'><range from='1' to='a'/></parameter>", ">"),
            app("<parameter name='X'></parameter>", ">"), app("<parameter><value>1</value></parameter>", ">"),
            app("", "><copy><source path='a'/></copy>"), app("", "><execute/>"),
            file(".xml", "<xpml></xpml>"), file(".xml", "<xpml><task>"), "/no/such/app.xml" };
      for (String f : bad) {
         XPMLReader r = new XPMLReader();
         try {
            r.parseXML(f);
            fail(f + " read");
         } catch (GridBrokerException e) {
            // Every rejection is a GridBrokerException whose message contains the file's path, and
            // it leaves the reader with no job list at all (null).
            assertTrue(e.getMessage(), e.getMessage().contains(f));
            assertNull(r.getJobs());
         }
      }
   }

   /**
    * Reads one resource file through a fresh engine and returns a copy of its server list.
    */
   static Vector servers(String rl) throws Exception {
      GarritraFarmingEngine fe = new GarritraFarmingEngine();
      fe.setResourceDescriptionFile(rl);
      fe.initResources();
      return new Vector(fe.getServers());
   }

   @Test
   public void resourceListLinesAndResourcesXml() throws Exception {
      // Comment lines and lines of blanks or tabs are skipped, leaving 4 servers. A bare contact
      // (b.example) is Globus, and the other three lines, including the unknown middleware xyz,
      // give Alchemi servers. A price of 0 or no price both come out as 1, while 7 stays 7.
      Vector v = servers(file(".rl", "# comment\n\n \nalchemi a.example 0\n\t  \n  b.example  \nalchemi c.example 7\nxyz d.example\n"));
      assertEquals(4, v.size());
      int[] price = { 1, 1, 7, 1 };
      for (int i = 0; i < 4; i++) {
         ComputeServer s = (ComputeServer) v.get(i);
         // a bare contact is a Globus server
         assertTrue(i == 1 ? s instanceof GlobusComputeServer : s instanceof AlchemiComputeServer);
         assertEquals("abcd".charAt(i) + ".example", s.getHostname());
         assertEquals(price[i], s.getPricePerJob());
      }
      v = servers(file(".xml", "<resources><resource middleware='alchemi' contact='m.example' price='3'/>"
            + "<resource contact='n.example'/></resources>"));
      // In resources.xml the price attribute sets the price per CPU second. A resource with
      // neither middleware nor price, like n.example, becomes a Globus server.
      assertEquals(3, ((ComputeServer) v.get(0)).getPricePerCpuSec());
      assertEquals("n.example", ((ComputeServer) v.get(1)).getHostname());
      assertTrue(v.get(1) instanceof GlobusComputeServer);
      // The cases are a non-numeric price, missing files of both kinds, and an entry that has a
      // price but no middleware. All must be rejected.
      String[] bad = { file(".rl", "alchemi a.example cheap\n"), "/no/such/list.rl",
            file(".xml", "<resources><resource contact='a' price='3'/></resources>"), "/no/such/resources.xml" };
      for (String f : bad) {
         try {
            servers(f);
            fail(f + " read");
         } catch (GridBrokerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(f));
         }
      }
   }
}
