package com.drabenix.tlapi.xqj;

import com.drabenix.error.xqj.ExecutionException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.xquery.XQCommonHandler;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;

/**
 * The same Properties instance serves every connection this source creates, so credentials from
 * one getConnection call remain in it for the next.
 */
public class TLDataSource extends TLDataFactory implements XQDataSource {

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PORT = "3408";
	private static final String DEFAULT_RETRY_DELAY = "5000";
	private static final String DEFAULT_RETRY_COUNT = "5";

	private static final String XQJ_PROTOCOL = "xqj:";
	private static final String XQJ_SUB_PROTOCOL = "TigerLogic:";

	/**
	 * Holds every connection made through the three-argument getConnection; it is set to null once
	 * close() has run.
	 */
	private List<XQConnection> m_xqjConnectionChildren;
	private PrintWriter m_logWriter;
	/**
	 * Only the values 1 to 4 get past setLogLevel.
	 */
	private int m_logLevel = 1;
	private String m_userName;
	private String m_userPassword;
	private Properties m_properties;
	private boolean m_closed;
	/**
	 * Set to true only while the no-argument getConnection is running, and read when the
	 * three-argument method builds the TLConnection.
	 */
	private boolean m_anonymousUser;
	private int m_loginTimeout;
	/**
	 * "database-name" has no default, so getProperty("database-name") throws unless a URL path or
	 * supplied properties set it.
	 */
	private static final Properties DEFAULT_PROPERTIES = new Properties();

	static {
		DEFAULT_PROPERTIES.put("user-name", "");
		DEFAULT_PROPERTIES.put("user-password", "");
		DEFAULT_PROPERTIES.put("remoteHost",
				DEFAULT_HOST);
		DEFAULT_PROPERTIES.put("remotePort",
				DEFAULT_PORT);
		DEFAULT_PROPERTIES.put("retryDelay",
				DEFAULT_RETRY_DELAY);
		DEFAULT_PROPERTIES.put("retryCount",
				DEFAULT_RETRY_COUNT);
	}

	public TLDataSource(final String url) throws XQException {
		this(url, null);
	}

	/**
	 * The order decides precedence: URL values override defaults, explicit properties override the
	 * URL, and the credentials are cached only after both are applied, so they reflect the final
	 * values.
	 */
	public TLDataSource(final String url, final Properties properties)
			throws XQException {
		super();

		initObjects();

		parseURL(url);

		if (properties != null) {
			m_properties.putAll(properties);
		}
		initFromProperties();

		m_closed = false;
	}

	/**
	 * Uses the cached credentials; the finally block clears the anonymous flag even when the
	 * connection attempt throws.
	 */
	public synchronized XQConnection getConnection() throws XQException {
		XQConnection con = null;
		try {
			m_anonymousUser = true;
			con = getConnection(m_userName, m_userPassword);
		} finally {
			m_anonymousUser = false;
		}
		return con;
	}

