/*
 * Stand-in for the Integration Server's Service (the host's API). doInvoke runs the host's
 * built-in services that the package calls from a table, and any other "folder:service" as the
 * public static method service(IData) of the class named folder. Every $alias of pub.remote:invoke
 * names this same stand-in server: no network call is made.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Service {

	/** The running service's entry; its package is the one the stand-in host loaded. */
	public static class Entry {
		public Package getPackage() {
			return PackageManager.loaded;
		}
	}

	/** The session; the system property isspscoll.user names its user, Administrator by default. */
	public static class Session {
		public User getUser() {
			return new User(System.getProperty("isspscoll.user", "Administrator"));
		}
	}

	private interface Builtin {
		void run(IData pipeline, IDataCursor cursor) throws Exception;
	}

	private static final Map<String, Builtin> BUILTINS = new HashMap<String, Builtin>();

	static {
		BUILTINS.put("pub.utils:generateUUID", (pipeline, cursor) ->
			IDataUtil.put(cursor, "UUID", UUID.randomUUID().toString()));
		// Runs $service locally whatever the $alias, unlike webMethods pub.remote:invoke, which
		// calls the remote server the alias names.
		BUILTINS.put("pub.remote:invoke", (pipeline, cursor) ->
			doInvoke(NSName.create(IDataUtil.getString(cursor, "$service")), pipeline));
		BUILTINS.put("wm.server.packages:packageList", (pipeline, cursor) -> {
			List<IData> xList = new ArrayList<IData>();
			for (Package xPackage : PackageManager.getPackages()) {
				IData xItem = IDataFactory.create();
				IDataCursor xItem_CUR = xItem.getCursor();
				xItem_CUR.insertAfter("name", xPackage.getName());
				xItem_CUR.insertAfter("enabled", String.valueOf(xPackage.isEnabled()));
				xList.add(xItem);
			}
			IDataUtil.put(cursor, "packages", xList.toArray(new IData[0]));
		});
		BUILTINS.put("wm.server.packages.adminui:packageInfo", (pipeline, cursor) -> {
			Package xPackage = PackageManager.getPackage(IDataUtil.getString(cursor, "package"));
			if (null != xPackage) IDataUtil.put(cursor, "version", xPackage.getProperty("version"));
		});
	}

	public static Entry getServiceEntry() {
		return new Entry();
	}

	public static Session getSession() {
		return new Session();
	}

	public static IData doInvoke(String folder, String service, IData input) throws ServiceException {
		return doInvoke(NSName.create(folder + ':' + service), input);
	}

	public static IData doInvoke(NSName name, IData input) throws ServiceException {
		IData xPipeline = (null == input) ? IDataFactory.create() : input;
		try {
			Builtin xBuiltin = BUILTINS.get(name.toString());
			if (null != xBuiltin) {
				xBuiltin.run(xPipeline, xPipeline.getCursor());
			} else {
				Class.forName(name.getInterfaceName()).getMethod(name.getNodeName(), IData.class).invoke(null, xPipeline);
			}
			return xPipeline;
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			throw new ServiceException("Unknown service: " + name);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ServiceException) throw (ServiceException) e.getCause();
			throw new ServiceException(e.getCause());
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
}
