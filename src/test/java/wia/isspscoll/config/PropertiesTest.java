/*
 * Checks that the configuration properties keep both saved and unsaved values after a lookup of an
 * absent name falls back to its default.
 */
package wia.isspscoll.config;

import static org.junit.Assert.assertEquals;
import static wia.isspscoll.Host.get;
import static wia.isspscoll.Host.invoke;

import org.junit.Test;

public class PropertiesTest {

	private static Object getProperty(Object... pairs) throws Exception {
		return get(invoke("wia.isspscoll.config.properties:getProperty", pairs), "value");
	}

	@Test
	public void savedValuesSurviveTheReloadOfAMiss() throws Exception {
		invoke("wia.isspscoll.config.properties:setProperty", "name", "test.saved", "value", "one");
		invoke("wia.isspscoll.config.properties:save");
		invoke("wia.isspscoll.config.properties:setProperty", "name", "test.unsaved", "value", "two");
		assertEquals("two", getProperty("name", "test.unsaved"));

		// a miss reloads the file, which keeps what was not saved
		assertEquals("fallback", getProperty("name", "test.missing", "default", "fallback"));
		assertEquals("two", getProperty("name", "test.unsaved"));
		// The stored "one" wins over the default given here, so the default applies only to names
		// that have no value.
		assertEquals("one", getProperty("name", "test.saved", "default", "fallback"));
	}
}
