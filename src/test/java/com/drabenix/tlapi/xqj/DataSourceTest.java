/*
 * Tests how TLDataSource reads its URL into properties, lets caller Properties and setters change
 * them, and refuses malformed URLs in the constructor.
 */
package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import javax.xml.xquery.XQException;

import org.junit.jupiter.api.Test;

class DataSourceTest
{
	@Test
	void urlFieldsParametersAndCallerPropertiesMerge() throws Exception
	{
		// The URL gives user@password, host:port, the database after the slash, and the query
		// parameters; retryDelay is missing from it, so it reads its default "5000".
		TLDataSource dataSource = new TLDataSource("xqj:TigerLogic://bob@pw:db.example:1234/sales?ssl=true&retryCount=2");
		assertEquals("bob", dataSource.getProperty("user-name"));
		assertEquals("pw", dataSource.getProperty("user-password"));
		assertEquals("db.example", dataSource.getProperty("remoteHost"));
		assertEquals("1234", dataSource.getProperty("remotePort"));
		assertEquals("sales", dataSource.getProperty("database-name"));
		assertEquals("true", dataSource.getProperty("ssl"));
		assertEquals("2", dataSource.getProperty("retryCount"));
		assertEquals("5000", dataSource.getProperty("retryDelay"));

		Properties properties = new Properties();
		properties.setProperty("remotePort", "99");
		// The caller's remotePort 99 wins over the port 1 in the URL; with no database in either,
		// database-name throws until a setter fills it.
		TLDataSource defaults = new TLDataSource("xqj:TigerLogic://h:1", properties);
		assertEquals("99", defaults.getProperty("remotePort"));
		assertThrows(XQException.class, () -> defaults.getProperty("database-name"));
		defaults.setProperty("database-name", "d");
		assertEquals("d", defaults.getProperty("database-name"));
		assertThrows(IllegalArgumentException.class, () -> defaults.setProperty("ssl", null));
		assertThrows(IllegalArgumentException.class, () -> defaults.setProperties(null));

		defaults.setLoginTimeout(7);
		// A negative timeout is ignored, so the earlier 7 is kept.
		defaults.setLoginTimeout(-1);
		assertEquals(7, defaults.getLoginTimeout());
	}

	@Test
	void malformedUrlsAreRefused()
	{
		// Each one fails in the constructor, null included: wrong scheme or product, missing
		// slashes, too many colons, port outside 0 to 65535, an empty value, and a parameter with
		// two equals signs.
		for (String url : new String[] { null, "jdbc:x://h", "xqj:Other://h", "xqj:TigerLogic:h", 
			"xqj:TigerLogic://a@b:h:1:2", "xqj:TigerLogic://h:-1", "xqj:TigerLogic://h:70000", 
			"xqj:TigerLogic://h?k=", "xqj:TigerLogic://h?k=v=w" })
		{
			// Passing the URL as the message names the case that failed.
			assertThrows(XQException.class, () -> new TLDataSource(url), url);
		}
	}
}
