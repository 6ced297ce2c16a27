/*
 * Exercises the connection life cycle against the server that StandIn starts, and against bare
 * ServerSockets for the failure cases. Tests open TLConnection objects through TLDataSource and
 * check logon and session IDs, how closing cascades from data source to connection to expression,
 * refused and failed logons, a TLS link, transaction settings, and the metadata and fixed static
 * context a connection reports. StandIn.SERVER is shared by the whole run, but each test builds
 * its own data sources, so no connection outlives its test.
 */
package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ConnectionTest
{
	@Test
	void connectionsLogOnAndDataSourceCloseClosesThemAll() throws Exception
	{
		// StandIn.dataSource puts a user, a database and retryCount=1 into the URL, so this
		// connection sends a logon and comes back with a session ID.
		TLDataSource dataSource = StandIn.dataSource("connections");
		TLConnection fromUrl = (TLConnection) dataSource.getConnection();
		assertNotNull(fromUrl.getSessionID());
		assertFalse(fromUrl.isClosed());
		TLConnection other = (TLConnection) dataSource.getConnection("alice", "secret", "other");
		assertEquals("tig:///other", dataSource.getProperty("database-name"));
		// Every logon gets its own session, even from the same data source.
		assertNotEquals(fromUrl.getSessionID(), other.getSessionID());

		fromUrl.close();
		assertTrue(fromUrl.isClosed());
		// A closed connection refuses to make expressions rather than returning a dead one.
		assertThrows(XQException.class, fromUrl::createExpression);
		// Closing the data source also closes the connection it still has open ("other"), and from
		// then on it refuses new connections.
		dataSource.close();
		assertTrue(other.isClosed());
		assertTrue(dataSource.isClosed());
		assertThrows(XQException.class, dataSource::getConnection);
	}

	@Test
	void anAnonymousConnectionSendsNoLogon() throws Exception
	{
		// The URL has no user part and no database, so no logon is sent and the session ID stays
		// null, yet queries still run.
		TLDataSource dataSource = new TLDataSource("xqj:TigerLogic://127.0.0.1:" + StandIn.SERVER.getPort());
		TLConnection connection = (TLConnection) dataSource.getConnection();
		assertNull(connection.getSessionID());
		XQResultSequence result = connection.createExpression().executeQuery("1 + 1");
		assertTrue(result.next());
		assertEquals(2, result.getInt());
		connection.close();
	}

	@Test
	void refusedLogonsMissingServersAndDroppedConnections() throws Exception
	{
		// A wrong password fails getConnection, and the message names the user who was refused.
		XQException refused = assertThrows(XQException.class, 
			() -> StandIn.dataSource("x").getConnection("alice", "wrong"));
		assertTrue(refused.getMessage().contains("alice"), refused.getMessage());

		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// every connect attempt is refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			freePort = socket.getLocalPort();
		}
		// retryCount=2 with a small retryDelay makes getConnection try twice and then give up with
		// XQException instead of waiting long.
		TLDataSource nowhere = new TLDataSource("xqj:TigerLogic://127.0.0.1:" + freePort + "?retryCount=2&retryDelay=10");
		assertThrows(XQException.class, nowhere::getConnection);

		// A server that ends its side during the logon: the failed logon closes the client's socket.
		try (ServerSocket halfClosing = new ServerSocket(0))
		{
			// Runs on another thread so the test thread can attempt the logon meanwhile; returns
			// true only if the client's stream ends, and false on any IOException, including the
			// 5000 ms read timeout.
			CompletableFuture<Boolean> clientClosed = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = halfClosing.accept())
				{
					// Shutting down only the server's output makes the client read end of stream
					// during the logon while the server can still see the client close.
					socket.shutdownOutput();
					socket.setSoTimeout(5000);
					InputStream in = socket.getInputStream();
					while (in.read() >= 0)
					{
					}
					return true;
				}
				catch (IOException e)
				{
					return false;
				}
			});
			TLDataSource halfClosed = new TLDataSource("xqj:TigerLogic://alice@secret:127.0.0.1:" 
				+ halfClosing.getLocalPort() + "/x?retryCount=1");
			assertThrows(XQException.class, halfClosed::getConnection);
			// get() waits for the accept thread; true means the client closed its socket after the
			// failed logon instead of leaving it open.
			assertTrue(clientClosed.get());
		}

		TLConnection dropped = (TLConnection) StandIn.connect("x");
		// Closing the underlying managed connection directly is enough for the TLConnection to
		// report itself closed.
		dropped.getManagedConnection().close();
		assertTrue(dropped.isClosed());
		TLConnection closedAfterDrop = (TLConnection) StandIn.connect("x");
		// The expression is created before the drop so the test can check that it still gets
		// closed.
		XQExpression child = closedAfterDrop.createExpression();
		closedAfterDrop.getManagedConnection().close();
		// close() on a connection whose managed connection is already gone throws, but the next
		// assertion shows its child expression is closed anyway.
		assertThrows(XQException.class, closedAfterDrop::close);
		assertTrue(child.isClosed());
	}

	@Test
	void sslConnectsOverTls() throws Exception
	{
		// keytool from the running JDK writes a PKCS12 store with an RSA key pair for
		// CN=localhost; waitFor() returning 0 means the store exists before the server needs it.
		Path keyStore = StandIn.FOLDER.resolve("standin.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
			.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Pointing both keyStore and trustStore at the same file lets the server present the key
		// and the client accept it; these are JVM-wide system properties and stay set for later
		// tests.
		for (String store : new String[] { "keyStore", "trustStore" })
		{
			System.setProperty("javax.net.ssl." + store, keyStore.toString());
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
		// A second server on a free port with its own data folder and no procedures folder, built
		// with true where StandIn passes false, and reached below with ssl=true in the URL.
		StandInServer tls = new StandInServer(0, Map.of("alice", "secret"), null, 
			StandIn.FOLDER.resolve("tls-data").toFile(), true);
		tls.start();
		try
		{
			XQConnection connection = new TLDataSource("xqj:TigerLogic://alice@secret:127.0.0.1:" + tls.getPort() 
				+ "/secure?ssl=true&retryCount=1").getConnection();
			XQResultSequence result = connection.createExpression().executeQuery("'over tls'");
			assertTrue(result.next());
			assertEquals("over tls", result.getString());
			connection.close();
		}
		finally
		{
			// The finally block closes the TLS server even when an assertion above fails.
			tls.close();
		}
	}

	@Test
	void transactionSettingsBeginCommitAndRollback() throws Exception
	{
		XQConnection connection = StandIn.connect("transactions");
		// Auto-commit starts on, and begin() is refused while it is on.
		assertTrue(connection.getAutoCommit());
		assertThrows(XQException.class, connection::begin);
		// Auto-rollback cannot be turned on while auto-commit is on: the getter still reads false.
		connection.setAutoRollback(true);
		assertFalse(connection.getAutoRollback());

		// Level 1 reads back as 2 and level 0 stays 0; level 3 is refused and leaves the earlier 0
		// in place.
		connection.setTransactionIsolation(1);
		assertEquals(2, connection.getTransactionIsolation());
		connection.setTransactionIsolation(0);
		assertEquals(0, connection.getTransactionIsolation());
		assertThrows(XQException.class, () -> connection.setTransactionIsolation(3));
		assertEquals(0, connection.getTransactionIsolation());

		// With auto-commit off, a query works inside begin/commit and also without an explicit
		// begin, which rollback then ends.
		connection.setAutoCommit(false);
		connection.setTransactionIsolation(2);
		connection.begin();
		assertEquals("1", single(connection, "1"));
		connection.commit();
		assertEquals("2", single(connection, "2"));
		connection.rollback();

		connection.setAutoRollback(true);
		// Once auto-rollback is on, a query outside begin() fails; after the rollback at the next
		// step it fails again, so every query then needs its own begin().
		assertThrows(XQException.class, () -> single(connection, "3"));
		connection.begin();
		assertEquals("4", single(connection, "4"));
		connection.rollback();
		assertThrows(XQException.class, () -> single(connection, "5"));
		connection.close();
	}

	@Test
	void connectionFactsAndFixedStaticContext() throws Exception
	{
		TLDataSource dataSource = StandIn.dataSource("facts");
		XQConnection connection = dataSource.getConnection();
		// The user name comes from the URL; remoteHost and database-name mirror the data source's
		// properties, and the supported names are the same array the data source lists.
		assertEquals("alice", connection.getMetaData().getUserName());
		assertEquals("127.0.0.1", connection.getMetaDataProperty("remoteHost"));
		assertEquals("tig:///facts", connection.getMetaDataProperty("database-name"));
		assertThrows(XQException.class, () -> connection.getMetaDataProperty("unknown"));
		assertArrayEquals(dataSource.getSupportedPropertyNames(), connection.getSupportedMetaDataPropertyNames());

		// Every prefix the connection lists must resolve to a URI.
		for (String prefix : connection.getInScopeNamespacePrefixes())
		{
			assertNotNull(connection.getNamespaceURI(prefix), prefix);
		}
		assertEquals(TLConnection.XS_URI, connection.getNamespaceURI("xs"));
		assertNull(connection.getNamespaceURI("unknown"));
		// An unknown prefix gives null, but the empty prefix is refused outright with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> connection.getNamespaceURI(""));
		assertEquals("http://www.w3.org/2005/xpath-functions/collation/codepoint", connection.getDefaultCollation());
		assertEquals(TLConnection.FN_URI, connection.getDefaultFunctionNamespace());

		// Setting holdability, scrollability and updatability back to their current values is
		// accepted; other values are refused, and for two of them the message names the only
		// allowed constant.
		connection.setHoldability(connection.getHoldability());
		connection.setScrollability(connection.getScrollability());
		connection.setUpdatability(connection.getUpdatability());
		assertTrue(assertThrows(XQException.class, () -> connection.setHoldability(1)).getMessage()
			.contains("HOLDTYPE_CLOSE_CURSORS_AT_COMMIT"));
		assertTrue(assertThrows(XQException.class, () -> connection.setScrollability(5)).getMessage()
			.contains("SCROLLTYPE_SCROLLABLE"));
		assertThrows(XQException.class, () -> connection.setUpdatability(1));
		assertThrows(XQException.class, () -> connection.setQueryLanguageAndVersion(1));
		connection.close();
	}

	/**
	 * Runs the query in a fresh expression and returns the first item as a string, failing the
	 * test if there is none; neither expression nor result is closed here.
	 */
	private static String single(XQConnection connection, String query) throws XQException
	{
		XQResultSequence result = connection.createExpression().executeQuery(query);
		assertTrue(result.next());
		return result.getString();
	}
}
