/*
 * Stand-in for the Integration Server's IData (the host's API, served by no registry):
 * an ordered list of key/value pairs in which a key may repeat.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class IData {

	final List<String> keys = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}
}
