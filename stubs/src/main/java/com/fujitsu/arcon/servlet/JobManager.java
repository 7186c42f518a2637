// Stand-in for the UNICORE client's JobManager (served by no registry). A UNICORE gateway commands
// other machines and none runs here, so listing a gateway's Vsites finds none.
package com.fujitsu.arcon.servlet;

public class JobManager {

   public static void listVsites(Gateway gateway) {
      gateway.vsites.clear();
   }
}
