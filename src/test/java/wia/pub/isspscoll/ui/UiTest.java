/*
 * Checks three UI helpers on server records keyed by $uuid and $alias: filtering by selected ids,
 * merging gathered aliases into known servers, and grouping "server,snapshot" selections by
 * server. The records are instance fields, so each test starts from fresh ones even though
 * mergeRemoteAlias changes them.
 */
package wia.pub.isspscoll.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;
import static wia.isspscoll.Host.record;

import com.wm.data.IData;

import org.junit.Test;

public class UiTest {

	private final IData mServerA = record("$uuid", "a", "$alias", "alias-a");
	private final IData mServerB = record("$uuid", "b", "$alias", "alias-b");
	private final IData mServerC = record("$uuid", "c", "$alias", "alias-c");
	private final IData[] mServers = { mServerA, mServerB, mServerC };

	@Test
	public void filterServersKeepsTheSelectedOnes() throws Exception {
		IData xOut = invoke("wia.pub.isspscoll.ui.remoteLicenseStatus.util:filterServers",
			"selectedServerIds", new String[] { "c", "a" }, "Servers", mServers);
		// The result keeps the order of Servers, not of the selection; assertArrayEquals compares
		// with equals, which IData does not override, so the very records passed in must come
		// back.
		assertArrayEquals(new IData[] { mServerA, mServerC }, (IData[]) get(xOut, "Servers"));
	}

	@Test
	public void filterServersWithoutSelectionOrMatch() throws Exception {
		IData xOut = invoke("wia.pub.isspscoll.ui.remoteLicenseStatus.util:filterServers",
			"selectedServerIds", new String[] { "x" }, "Servers", mServers);
		// No match and an empty selection both give no Servers at all, not an empty array.
		assertNull(get(xOut, "Servers"));

		xOut = invoke("wia.pub.isspscoll.ui.remoteLicenseStatus.util:filterServers",
			"selectedServerIds", new String[0], "Servers", mServers);
		assertNull(get(xOut, "Servers"));
	}

	@Test
	public void mergeRemoteAliasRenamesKnownServers() throws Exception {
		IData xOut = invoke("wia.pub.isspscoll.ui.selectServer:mergeRemoteAlias", "Servers", mServers,
			"GatheredServers", new IData[] { record("$uuid", "b", "$alias", "renamed"), record("$uuid", "z", "$alias", "unknown") });
		// The unknown "z" is not appended, and mServerB itself carries the new alias, so known
		// records are changed in place.
		assertEquals(3, ((IData[]) get(xOut, "Servers")).length);
		assertEquals("renamed", get(mServerB, "$alias"));
		assertEquals("alias-a", get(mServerA, "$alias"));
	}

	@Test
	public void getSelectedSnapshotIdsGroupsByServer() throws Exception {
		IData xOut = invoke("wia.pub.isspscoll.ui.selectSnapshot.util:getSelectedSnapshotIds",
			"composedList", new String[] { "s1,a", "s2,b", "s1,c" });
		IData[] xData = (IData[]) get(xOut, "data");
		assertEquals(2, xData.length);
		for (IData xItem : xData) {
			// Groups may come in either order, so each is matched by its serverId; within a group
			// the ids keep their input order.
			String[] xExpected = "s1".equals(get(xItem, "serverId")) ? new String[] { "a", "c" } : new String[] { "b" };
			assertArrayEquals(xExpected, (String[]) get(xItem, "snapshotIds"));
		}
	}
}
