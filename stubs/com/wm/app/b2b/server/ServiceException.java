/*
 * Stand-in for the Integration Server's ServiceException (the host's API).
 */
package com.wm.app.b2b.server;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
