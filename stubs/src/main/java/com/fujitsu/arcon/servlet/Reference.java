// Stand-in for the UNICORE client's Reference (served by no registry): the address of a gateway.
package com.fujitsu.arcon.servlet;

public class Reference {

   private String url;

   protected Reference(String url) {
      this.url = url;
   }

   public String getURL() {
      return url;
   }

   /** A gateway reached over SSL with the user's identity. */
   public static class SSL extends Reference {

      private Identity identity;

      public SSL(String url, Identity identity) {
         super(url);
         this.identity = identity;
      }

      public Identity getIdentity() {
         return identity;
      }
   }
}
