// Stand-in for an Alchemi manager (a server that commands other machines, not rebuilt here): the
// jobs the engine hands it run on this machine, as a fork server's do, under
// <java.io.tmpdir>/alchemi.
package org.garritra.broker.farming.alchemi;

import java.io.File;

import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.fork.ForkComputeServer;

public class AlchemiComputeServer extends ForkComputeServer {

   static final String DIR = new File(System.getProperty("java.io.tmpdir"), "alchemi").getPath();

   public AlchemiComputeServer(String contact) {
      super(contact, new LocalDispatcher(DIR + "/staging", DIR + "/work"));
   }
}
