// Stand-in for the UNICORE client's Identity (served by no registry): the user's keystore, opened
// with its password.
package com.fujitsu.arcon.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public class Identity {

   private KeyStore keyStore;

   public Identity(File keystore, char[] password) throws Exception {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      InputStream in = new FileInputStream(keystore);
      try {
         keyStore.load(in, password);
      } finally {
         in.close();
      }
   }

   public KeyStore getKeyStore() {
      return keyStore;
   }
}
