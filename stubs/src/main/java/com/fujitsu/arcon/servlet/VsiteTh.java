// Stand-in for the UNICORE client's VsiteTh (served by no registry): one Vsite behind a gateway.
package com.fujitsu.arcon.servlet;

public class VsiteTh {

   private String name;

   public VsiteTh(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }
}
