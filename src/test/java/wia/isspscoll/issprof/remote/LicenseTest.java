/*
 * Checks the remote licence services through pub.remote:invoke, which Service.doInvoke runs
 * in-process whatever the $alias, so the local profiler package answers.
 */
package wia.isspscoll.issprof.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void getLicenseStatusGivesProfilerVersionAndStatus() throws Exception {
		IData xOut = invoke("wia.isspscoll.issprof.remote.license:getLicenseStatus", "$alias", "anyserver");
		// The expected version is read from the WiaServiceProfiler package the host holds rather
		// than written out.
		assertEquals(PackageManager.getPackage("WiaServiceProfiler").getProperty("version"), get(xOut, "version"));
		assertEquals("The license is not valid.", get(xOut, "message"));
		assertNull(get(xOut, "Expiration"));

		// Without $alias nothing is filled in: version and message both stay null.
		xOut = invoke("wia.isspscoll.issprof.remote.license:getLicenseStatus");
		assertNull(get(xOut, "version"));
		assertNull(get(xOut, "message"));
	}

	@Test
	public void setNewLicenseKeyPassesTheRejectionOn() throws Exception {
		try {
			invoke("wia.isspscoll.issprof.remote.license:setNewLicenseKey", "$alias", "anyserver", "key", "ABC");
			fail();
		} catch (ServiceException e) {
			// The rejected key must appear, quoted, in the exception message.
			assertTrue(e.getMessage().contains("'ABC'"));
		}
		// a blank key makes no remote call, so nothing rejects it
		invoke("wia.isspscoll.issprof.remote.license:setNewLicenseKey", "$alias", "anyserver", "key", "  ");
	}
}
