/*
 * Stand-in for the Integration Server's Package (the host's API): a package the stand-in host
 * holds, with the values of its manifest.v3.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class Package {

	private final String name;
	final Map<String, String> properties = new HashMap<String, String>();

	Package(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	boolean isEnabled() {
		return !"no".equals(properties.get("enabled"));
	}
}
