// Stand-in for the UNICORE client's Reference (served by no registry): the address of a gateway.
package com.fujitsu.arcon.servlet;

public class Reference {

   /** A gateway reached over SSL with the user's identity. */
   public static class SSL extends Reference {

      public SSL(String url, Identity identity) {
      }
   }
}
