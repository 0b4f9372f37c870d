/*
 * Stand-in for the Integration Server's ServerAPI (the host's API): the error log is stderr.
 */
package com.wm.app.b2b.server;

public class ServerAPI {

	public static void logError(Throwable error) {
		error.printStackTrace();
	}
}
