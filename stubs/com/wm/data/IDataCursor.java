/*
 * Stand-in for the Integration Server's IDataCursor (the host's API): a position in an IData,
 * standing before the first pair when new.
 */
package com.wm.data;

public class IDataCursor {

	private final IData data;
	private int index = -1;

	IDataCursor(IData data) {
		this.data = data;
	}

	/** Moves onto the first pair with this key; stays where it is when there is none. */
	public boolean first(String key) {
		int xFound = data.keys.indexOf(key);
		if (xFound < 0) return false;
		index = xFound;
		return true;
	}

	public boolean next() {
		if (index + 1 >= data.keys.size()) return false;
		index++;
		return true;
	}

	public String getKey() {
		return data.keys.get(index);
	}

	public Object getValue() {
		return data.values.get(index);
	}

	void setValue(Object value) {
		data.values.set(index, value);
	}

	void delete() {
		data.keys.remove(index);
		data.values.remove(index);
		index--;
	}

	/** Inserts a pair after the current one and moves onto it. */
	public void insertAfter(String key, Object value) {
		index++;
		data.keys.add(index, key);
		data.values.add(index, value);
	}

	void last() {
		index = data.keys.size() - 1;
	}

	/**
	 * Empty in this stub, whereas the host's destroy releases the cursor, which must not be used
	 * afterwards.
	 */
	public void destroy() {
	}
}
