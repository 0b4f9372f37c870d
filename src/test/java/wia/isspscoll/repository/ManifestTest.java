/*
 * Checks the snapshot repository services: server ids, snapshot XML files kept in one folder per
 * server, the in-memory manifest against its saved properties file, compaction grouping and
 * purging. Private helpers wrap the services and read their outputs. All test classes share one
 * loaded package and configuration folder, so each test uses hostnames of its own.
 */
package wia.isspscoll.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;
import static wia.isspscoll.Host.record;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class ManifestTest {

	private static final String M = "wia.isspscoll.repository.manifest:";

	private static String addServer(String hostname, String port) throws Exception {
		return (String) get(invoke(M + "addServer", "hostname", hostname, "port", port), "serverId");
	}

	private static void addSnapshot(String serverId, String xml, String start, String end) throws Exception {
		invoke(M + "addSnapshot", "serverId", serverId, "xmldata", xml, "sampleStartDate", start, "sampleEndDate", end);
	}

	/** The snapshot ids of a server. */
	private static List<String> snapshots(String serverId) throws Exception {
		List<String> xResult = new ArrayList<String>();
		IData[] xInfos = (IData[]) get(invoke(M + "listServerSnapshots", "serverId", serverId), "SnapshotsInfo");
		// The null check turns an absent SnapshotsInfo into an empty list, which is how a server
		// with no snapshots, or no longer known, shows up.
		for (int xIdx = 0; null != xInfos && xIdx < xInfos.length; xIdx++) xResult.add((String) get(xInfos[xIdx], "snapshotId"));
		return xResult;
	}

	private static List<String> registeredIds() throws Exception {
		List<String> xResult = new ArrayList<String>();
		IData[] xServers = (IData[]) get(invoke(M + "listRegisteredServers"), "Servers");
		for (int xIdx = 0; null != xServers && xIdx < xServers.length; xIdx++) xResult.add((String) get(xServers[xIdx], "$uuid"));
		return xResult;
	}

	private static File repository() throws Exception {
		return new File((String) get(invoke(M + "getSettings"), "dir"));
	}

	private static File serverFolder(String serverId) throws Exception {
		// A server's snapshots live in the repository folder under its id plus ".server".
		return new File(repository(), serverId + ".server");
	}

	private static String read(IData streamOutput) throws Exception {
		try (Scanner xScanner = new Scanner((FileInputStream) get(streamOutput, "$filestream"), "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; an empty stream would make next() throw. Closing the scanner
			// also closes the file stream.
			return xScanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void addServerGivesOneIdPerHostAndPort() throws Exception {
		String xId = addServer("Reg.example.org", "7001");
		// The same id for "Reg.example.org" and "reg" on port 7001 means the host is matched on
		// its first label, case aside.
		assertEquals(xId, addServer("reg", "7001"));
		assertNotEquals(xId, addServer("reg2", "7001"));
		// IP addresses must stay distinct, so they are not cut at the first dot as host names are.
		assertNotEquals(addServer("10.0.0.5", "7001"), addServer("10.0.0.6", "7001"));

		IData xName = invoke(M + "getServerName", "serverId", xId);
		// The stored name is the lowered short form, not the name first given.
		assertEquals("reg", get(xName, "hostname"));
		assertEquals("7001", get(xName, "port"));
		assertTrue(registeredIds().contains(xId));
	}

	@Test
	public void deleteServerForgetsItsIdAndSnapshots() throws Exception {
		String xId = addServer("doomed", "1");
		addSnapshot(xId, "<a/>", "2020-01-01 00:00:00.000", "2020-01-01 01:00:00.000");
		invoke(M + "deleteServer", "serverId", xId, "forgetServer", Boolean.TRUE, "forcePersistence", Boolean.TRUE);
		// Reloading proves the deletion was written to the file, not just made in memory.
		invoke(M + "load");

		assertFalse(registeredIds().contains(xId));
		assertTrue(snapshots(xId).isEmpty());
		assertFalse(serverFolder(xId).exists());
		// A forgotten server gets a fresh id when added again.
		assertNotEquals(xId, addServer("doomed", "1"));
	}

	@Test
	public void addSnapshotStoresTheFileAndReplacesTheSameStart() throws Exception {
		String xId = addServer("snaphost", "1");
		addSnapshot(xId, "<first/>", "2020-02-01 00:00:00.000", "2020-02-01 01:00:00.000");
		addSnapshot(xId, "<second/>", "2020-02-01 00:00:00.000", "2020-02-01 02:00:00.000");

		List<String> xSnapshots = snapshots(xId);
		assertEquals(1, xSnapshots.size());
		// The kept snapshot, its id plus ".xml", holds the second content, so a repeated start
		// date replaces rather than adds.
		assertTrue(new File(serverFolder(xId), xSnapshots.get(0) + ".xml").exists());
		assertEquals("<second/>", read(invoke(M + "getSnapshotStream", "serverId", xId, "snapshotId", xSnapshots.get(0))));
	}

	@Test
	public void getSnapshotStreamNeedsBothIds() throws Exception {
		// Missing ids come back as a message in the output, not as a ServiceException.
		assertEquals("The server identifier is mandatory.", get(invoke(M + "getSnapshotStream", "snapshotId", "x"), "message"));
		assertEquals("The snapshot identifier is mandatory.", get(invoke(M + "getSnapshotStream", "serverId", "x"), "message"));
	}

	@Test
	public void deleteSnapshotDropsEntryAndFile() throws Exception {
		String xId = addServer("delsnap", "1");
		addSnapshot(xId, "<a/>", "2020-03-01 00:00:00.000", "2020-03-01 01:00:00.000");
		String xSnapshotId = snapshots(xId).get(0);
		invoke(M + "deleteSnapshot", "serverId", xId, "snapshotId", xSnapshotId, "forceFileDelete", Boolean.TRUE, "forcePersistence", Boolean.TRUE);
		// As above, the reload checks that both flags took effect on disk.
		invoke(M + "load");

		assertTrue(snapshots(xId).isEmpty());
		assertFalse(new File(serverFolder(xId), xSnapshotId + ".xml").exists());
	}

	@Test
	public void loadDropsUnsavedChangesAndSaveKeepsThem() throws Exception {
		String xId = addServer("kept", "1");
		// Without the force flags the deletion only changes the manifest in memory, so the load
		// below brings the server back.
		invoke(M + "deleteServer", "serverId", xId);
		assertFalse(registeredIds().contains(xId));
		invoke(M + "load");
		assertTrue(registeredIds().contains(xId));

		invoke(M + "deleteServer", "serverId", xId);
		invoke(M + "save");
		invoke(M + "load");
		assertFalse(registeredIds().contains(xId));

		// a file that fails to load leaves the manifest as it was, so a save keeps its entries
		String xKept = addServer("kept", "2");
		Path xFile = new File(repository(), "manifest.properties").toPath();
		Files.write(xFile, ("bad=\\uZZZZ\n" + new String(Files.readAllBytes(xFile), "ISO-8859-1")).getBytes("ISO-8859-1"));
		assertThrows(ServiceException.class, () -> invoke(M + "load"));
		// The failed load left the in-memory entries intact, so this save writes them over the bad
		// file and the next load finds xKept.
		invoke(M + "save");
		invoke(M + "load");
		assertTrue(registeredIds().contains(xKept));
	}

	private static IData info(String snapshotId, String start, String end) {
		// "01-10 10:00" becomes "2020-01-10 10:00:00.000".
		return record("snapshotId", snapshotId, "sampleStartDate", "2020-" + start + ":00.000", "sampleEndDate", "2020-" + end + ":00.000");
	}

	private static String[] group(IData grouping, String period) {
		IData[] xGroups = (IData[]) get(grouping, period);
		// Each period must hold exactly one group; its snapshotId value is the array of that
		// group's ids.
		assertEquals(1, xGroups.length);
		return (String[]) get(xGroups[0], "snapshotId");
	}

	@Test
	public void groupSnapshotsForCompactingByPeriod() throws Exception {
		// q1, q2 precede the quarter minimum of April 1; m1, m2 fall in April before the month
		// minimum of May 1; w1, w2 fall on Monday May 4 and Tuesday May 5, before the week minimum
		// of May 11; d1, d2 fall on May 12, before the day minimum of May 13. The exact arrays
		// below leave "across", which runs from March 31 into April 1, and "recent", after the day
		// minimum, in no group.
		IData[] xInfos = {
			info("q1", "01-10 10:00", "01-10 11:00"),
			info("q2", "02-10 10:00", "02-10 11:00"),
			info("across", "03-31 23:00", "04-01 01:00"),
			info("m1", "04-10 10:00", "04-10 11:00"),
			info("m2", "04-20 10:00", "04-20 11:00"),
			info("w1", "05-04 10:00", "05-04 11:00"),
			info("w2", "05-05 10:00", "05-05 11:00"),
			info("d1", "05-12 10:00", "05-12 11:00"),
			info("d2", "05-12 12:00", "05-12 13:00"),
			info("recent", "05-14 10:00", "05-14 11:00") };
		IData xMin = record("quarter", "2020-04-01 00:00:00.000", "month", "2020-05-01 00:00:00.000",
			"week", "2020-05-11 00:00:00.000", "day", "2020-05-13 00:00:00.000");

		// The infos are passed in the pipeline, so the unregistered serverId "any" needs no stored
		// snapshots.
		IData xGrouping = (IData) get(invoke(M + "groupSnapshotsForCompacting", "serverId", "any", "minTimeStamp", xMin, "SnapshotsInfo", xInfos), "Grouping");
		assertArrayEquals(new String[] { "q1", "q2" }, group(xGrouping, "Quarter"));
		assertArrayEquals(new String[] { "m1", "m2" }, group(xGrouping, "Month"));
		assertArrayEquals(new String[] { "w1", "w2" }, group(xGrouping, "Week"));
		assertArrayEquals(new String[] { "d1", "d2" }, group(xGrouping, "Day"));
	}

	private static int count(IData purged, String side, String key) {
		return (Integer) get((IData) get(purged, side), key);
	}

	@Test
	public void purgeDropsOldSnapshotsOrphansAndForeignFiles() throws Exception {
		final String xMin = "2000-01-01 00:00:00.000";
		// Purging first keeps whatever earlier tests left for purging out of the exact counts
		// below.
		invoke(M + "purge", "minTimestamp", xMin); // clears what other tests left

		String xKept = addServer("purgekept", "1");
		addSnapshot(xKept, "<old/>", "1999-01-01 00:00:00.000", "1999-01-01 01:00:00.000");
		addSnapshot(xKept, "<new/>", "2021-01-01 00:00:00.000", "2021-01-01 01:00:00.000");
		String xStale = addServer("purgestale", "1");
		addSnapshot(xStale, "<old/>", "1999-02-01 00:00:00.000", "1999-02-01 01:00:00.000");
		File xFolder = serverFolder(xKept);
		// orphan.xml has no manifest entry and notes.txt is no snapshot file; ghost.server is a
		// folder with no registered server.
		assertTrue(new File(xFolder, "orphan.xml").createNewFile());
		assertTrue(new File(xFolder, "notes.txt").createNewFile());
		assertTrue(new File(repository(), "ghost.server").mkdir());

		IData xPurged = (IData) get(invoke(M + "purge", "minTimestamp", xMin), "PurgedInfo");
		// Two snapshots, the 1999 ones, predate the minimum, while the 2021 one stays, as the
		// check below confirms.
		assertEquals(2, count(xPurged, "properties", "deletedSnapshotsCount"));
		assertEquals(1, count(xPurged, "properties", "deletedServersCount"));
		assertEquals(3, count(xPurged, "files", "deletedSnapshotsCount"));
		assertEquals(1, count(xPurged, "files", "deletedServersCount"));
		assertEquals(1, count(xPurged, "files", "deletedForeignCount"));

		assertEquals(1, snapshots(xKept).size());
		assertTrue(snapshots(xStale).isEmpty());
		// Only the 2021 snapshot's file is left; the old file, orphan.xml and notes.txt are all
		// gone.
		assertArrayEquals(new String[] { snapshots(xKept).get(0) + ".xml" }, xFolder.list());
		assertFalse(new File(repository(), "ghost.server").exists());
	}

	@Test
	public void purgeWithoutMinimumTouchesNothing() throws Exception {
		File xForeign = new File(repository(), "foreign.server");
		assertTrue(xForeign.createNewFile());
		IData xOut = invoke(M + "purge");
		// Without minTimestamp the service reports this in message and returns no PurgedInfo, and
		// files on disk are left alone.
		assertEquals("Mininum timestamp is 'null'. Nothing done.", get(xOut, "message"));
		assertNull(get(xOut, "PurgedInfo"));
		assertTrue(xForeign.exists());
	}
}
