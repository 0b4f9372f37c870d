/*
 * Stand-in for the Integration Server's IDataUtil (the host's API): typed reads and writes of
 * the first pair with a given key.
 */
package com.wm.data;

public class IDataUtil {

	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	public static String getString(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return (xValue instanceof String) ? (String) xValue : null;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		return (IData) get(cursor, key);
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		return (IData[]) get(cursor, key);
	}

	public static String[] getStringArray(IDataCursor cursor, String key) {
		return (String[]) get(cursor, key);
	}

	public static boolean getBoolean(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return Boolean.TRUE.equals(xValue) || "true".equals(xValue);
	}

	/** Replaces the value of the first pair with this key, else appends a pair. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}

	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) cursor.delete();
	}
}
