/*
 * Checks package-level services through Host: the identity and licence state getInfo reports, the
 * ACL initialize binds to the public folder, and how getFunctional's flags follow the session
 * user.
 */
package wia.isspscoll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;

import com.wm.app.b2b.server.ACLManager;
import com.wm.data.IData;

import org.junit.Test;

public class PackageTest {

	@Test
	public void getInfoGivesPackageVersionAndRefusedLicence() throws Exception {
		IData xOut = invoke("wia.isspscoll.about:getInfo");
		assertEquals("WiaSnapshotCollector", get(xOut, "packageName"));
		assertEquals("1.0", get(xOut, "packageVersion"));
		assertEquals(Boolean.FALSE, get((IData) get(xOut, "LicenseInfo"), "isValid"));
	}

	@Test
	public void initializeBindsThePublicFolder() throws Exception {
		IData xOut = invoke("wia.isspscoll.admin:initialize");
		assertArrayEquals(new String[] { "WiaServiceProfilers" }, (String[]) get(xOut, "ACLs"));
		assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.pub.isspscoll"));
	}

	@Test
	public void getFunctionalAllowsAdministratorsOnly() throws Exception {
		// With no isspscoll.user property the session user is Administrator, whom the
		// Administrators ACL lists, so both flags are expected true.
		IData xOut = invoke("wia.isspscoll.util.permissions:getFunctional");
		assertEquals(Boolean.TRUE, get(xOut, "isAllowedSetNewLicenseKey"));
		assertEquals(Boolean.TRUE, get(xOut, "isAllowedRemoveServer"));

		System.setProperty("isspscoll.user", "guest");
		try {
			xOut = invoke("wia.isspscoll.util.permissions:getFunctional");
		} finally {
			// Cleared in finally so later tests, in any class, run as Administrator again even if
			// the invoke throws.
			System.clearProperty("isspscoll.user");
		}
		assertEquals(Boolean.FALSE, get(xOut, "isAllowedSetNewLicenseKey"));
		assertEquals(Boolean.FALSE, get(xOut, "isAllowedRemoveServer"));
	}
}
