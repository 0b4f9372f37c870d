package wia.isspscoll;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;

import wia.isspscoll.repository.manifest;

/**
 * Does the host's part for the tests: loads the package once, on a configuration folder emptied
 * first, and invokes services by name.
 */
public final class Host {

	static {
		try {
			// Deletes whichever folder the property already names, else the default, so each run
			// starts without files that earlier runs saved.
			manifest.deleteDir(new File(System.getProperty("ecosys.config.dir", "target/test-config")));
			// Set before loading, since loadPackage runs the package's startup services at once.
			System.setProperty("ecosys.config.dir", "target/test-config");
			PackageManager.loadPackage("WiaSnapshotCollector", new File("manifest.v3"));
		} catch (Exception e) {
			// The first use of Host then fails with this error, and later uses in the same JVM
			// fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A record of the given key, value, key, value... pairs. */
	public static IData record(Object... pairs) {
		IData xResult = IDataFactory.create();
		IDataCursor xResult_CUR = xResult.getCursor();
		// Needs an even count of arguments with String keys: an odd count throws
		// ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
		for (int xIdx = 0; xIdx < pairs.length; xIdx += 2) xResult_CUR.insertAfter((String) pairs[xIdx], pairs[xIdx + 1]);
		return xResult;
	}

	public static IData invoke(String service, Object... pairs) throws ServiceException {
		return Service.doInvoke(NSName.create(service), record(pairs));
	}

	public static Object get(IData data, String key) {
		return IDataUtil.get(data.getCursor(), key);
	}
}
