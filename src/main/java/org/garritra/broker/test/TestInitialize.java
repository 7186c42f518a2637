/*
 * Signs on once with a grid proxy built from a proxy-file path, a user key, a certificate and a
 * passphrase, and prints the stack trace if sign-on fails.
 */
package org.garritra.broker.test;

import gallelor.GridProxy;

public class TestInitialize {
	/**
	 * Main starts here
	 */
	public static void main(String[] args) {

		GridProxy gp = new GridProxy(512, 24 * 60 * 60,
					"C:\\DOCUME~1\\user3\\LOCALS~1\\Temp\\x509up_u500",
					"C:\\_globus\\userkey.pem", "C:\\_globus\\usercert.pem",
					"<PASSPHRASE>");
		try {
			gp.signOn();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
