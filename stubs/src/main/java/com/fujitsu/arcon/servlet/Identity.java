// Stand-in for the UNICORE client's Identity (served by no registry): the user's keystore and its
// password, which no gateway here asks for.
package com.fujitsu.arcon.servlet;

import java.io.File;

public class Identity {

   public Identity(File keystore, char[] password) {
   }
}
