package org.garritra.broker.farming.common.security;

import org.ietf.jgss.GSSCredential;

/**
 * A user's GSI proxy credential, handed to a server with ComputeServer.setUserCredential.
 */
public class ProxyCredential {

   private GSSCredential proxy;

   public ProxyCredential() {
   }

   public void setProxy(GSSCredential proxy) {
      this.proxy = proxy;
   }

   public GSSCredential getProxy() {
      return proxy;
   }
}
