/*
 * Stand-in for the Integration Server's User (the host's API).
 */
package com.wm.app.b2b.server;

public class User {

	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