	public XQConnection getConnection(final Connection con) throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "con", con });
		}

		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	public XQConnection getConnection(final String userName,
			final String userPassword) throws XQException {
		return getConnection(userName, userPassword, null);
	}

	public void setCommonHandler(final XQCommonHandler hdlr) throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "hdlr", hdlr });
		}
		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	/**
	 * Only keys actually present are returned, whether they are defaults, parsed from the URL, or
	 * set later; any other name throws, even one listed by getSupportedPropertyNames.
	 */
	public String getProperty(final String name) throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "name", name });
		}
		if (m_properties.containsKey(name)) {
			String value = m_properties.getProperty(name);
			if (TLLog.isDebugLoggingEnabled()) {
				TLLog.methodExit(value);
			}
			return value;
		} else {
			throw TLUtil
					.createXQException(ExecutionException.invalidPropertyName(name));
		}
	}

	public String[] getSupportedPropertyNames() {
		String[] properties = new String[] { "user-name",
				"user-password",
				"database-name",
				"remoteHost",
				"remotePort",
				"retryDelay",
				"retryCount"

		};
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(properties);
		}
		return properties;
	}

	/**
	 * Merges into the existing set rather than replacing it, then refreshes the cached user name
	 * and password used by the no-argument getConnection.
	 */
	public void setProperties(final Properties props) throws XQException {

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "props", props });
		}
		if (props == null) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'props' must not be NULL."));
		}
		m_properties.putAll(props);
		initFromProperties();
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * The cached credentials used by the no-argument getConnection are refreshed only by the
	 * constructor and setProperties, not here.
	 */
	public void setProperty(final String name, final String value)
			throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "name", name, "value", value });
		}
		if (name == null) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'name' must not be NULL."));
		}
		if (value == null) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'value' must not be NULL."));
		}
		m_properties.setProperty(name, value);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * The loop bound is taken once from the starting size, and each step removes the head before
	 * closing it. A second call does nothing, because m_closed is already true.
	 */
	public void close() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "this", this });
		}
		if (!isClosed()) {
			int size = m_xqjConnectionChildren.size();
			for (int i = 0; i < size; i++) {
				m_xqjConnectionChildren.remove(0).close();
			}
			m_xqjConnectionChildren = null;
			m_closed = true;
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	public boolean isClosed() {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(Boolean.toString(m_closed));
		}
		return m_closed;
	}

	public int getLoginTimeout() throws XQException {
		return m_loginTimeout;
	}

	/**
	 * A negative timeout is ignored and the previous value is kept.
	 */
	public void setLoginTimeout(final int loginTimeout) throws XQException {
		// The arg can't be negative.
		if (loginTimeout >= 0) {
			m_loginTimeout = loginTimeout;
		}
	}

	public PrintWriter getLogWriter() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(m_logWriter);
		}
		return m_logWriter;
	}

	/**
	 * Keeps the current log level and only swaps the writer.
	 */
	public void setLogWriter(final PrintWriter out) throws XQException {
		setLogWriter(out, m_logLevel);
	}

	/**
	 * Rejects calls once the source is closed or when either credential is null. It then
	 * normalises the database name, stores the name and credentials in the shared properties, and
	 * registers the new connection as a child.
	 */
	public synchronized XQConnection getConnection(final String userName,
			final String userPassword, String dbName) throws XQException {

		assert (m_properties != null) : "Properties are null.";

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "userName", userName, "password",
					"***", "dbName", dbName });
		}
		if (isClosed()) {
			throw TLUtil.createXQException(ExecutionException.closedDatasource());
		}
		if (userName == null) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'userName' must not be NULL."));
		}
		if (userPassword == null) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'password' must not be NULL."));
		}
		// An explicit null falls back to any stored name, which may already carry the prefix from
		// an earlier call.
		if (dbName == null) {
			dbName = m_properties
					.getProperty("database-name");
		}
		// The stored name already carries the prefix after an earlier call
		if (dbName != null && !dbName.startsWith("tig:///")) {
			dbName = "tig:///" + dbName;
		}

		m_properties.setProperty("user-name", userName);
		m_properties.setProperty("user-password",
				userPassword);
		if (dbName != null) {
			m_properties.setProperty("database-name", dbName);
		}

		TLConnection conn = new TLConnection(this, m_properties,
				m_anonymousUser);
		addConnectionChild(conn);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(conn);
		}
		return conn;
	}

	public void setLogWriter(final PrintWriter out, final int logLevel)
			throws XQException {
		m_logWriter = out;
		setLogLevel(logLevel);
		TLLog.setLogWriter(m_logWriter);
		TLLog.setLogLevel(m_logLevel);
	}

	/**
	 * Anything outside 1 to 4 throws before either this field or the global TLLog level changes.
	 */
	public void setLogLevel(final int logLevel) throws XQException {
		if ((logLevel != 1) && (logLevel != 2) && (logLevel != 3)
				&& (logLevel != 4)) {
			throw TLLog
					.logException(new IllegalArgumentException(
							"Error: The parameter 'loggingLevel' is not valid:"
									+ logLevel));
		}
		m_logLevel = logLevel;
		TLLog.setLogLevel(m_logLevel);
	}

	public int getLogLevel() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(Integer.toString(m_logLevel));
		}
		return m_logLevel;
	}

	/**
	 * Each instance gets its own copy of the defaults, so changes here never reach
	 * DEFAULT_PROPERTIES.
	 */
	private void initObjects() {
		m_xqjConnectionChildren = new ArrayList<XQConnection>();
		m_properties = new Properties();
		m_properties.putAll(DEFAULT_PROPERTIES);

	}

	private void initFromProperties() {
		m_userName = m_properties
				.getProperty("user-name");
		m_userPassword = m_properties
				.getProperty("user-password");
	}

	void parseURL(final String url) throws XQException {

		String user = null;
		String userPassword = null;
		String host = null;
		String port = null;
		String databaseName = null;

		// Check if URL is valid
		if ((url != null) && (url.startsWith(XQJ_PROTOCOL))) {

			String tmp = url.substring(XQJ_PROTOCOL.length());
			if (tmp.startsWith(XQJ_SUB_PROTOCOL)) {
				tmp = tmp.substring(XQJ_SUB_PROTOCOL.length());
				if (tmp.startsWith("//")) {
					tmp = tmp.substring(2);
					int qmarkPos = tmp.indexOf('?');
					String[] parts;
					if (qmarkPos == -1) {
						parts = new String[] { tmp };
					} else {
						parts = new String[] { tmp.substring(0, qmarkPos),
								tmp.substring(qmarkPos + 1) };
					}

					// Parse authority
					String[] pathParts = parts[0].split("/");
					// At most three pieces are allowed: the optional user@password, then host,
					// then port.
					String[] authorityParts = pathParts[0].split(":");
					if (authorityParts.length > 3) {
						throw TLUtil.createXQException(ExecutionException
								.invalidUrl(tmp, "Number of colons"));
					}
					int partsIndex = 0;
					// Only the first colon-separated piece is checked for '@'; when found, the
					// host is read from the next piece.
					int atPos = authorityParts[partsIndex].indexOf('@');
					if (atPos != -1) {
						user = authorityParts[partsIndex].substring(0, atPos);
						userPassword = authorityParts[partsIndex].substring(atPos + 1);
						partsIndex++;
					}
					// For example, "bob@pw" alone has no piece left for the host and is rejected.
					if (partsIndex == authorityParts.length) {
						throw TLUtil.createXQException(ExecutionException
								.invalidUrl(tmp, "Host"));
					}
					host = authorityParts[partsIndex];
					if (authorityParts.length > partsIndex + 1) {
						port = authorityParts[partsIndex + 1];
						if (!validatePort(port)) {
							throw TLUtil.createXQException(ExecutionException
									.invalidUrl(tmp, "Port number"));
						}
					}

					// Only the first path segment after the authority is used; any later segments
					// are ignored.
					if (pathParts.length > 1) {
						databaseName = pathParts[1];
					}
					if (user != null) {
						m_properties.put("user-name",
								user);
					}
					if (userPassword != null) {
						m_properties.put(
								"user-password",
								userPassword);
					}
					if (host != null) {
						m_properties.put("remoteHost",
								host);
					}
					if (port != null) {
						m_properties.put("remotePort",
								port);
					}
					if (databaseName != null) {
						m_properties.put("database-name",
								databaseName);
					}

					// parse parameters
					if (parts.length > 1) {
						String[] pairs = parts[1].split("&");
						for (int i = 0; i < pairs.length; i++) {
							String[] keyValue = pairs[i].split("=");
							// "a=b=c" splits into three parts and "a=" into one, so both are
							// rejected.
							if (keyValue.length != 2) {
								throw TLUtil
										.createXQException(ExecutionException
												.invalidUrl(tmp, "key=value"));
							}
							m_properties.setProperty(keyValue[0], keyValue[1]);
						}
					}

				} else if (tmp.length() != 0) {
					throw TLUtil.createXQException(ExecutionException
							.invalidUrl(tmp, "Separator"));
				}
			} else {
				throw TLUtil.createXQException(ExecutionException.invalidUrl(
						tmp, "Sub protocol"));
			}
		} else {
			throw TLUtil.createXQException(ExecutionException.invalidUrl(url,
					"Protocol"));
		}
	}

	/**
	 * Requires a non-empty, digits-only string, so signs and spaces fail. For example, "70000"
	 * fails the range check, and "99999999999" overflows parseInt and fails there.
	 */
	private static boolean validatePort(final String port) {
		boolean valid = port.length() > 0;
		int i = 0;
		while (valid && i < port.length()) {
			valid = Character.isDigit(port.charAt(i));
			i++;
		}
		if (valid) {
			try {
				int portNum = Integer.parseInt(port);
				valid = (portNum >= 0 && portNum <= 65535);
			} catch (NumberFormatException e) {
				// Too many digits for an int.
				valid = false;
			}
		}
		return valid;
	}

	private synchronized void addConnectionChild(
			final XQConnection connectionChild) {
		m_xqjConnectionChildren.add(connectionChild);
	}

	synchronized void removeConnectionChild(final XQConnection connectionChild) {
		// Removes by equals. After close() the list is null, and the resulting exception is
		// swallowed here, so removal then has no effect.
		try {
			m_xqjConnectionChildren.remove(connectionChild);
		} catch (Exception e) {
		}
	}

}
