/*
 * Stand-in for the Integration Server's IDataFactory (the host's API).
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new IData();
	}
}
