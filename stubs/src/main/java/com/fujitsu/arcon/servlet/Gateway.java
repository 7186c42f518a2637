// Stand-in for the UNICORE client's Gateway (served by no registry): a gateway and the Vsites
// JobManager.listVsites found behind it.
package com.fujitsu.arcon.servlet;

import java.util.Collection;
import java.util.Vector;

public class Gateway {

   Vector vsites = new Vector();

   public Gateway(Reference reference) {
   }

   public Collection getVsites() {
      return vsites;
   }
}
