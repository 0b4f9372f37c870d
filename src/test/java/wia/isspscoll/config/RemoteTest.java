/*
 * Checks remote.filterServers on a record keyed by alias, with and without an alias prefix, and
 * that the servers it returns carry the ids the manifest gives them.
 */
package wia.isspscoll.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;
import static wia.isspscoll.Host.record;

import com.wm.data.IData;

import org.junit.Test;

public class RemoteTest {

	private final IData mServers = record(
		"prod-a", record("host", "pa.example.org", "port", Integer.valueOf(5555)),
		"test-b", record("host", "tb.example.org", "port", Integer.valueOf(5555)),
		"prod-c", record("host", "pc.example.org", "port", Integer.valueOf(5556)));

	@Test
	public void filterServersRegistersTheAliasesWithThePrefix() throws Exception {
		IData[] xServers = (IData[]) get(invoke("wia.isspscoll.config.remote:filterServers", "aliasPrefix", "prod-", "servers", mServers), "Servers");
		assertEquals(2, xServers.length);
		// Index 1 is prod-c because the output keeps input order, prod-a then prod-c, with test-b
		// dropped by the prefix; the Integer port comes back as a string.
		assertEquals("prod-c", get(xServers[1], "$alias"));
		assertEquals("5556", get(xServers[1], "port"));
		IData xRegistered = invoke("wia.isspscoll.repository.manifest:addServer", "hostname", "pc", "port", "5556");
		// addServer returns the existing id for a known host and port, so equal ids show
		// filterServers registered this server.
		assertEquals(get(xRegistered, "serverId"), get(xServers[1], "$uuid"));
	}

	@Test
	public void filterServersWithoutPrefixGivesTheAliasNames() throws Exception {
		Object xServers = get(invoke("wia.isspscoll.config.remote:filterServers", "servers", mServers), "Servers");
		// Without a prefix, Servers is a String[] of aliases rather than records.
		assertArrayEquals(new String[] { "prod-a", "test-b", "prod-c" }, (String[]) xServers);
	}
}
