// Stand-in for a UNICORE Vsite behind a gateway (a server that commands other machines, not
// rebuilt here): the jobs the engine hands it run on this machine, as a fork server's do, under
// <java.io.tmpdir>/unicore.
package org.garritra.broker.farming.unicore;

import java.io.File;

import org.garritra.broker.farming.common.dispatchers.Dispatcher;
import org.garritra.broker.farming.common.dispatchers.LocalDispatcher;
import org.garritra.broker.farming.fork.ForkComputeServer;

import com.fujitsu.arcon.servlet.Identity;
import com.fujitsu.arcon.servlet.Reference;
import com.fujitsu.arcon.servlet.VsiteTh;

public class UnicoreComputeServer extends ForkComputeServer {

   static final String DIR = new File(System.getProperty("java.io.tmpdir"), "unicore").getPath();

   public UnicoreComputeServer(String hostname, Dispatcher dispatcher) {
      super(hostname, dispatcher != null ? dispatcher
            : new LocalDispatcher(DIR + "/staging", DIR + "/work"));
   }

   public void setVsiteTh(VsiteTh vsite) {
   }

   public void setReference(Reference reference) {
   }

   public void setIdentity(Identity identity) {
   }
}
