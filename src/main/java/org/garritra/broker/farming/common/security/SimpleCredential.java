/*
 * Holds a user name and password, which SSHDispatcher reads to open its SSH session.
 */
package org.garritra.broker.farming.common.security;

/**
 * A user name and password.
 */
public class SimpleCredential {

	private String username;

	private String password;

	public SimpleCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
