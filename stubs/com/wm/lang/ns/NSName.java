/*
 * Stand-in for the Integration Server's NSName (the host's API): a service name "folder:service".
 */
package com.wm.lang.ns;

public class NSName {

	private final String folder;
	private final String service;

	private NSName(String folder, String service) {
		this.folder = folder;
		this.service = service;
	}

	public static NSName create(String name) {
		int xColon = name.lastIndexOf(':');
		return new NSName(name.substring(0, Math.max(xColon, 0)), name.substring(xColon + 1));
	}

	public String getInterfaceName() {
		return folder;
	}

	public String getNodeName() {
		return service;
	}

	public String toString() {
		return folder + ':' + service;
	}
}
