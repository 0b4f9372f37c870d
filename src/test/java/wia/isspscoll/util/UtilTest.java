/*
 * Checks the date and network helpers: timestampSubtracted against the clock within a tolerance,
 * and splitNetname on names with and without a domain.
 */
package wia.isspscoll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class UtilTest {

	/** Milliseconds between the service's timestamp and now minus the expected amount. */
	private static long offset(String value, String unit, long expectedMillis) throws Exception {
		long xBefore = System.currentTimeMillis();
		String xTimestamp = (String) get(invoke("wia.isspscoll.util.date:timestampSubtracted", "value", value, "unit", unit), "timestamp");
		// xBefore is read before the call, so the result is how far the timestamp lies after
		// xBefore minus the expected amount; for 2 Hours, expectedMillis is 7,200,000 and the
		// result lies between 0 and the call's duration. The timestamp is parsed in the default
		// time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(xTimestamp).getTime() - (xBefore - expectedMillis);
	}

	@Test
	public void timestampSubtractedGoesBackByTheUnit() throws Exception {
		long xOffset = offset("2", "Hours", 2 * 3600 * 1000L);
		assertTrue(xOffset >= 0 && xOffset < 5000);
	}

	@Test
	public void monthsFollowTheCalendar() throws Exception {
		Calendar xCal = Calendar.getInstance();
		xCal.add(Calendar.MONTH, -1);
		// A month is 28 to 31 days, so the expected amount comes from Calendar's own one-month
		// step back; Math.abs allows for either sign.
		long xOffset = offset("1", "Months", System.currentTimeMillis() - xCal.getTimeInMillis());
		assertTrue(Math.abs(xOffset) < 5000);
	}

	@Test
	public void unknownUnitOrNonPositiveValueGivesNow() throws Exception {
		// "hours" in lower case counts as an unknown unit, so nothing is taken off the current
		// time.
		long xOffset = offset("3", "hours", 0);
		assertTrue(xOffset >= 0 && xOffset < 5000);
		xOffset = offset("-3", "Days", 0);
		assertTrue(xOffset >= 0 && xOffset < 5000);
	}

	@Test
	public void timestampSubtractedInputErrors() throws Exception {
		// Without a unit the call does not fail; the timestamp is simply absent.
		assertNull(get(invoke("wia.isspscoll.util.date:timestampSubtracted", "value", "2"), "timestamp"));
		try {
			invoke("wia.isspscoll.util.date:timestampSubtracted", "value", "two", "unit", "Days");
			fail();
		} catch (ServiceException e) {
			// The rejected value must appear in the exception message.
			assertTrue(e.getMessage().contains("two"));
		}
	}

	@Test
	public void splitNetnameGivesHostAndDomain() throws Exception {
		IData xOut = invoke("wia.isspscoll.util.net:splitNetname", "netname", "host.example.org");
		assertEquals("host", get(xOut, "hostname"));
		assertEquals("example.org", get(xOut, "domain"));

		xOut = invoke("wia.isspscoll.util.net:splitNetname", "netname", "host");
		assertEquals("host", get(xOut, "hostname"));
		assertNull(get(xOut, "domain"));
	}
}
