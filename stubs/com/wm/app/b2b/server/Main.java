/*
 * The example start, a stand-in for the Integration Server host doing its part and no more: it
 * loads the package WiaSnapshotCollector from manifest.v3 in the working directory, runs its
 * startup services, invokes the service named as "folder:service" with "name=value" string
 * inputs, and prints the output pipeline.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;

public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Main folder:service [name=value ...]");
			System.exit(2);
		}
		PackageManager.loadPackage("WiaSnapshotCollector", new File("manifest.v3"));

		IData xInput = IDataFactory.create();
		IDataCursor xInput_CUR = xInput.getCursor();
		for (int xIdx = 1; xIdx < args.length; xIdx++) {
			int xEquals = args[xIdx].indexOf('=');
			xInput_CUR.insertAfter(args[xIdx].substring(0, Math.max(xEquals, 0)), args[xIdx].substring(xEquals + 1));
		}
		try {
			print("", Service.doInvoke(NSName.create(args[0]), xInput));
		} catch (ServiceException e) {
			System.err.println("ServiceException: " + e.getMessage());
			System.exit(1);
		}
	}

	private static void print(String indent, IData data) {
		IDataCursor xData_CUR = data.getCursor();
		while (xData_CUR.next()) print(indent, xData_CUR.getKey(), xData_CUR.getValue());
	}

	private static void print(String indent, String key, Object value) {
		if (value instanceof IData) {
			System.out.println(indent + key);
			print(indent + "  ", (IData) value);
		} else if (value instanceof Object[]) {
			Object[] xItems = (Object[]) value;
			for (int xIdx = 0; xIdx < xItems.length; xIdx++) print(indent, key + "[" + xIdx + "]", xItems[xIdx]);
		} else {
			System.out.println(indent + key + " = " + value);
		}
	}
}
