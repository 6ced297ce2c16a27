/*
 * Implements an XQJ connection on top of a managed socket connection from ConnectionManager. The
 * constructor reads host, port, retry, SSL and login settings from the Properties, opens data
 * streams on that connection and, unless anonymous logon applies, sends a logon request; the
 * reply's session id then tags every later SessionRequest. Each session request is written,
 * flushed and followed by reading its matching response, so requests and replies stay in step on
 * one stream pair. Expressions created here are kept as children so close() can close them, log
 * off, release the managed connection and detach from the parent TLDataSource. Transaction
 * settings are held locally and marked dirty, then pushed to the server by begin() or
 * startTransaction(); most static-context getters return fixed values.
 */
package com.drabenix.tlapi.xqj;

import com.drabenix.connector.manager.client.NOPRequest;
import com.drabenix.connector.manager.client.SessionRequest;
import com.drabenix.error.TLException;
import com.drabenix.error.xqj.ExecutionException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.SessionResponseData;
import com.drabenix.tlapi.xqj.connector.manager.Connection;
import com.drabenix.tlapi.xqj.connector.manager.ConnectionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQCallableExpression;
import javax.xml.xquery.XQCommonHandler;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQMetaData;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQSequenceType;
import javax.xml.xquery.XQWarning;

public class TLConnection 
	extends TLDataFactory 
	implements XQConnection
{	
	/*
	 * Connection Manager Response
	 * 
	 */
	private Connection m_managedConn;

	/**
	 * Every request in this class is written to this stream and flushed before any reply is read;
	 * close() sets it to null after releasing the managed connection.
	 */
	private DataOutputStream m_dos;

	/**
	 * Each session request is followed by reading its reply here, while the NOP probe reads none,
	 * so the order of writes and reads must be kept in every method.
	 */
	private DataInputStream m_dis;

	/**
	 * Holds the logon reply, whose session id is attached to logoff, commit, rollback, begin and
	 * parameter requests. With anonymous logon it is a new SessionResponseData that received
	 * nothing from the server.
	 */
	private SessionResponseData m_sessionResponse;

	/*
	 * Member fields
	 * 
	 */
	private boolean m_closed;

	/**
	 * Supplies the log writer for ignored calls and the supported property names; close() removes
	 * this connection from it and then sets the field to null.
	 */
	private TLDataSource m_xqjDatasourceParent;
	
	/**
	 * Starts as true in the constructor; setAutoCommit may commit an explicitly begun transaction
	 * when it is switched back on.
	 */
	private boolean m_autoCommit;
	
	/**
	 * Changed only while auto-commit is off; when true, startTransaction() requires a successful
	 * begin() first.
	 */
	private boolean m_autoRollback;
	
	/**
	 * Starts at 2; setTransactionIsolation stores only 0 or 2, turning a request for 1 into 2.
	 */
	private int m_transactionIsolation;
	
	/**
	 * Set when auto-commit, auto-rollback or isolation actually changes, and cleared once
	 * sendTransactionParams() succeeds. The constructor leaves it false, so the starting settings
	 * are sent only after one of them changes.
	 */
	private boolean m_dirty;
	
	/**
	 * Set by startTransaction() only when auto-commit is off and isolation is not 0; commit() and
	 * rollback() clear it in their finally blocks, whether or not the request succeeded.
	 */
	private boolean m_inTransaction;
	
	/**
	 * True only after begin() receives a successful reply; cleared at the start of commit() and
	 * rollback(), and checked by setAutoCommit and startTransaction().
	 */
	private boolean m_begin;

	/**
	 * Filled by createExpression, prepareExpression and callableExpression; emptied by
	 * removeExpressionChild or by close(), which then sets the list to null.
	 */
	private List<XQExpression> m_xqjExpressionChildren;

	/**
	 * Taken from the "user-name" property and returned unchanged by getUserName().
	 */
	private String m_userName;

	/**
	 * Kept so getMetaDataProperty can return any key the caller passed, not only the supported
	 * names.
	 */
	private Properties m_properties;

	/*
	 * Predefined URI collateral
	 */
	public static final String TIG_URI = "http://www.rainingdata.com/TigerLogic/namespaces/tig";
	/**
	 * These URIs are matched by position to the prefixes in getNamespaceURI, so changing the order
	 * of either array there changes which prefix resolves to which URI.
	 */
	public static final String TLSP_URI = "http://www.rainingdata.com/TigerLogic/namespaces/stored-procedures";
	/**
	 * Also returned as the default element/type namespace.
	 */
	public static final String XS_URI = "http://www.w3.org/2001/XMLSchema";
	/**
	 * Also returned as the default function namespace.
	 */
	public static final String FN_URI = "http://www.w3.org/2003/05/xpath-functions";
	public static final String XDT_URI = "http://www.w3.org/2003/05/xpath-datatypes";
	public static final String OP_URI = "http://www.w3.org/2003/01/xquery-operators";
	public static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
	public static final String LOCAL_URI = "http://www.w3.org/2003/11/xquery-local-functions";
	public static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String WSDL_URI = "http://schemas.xmlsoap.org/wsdl/";
	
	/*
	 * whether user logged to database ?
	 * 
	 */
	private boolean m_loggedOn;

	/**
	 * Constructors
	 * 
	 */
	TLConnection(
		TLDataSource datasourceParent, Properties props, boolean useAnonymousLogon)
		throws XQException
	{
		// The properties are logged only as a placeholder, so none of their values, including the
		// password, are written to the debug log.
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "datasourceParent", datasourceParent, 
		        "props", (props != null ? "<not-null>" : null) 
		    });
		}
		
		/*
		 * save any passed properties
		 * 
		 */
		m_properties = props;

		/*
		 * Get the connection properties
		 * 
		 */
		String remoteHost = props.getProperty("remoteHost");
		
		// These parses run before the try block, so a missing or non-numeric remotePort,
		// retryDelay or retryCount throws NumberFormatException straight out of the constructor
		// rather than an XQException; no connection exists yet at that point.
		int remotePort = Integer.parseInt(props.getProperty("remotePort"));
		
		long retryDelay = Long.parseLong(props.getProperty("retryDelay"));
		
		int retryCount = Integer.parseInt(props.getProperty("retryCount"));
		
		String userName = props.getProperty("user-name");
		
		String password = props.getProperty("user-password");
		
		String databaseName = props.getProperty("database-name");
		
		// Passed through Boolean.parseBoolean below, so a missing value or anything other than
		// "true" in any letter case turns SSL off.
		String ssl = props.getProperty("ssl");
		
		/*
		 * Save the XQJ DataSource Parent. 
		 *
		 */
		m_xqjDatasourceParent = datasourceParent;
		
		/* 
		 * Initialize child collection
		 * 
		 */
		m_xqjExpressionChildren = new ArrayList<XQExpression>();
		
		/*
		 * Initialize user name
		 * 
		 */
		m_userName = userName;
		
		// From here on any failure closes the managed connection, if one was obtained, before
		// being rethrown as an XQException.
		try
		{
			// The retry delay and count are handed to ConnectionManager, which decides how
			// connection attempts are repeated.
			m_managedConn = ConnectionManager.getConnection(remoteHost, remotePort, 
					Boolean.parseBoolean(ssl), retryDelay, retryCount);
			
			m_dos = new DataOutputStream(m_managedConn.getOutputStream());
			
			m_dis = new DataInputStream(m_managedConn.getInputStream());
			
			// A logon is sent unless anonymous logon is requested with an empty user name. For
			// example, anonymous with "" skips the logon, while anonymous with a non-empty name
			// still logs on. With anonymous logon requested and a null user name, length() throws
			// NullPointerException, which the catch below turns into an XQException.
			if (!useAnonymousLogon || userName.length() > 0)
			{
				// Set before the request is sent; if the logon fails the constructor throws, so no
				// caller ever sees a half-logged-on object.
				m_loggedOn = true;
				
				SessionRequest sReq = new SessionRequest();
				
				// Operation byte 0 is paired with readLogonResponse; the client port id is parsed
				// from the peer's listen port string, and a non-numeric value fails here through
				// NumberFormatException.
				sReq.setOperationType((byte) 0);
				sReq.setClientPortId
						(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
				sReq.setUserName(userName);
				sReq.setPassword(password);
				sReq.setDataBase(databaseName);
				
				sReq.prepareAndSendByteBuffer(m_dos);
				
				// The flush pushes the buffered request onto the socket before the blocking read
				// of the reply.
				m_dos.flush();
				
				m_sessionResponse = SessionResponse.readLogonResponse(m_dis);
			}
			else
			{
				// No request is sent, so m_loggedOn stays false and close() will not send a
				// logoff.
				m_sessionResponse = new SessionResponseData();
			}
			
			// These defaults are not sent to the server, because m_dirty remains false until a
			// setter changes one of them.
			m_autoCommit = true;
			m_autoRollback = false;
			m_transactionIsolation = 2;
			m_begin = false;
			m_closed = false;
		}
		catch (TLException te)
		{
			// Releasing here keeps a failed constructor from holding the managed connection;
			// release errors are only logged, so this exception is the one the caller sees.
			releaseManagedConnection();
			throw TLUtil.createXQException(te);
		}
		catch (Exception e)
		{
			releaseManagedConnection();
			throw TLUtil.createXQException(e);
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}	
	
	/**
	 * Implementation of XQConnection
	 * 
	 */
	public void 
	clearWarnings()
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}

		/*
		 * intentionally blank.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public XQWarning 
	getWarnings()
		throws XQException
	{
		// Warnings are never collected, so this method returns null on every call.
		XQWarning warnings = null;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * intentionally blank. always return null.
		 * 
		 */

		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(warnings);
		}
		
		return warnings;
	}
	
	public int 
	getHoldability() 
		throws XQException
	{
		// Fixed at 2, the only value setHoldability accepts.
		int holdability = 2;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(holdability));
		}
		
		return holdability;
	}

	public void 
	setHoldability(
		int holdability) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "holdability", Integer.toString(holdability) 
		    });
		}
		
		String literalName = null;
		String[] literals = { "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT", 
							  "HOLDTYPE_HOLD_CURSORS_OVER_COMMIT" };
		      
		/*
		 * We do not currently support HOLDTYPE_CLOSE_CURSORS_AT_COMMIT.
		 * 
		 */
		if (holdability != 2)
		{
			// This range holds only the value 1, which is named by literals[0]; for example 1 is
			// reported as "HOLDTYPE_CLOSE_CURSORS_AT_COMMIT", while 7 is reported as "7".
			if (holdability >= 1 && holdability <= 1)
			{
				literalName = literals[holdability - 1];
			}
			else
			{
				literalName = Integer.toString(holdability);
			}
			
			throw TLUtil.createXQException(ExecutionException
					.unsupportedParameterValue(literalName));
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public int 
	getScrollability()
		throws XQException
	{
		// Fixed at 4, the only value setScrollability accepts.
		int scrollability = 4;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(scrollability));
		}
		
		return scrollability;
	}

	public void 
	setScrollability(
		int scrollability) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "scrollability", Integer.toString(scrollability) 
		    });
		}
		
		String literalName = null;
		String[] literals = {
			"SCROLLTYPE_FORWARD_ONLY",
			"SCROLLTYPE_SCROLLABLE"
		};
		
		/*
		 * We do not currently support SCROLLTYPE_SCROLLABLE.
		 * 
		 */
		if (scrollability != 4)
		{
			// Since 4 never reaches this branch, only 5 is named, by literals[1]; any other value
			// such as 0 or 6 is reported as its decimal string.
			if (scrollability >= 4 && scrollability <= 5)
			{
				literalName = literals[scrollability - 4];
			}
			else
			{
				literalName = Integer.toString(scrollability);
			}
			
			throw TLUtil.createXQException(ExecutionException
					.unsupportedParameterValue(literalName));
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public int 
	getUpdatability() 
		throws XQException
	{
		// Fixed at 3, the only value setUpdatability accepts.
		int updatability = 3;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(updatability));
		}
		
		return updatability;
	}

	public void 
	setUpdatability(
		int updatable) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "updatabililty", Integer.toString(updatable) 
		    });
		}

		/*
		 * Only the default (read-only) updatability is supported.
		 * 
		 */
		if (updatable != 3)
			throw TLUtil.createXQException(ExecutionException
					.unsupportedParameterValue(Integer.toString(updatable)));
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public String getQueryLanguageTypeAndVersion()
		throws XQException
	{
		String queryLangAndVersion = "xquery 1.0";
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(queryLangAndVersion);
		}
		
		return queryLangAndVersion;
	}

	public void 
	setQueryLanguageAndVersion(
		int langTypeAndVersion) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "langTypeAndVersion", Integer.toString(langTypeAndVersion) 
		    });
		}
				
		// Every argument is rejected after the entry is logged, so the query language can only be
		// read, never changed.
		throw TLUtil.createXQException
			(ExecutionException.unsupported()); 
	}

	public synchronized void 
	close()
		throws XQException
	{
		// Synchronized so a concurrent close() cannot log off twice or release the managed
		// connection twice; once m_closed is true the method only logs.
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "this", this 
		    });
		}

		/*
		 * Attempt cleanup
		 * 
		 */
		if (!m_closed)
		{
			try
			{
				try
				{
					// A logoff is sent only when the constructor logged on; it uses operation byte
					// 1, the stored session id and readLogoffResponse.
					if (m_loggedOn)
					{
						SessionRequest sReq = new SessionRequest();
					
						sReq.setOperationType((byte) 1);
						sReq.setClientPortId
								(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
						sReq.setSessionToken(m_sessionResponse.getSessionId());
							
						sReq.prepareAndSendByteBuffer(m_dos);
					
						m_dos.flush();
					
						SessionResponse.readLogoffResponse(m_dis);
					}
				}
				finally
				{
					// Children and the managed connection are released even when the logoff fails.
					/*
					 * Attempt to close all XQExpression children in reverse order.
					 * 
					 */
					for (int p = m_xqjExpressionChildren.size() - 1; p >= 0; --p)
					{
						// Walking from the end and removing by index closes the newest expression
						// first. Each failure is logged and skipped, so the remaining children are
						// still closed and the managed connection is still released.
						try
						{
							m_xqjExpressionChildren.remove(p).close();
						}
						catch (Exception e)
						{
							TLLog.logException(e);
						}
					}
				
					/*
					 * release our connection manager
					 * 
					 */
					m_managedConn.close();
					// The streams are dropped once the managed connection is closed; methods that
					// send requests test m_closed before touching them.
					m_dos = null;
					m_dis = null;
				}

			}
			catch (TLException te)
			{
				// These catches wrap logoff or release failures, but the outer finally still runs,
				// so the connection is detached and marked closed even when an exception reaches
				// the caller.
				throw TLUtil.createXQException(te);
			}
			catch (Exception e)
			{
				throw TLUtil.createXQException(e);
			}
			finally
			{	
				/*
				 * Remove this connection from its parent data source
				 * 
				 */
				m_xqjDatasourceParent.removeConnectionChild(this);
				
				/*
				 * Mark as closed and nullify all vars.
				 * 
				 */
				m_closed = true;
				// With m_closed now true, a second close() skips this whole block.
				m_xqjDatasourceParent = null;
				m_xqjExpressionChildren = null;
			}
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public boolean 
	isClosed()
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Boolean.toString(m_closed));
		}
		
		// Checking an open connection writes a NOP request. An IOException closes the connection,
		// so its children, its managed connection and its place in the data source are released.
		if (!m_closed)
		{
			// Only the write and flush of the NOP are checked, since no reply is read; an
			// IOException is taken to mean the server side is gone, and close() then releases
			// everything.
			try
			{
				sendNOPRequest();
			}
			catch (IOException ioe)
			{
				/*
				 * presumably the server has closed this connection.
				 * 
				 */
				try
				{
					close();
				}
				catch (XQException xqe)
				{
					// already logged; close() has marked the connection closed
				}
			}
		}
		
		// The value is read after the probe, so a connection that failed the probe reports true on
		// this very call.
		return m_closed;
	}

	public XQExpression 
	createExpression() 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		// A closed connection creates no expressions, so nothing is added to the child list that
		// close() has set to null.
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}
		
		TLExpression expr = new TLExpression(this, TLExpression.QUERY);
		// Registered so that close() also closes this expression.
		addExpressionChild(expr);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		String xquery)
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "xquery", xquery 
		    });
		}

		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}

		// The query text is passed unchanged to TLPreparedExpression; the String overloads of
		// prepareExpression all end up here, where the closed check and registration happen.
		TLPreparedExpression expr = new TLPreparedExpression(this, xquery);
		addExpressionChild(expr);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		InputStream queryStream) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "queryStream", queryStream 
		    }); 
		}
		
		// The whole stream is read into a string before the String overload checks m_closed, so
		// the stream is read even when the connection is already closed.
		XQPreparedExpression expr = prepareExpression
				(TLExpression.readFromStream(queryStream));
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		InputStream queryStream, 
		XQItemType contextItemType) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "queryStream", queryStream, 
		        "contextItemType", contextItemType 
		    });
		}
		
		/*
		 * the contextItemType is ignored.
		 * 
		 */
		XQPreparedExpression expr = prepareExpression(queryStream);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		Reader queryReader) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "queryReader", queryReader 
		    }); 
		}
		
		// The Reader is read into a string in the same way and then handled by the String
		// overload.
		XQPreparedExpression expr = prepareExpression
			(TLExpression.readFromReader(queryReader));
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		Reader queryReader, 
		XQItemType contextItemType) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "queryReader", queryReader, 
		        "contextItemType", contextItemType 
		    });
		}
		
		/*
		 * the contextItemType is ignored.
		 * 
		 */
		XQPreparedExpression expr = prepareExpression(queryReader);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQPreparedExpression 
	prepareExpression(
		String query, 
		XQItemType contextItemType) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "query", query, 
		        "contextItemType", contextItemType 
		    });
		}
		
		/*
		 * the contextItemType is ignored.
		 * 
		 */
		XQPreparedExpression expr = prepareExpression(query);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(expr);
		}
		
		return expr;
	}

	public XQMetaData 
	getMetaData() 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (m_closed)
		{
			throw TLUtil.createXQException(ExecutionException
					.closedConnection());
		}
		
		// A new TLMetaData is built on every call, each tied to this connection.
		TLMetaData result = new TLMetaData(this);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(result);
		}

		return result;
	}

	public String 
	getMetaDataProperty(
		String property) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "key", property
		    });
		}
		 
		// Any key present in the constructor's Properties is returned. A null key, a key that is
		// absent or a connection built without properties all lead to invalidPropertyName.
		String value = 
			((m_properties != null && property != null) ? m_properties.getProperty(property) : null);
		
		/*
		 * if no value is found, throw an exception.
		 * 
		 */
		if (value == null)
		{
			throw TLUtil.createXQException(ExecutionException.invalidPropertyName(property));
		}
		 
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(value);
		}
		
		return value;
	}

	public String[] 
	getSupportedMetaDataPropertyNames() 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		// The names come from the parent data source, not from the keys held in m_properties.
		String[] names = m_xqjDatasourceParent.getSupportedPropertyNames();
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(names);
		}
		
		return names;
	}

	public void 
	setCommonHandler(
		XQCommonHandler hdlr) 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "hdlr", hdlr 
		    });
		}
	
		// Setting a common handler is rejected on every call after the entry is logged.
		throw TLUtil.createXQException
			(ExecutionException.unsupported()); 
	}

	public XQCallableExpression 
	callableExpression(
		String sp)
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
		        "storedProcedureName", sp
		    });
		}
		
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}

		// The name is passed unchanged to TLCallableExpression, and the result is registered as a
		// child like the other expressions.
		TLCallableExpression result = new TLCallableExpression(this, sp);
		addExpressionChild(result);
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(result);
		}

		return result;
	}

	public void commit() 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}

		// Cleared before the closed check, so even a call on a closed connection clears the
		// explicit-begin flag.
		m_begin = false;
		
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}
		
		try
		{		
			SessionRequest serializer = new SessionRequest();
			
			// Operation byte 2 is paired with readCommitResponse; any failure while sending or
			// reading becomes an XQException.
			serializer.setOperationType((byte) 2);
			serializer.setClientPortId
					(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
			serializer.setSessionToken(m_sessionResponse.getSessionId());
			serializer.prepareAndSendByteBuffer(m_dos);
			
			/*
			 * Send it
			 */
			m_dos.flush();
			
			/*
			 * Read the response
			 */			
			SessionResponse.readCommitResponse(m_dis);
		}
		catch (TLException te)
		{
			throw TLUtil.createXQException(te);
		}
		catch (Exception e)
		{
			throw TLUtil.createXQException(e);
		}
		finally
		{
			// Cleared in the finally, so even a failed commit lets the next startTransaction()
			// re-evaluate whether a transaction is open.
			m_inTransaction = false;
		}

		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}

	public void rollback() 
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		// As in commit(), the begin flag is cleared before the closed check.
		m_begin = false;
		
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}

		try 
		{		
			SessionRequest serializer = new SessionRequest();
			
			// Operation byte 3 is paired with readRollbackResponse.
			serializer.setOperationType((byte) 3);
			serializer.setClientPortId
					(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
			serializer.setSessionToken(m_sessionResponse.getSessionId());
			serializer.prepareAndSendByteBuffer(m_dos);
			
			/*
			 * Send it
			 */
			m_dos.flush();
			
			/*
			 * Read the response
			 */			
			SessionResponse.readRollbackResponse(m_dis);
		}
		catch (TLException te)
		{
			throw TLUtil.createXQException(te);
		}
		catch (Exception e)
		{
			throw TLUtil.createXQException(e);
		}
		finally
		{
			m_inTransaction = false;
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}
	
	public boolean getAutoCommit()
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
			TLLog.methodExit(Boolean.toString(m_autoCommit));
		}
		
		return m_autoCommit;
	}
	
	public int getTransactionIsolation()
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
			TLLog.methodExit(Integer.toString(m_transactionIsolation));
		}
		
		return m_transactionIsolation;
	}
	
	public void setAutoCommit(boolean autoCommit)
		throws XQException
	{
	
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] { 
				"autoCommit", Boolean.toString(autoCommit) });
		}
		
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}
		
		/*
		 * commit an explicitly begun transaction when auto-commit is switched on.
		 * 
		 */
		if (m_autoCommit != autoCommit)
		{
			// Only a real change is recorded. Switching from false to true after a successful
			// begin() first commits, while the old setting still applies; switching to false sends
			// nothing. In both cases the new value reaches the server only through the next
			// parameter send.
			if (autoCommit)
			{
				if (m_begin)
				{
					commit();
				}
			}
			
			m_autoCommit = autoCommit;
			m_dirty = true;
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}
	
	public void setTransactionIsolation(int level)
		throws XQException
	{

		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] { 
				"transactionIsolation", Integer.toString(level) });
		}

		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}

		// For example, 0 and 2 are kept, 1 is stored as 2, and 3 or -1 throws
		// unsupportedTransactionIsolation. Asking for 1 while already at 2 therefore changes
		// nothing and does not mark the settings dirty.
		switch(level)
		{
			case 0:
			case 2:
				break;
				
			case 1:
				level = 2;
				break;

			default:
				throw TLUtil.createXQException(ExecutionException.unsupportedTransactionIsolation(level));
		}

		if (m_transactionIsolation != level)
		{
			m_transactionIsolation = level;
			m_dirty = true;
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}
	
	public boolean getAutoRollback()
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
			TLLog.methodExit(Boolean.toString(m_autoRollback));
		}

		return m_autoRollback;
	}
	
	public void setAutoRollback(boolean autoRollback)
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] { 
				"autoRollback", Boolean.toString(autoRollback) });
		}
		
		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}
		
		/*
		 * auto-rollback can only be changed while auto-commit is off.
		 * 
		 */
		if (!m_autoCommit)
		{
			// The order matters: auto-commit must be switched off before auto-rollback can be
			// changed. While auto-commit is on, the call leaves the value unchanged and only
			// writes a note to the parent's log writer, if it has one.
			if (m_autoRollback != autoRollback)
			{
				m_autoRollback = autoRollback;
				m_dirty = true;
			}
		}
		else
		{
			PrintWriter logWriter = m_xqjDatasourceParent.getLogWriter();
			
			if (logWriter != null)
			{
				logWriter.println("TLConnection::setAutoRollback() is ignored, when auto-commit is true.");
			}
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}
	
	public void begin()
		throws XQException
	{
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}

		if (m_closed)
		{
			throw TLUtil.createXQException
				(ExecutionException.closedConnection());
		}

		/*
		 * an explicit begin is only sent to the server when auto-rollback is on.
		 * 
		 */
		if (!m_autoRollback)
		{
			// Three outcomes: auto-rollback off with auto-commit on throws unexpectedBegin; both
			// off only writes a note; auto-rollback on sends a begin request. Switching
			// auto-commit back on does not reset auto-rollback, so the request is sent whenever
			// auto-rollback is true.
			if (m_autoCommit)
			{
				throw TLUtil.createXQException(ExecutionException.unexpectedBegin());
			}
			else
			{
				PrintWriter logWriter = m_xqjDatasourceParent.getLogWriter();
				
				if (logWriter != null)
				{
					logWriter.println("TLConnection::begin() is ignored. Transactions are implicitly started when the first statement is executed.");
					// The stack trace written to the log writer shows which caller issued the
					// ignored begin().
					new Throwable().printStackTrace(logWriter);
				}
			}
		}
		else
		{
			try
			{
				// Pending settings are sent before the begin request, so the server applies the
				// current auto-commit, isolation and auto-rollback values to the new transaction.
				if (m_dirty)
				{
					/*
					 * Send connection parameters to server.
					 */
					sendTransactionParams();
					
					m_dirty = false;
				}

				/*
				 * Send op-code to server.
				 */
				SessionRequest serializer = new SessionRequest();

				// Operation byte 6 is paired with readBeginResponse.
				serializer.setOperationType((byte) 6);
				serializer.setClientPortId(Integer.parseInt(m_managedConn
						.getPeer().getRemotePeerAddress().getListenPort()));
				serializer.setSessionToken(m_sessionResponse.getSessionId());
				serializer.prepareAndSendByteBuffer(m_dos);

				/*
				 * Send the request
				 */
				m_dos.flush();

				/*
				 * Read the response
				 */
				SessionResponse.readBeginResponse(m_dis);
				
				// Set only after the reply is read without error, so a failed begin still leaves
				// startTransaction() rejecting work under auto-rollback.
				m_begin = true;
			}
			catch (TLException te)
			{
				throw TLUtil.createXQException(te);
			}
			catch (Exception e)
			{
				throw TLUtil.createXQException(e);
			}
		}

		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit();
		}
	}
	
	public String 
	getBaseURI() 
		throws XQException
	{
		String baseUri = null;

		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the base uri of the static context
		 * of queries loaded on this factory. so always return null.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(baseUri);
		}
		
		return baseUri;
	}

	public int 
	getBoundarySpacePolicy() 
		throws XQException
	{
		// This and the other static-context getters below return constants and read no connection
		// state, so they answer the same whether or not the connection is closed.
		int boundarySpacePolicy = 9;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the boundary space policy of the static context
		 * of queries loaded on this factory. so always return the fixed policy.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(boundarySpacePolicy));
		}
		
		return boundarySpacePolicy;
	}

	public int 
	getConstructionMode() 
		throws XQException
	{
		int constructionMode = 11;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the construction mode policy of the static context
		 * of queries loaded on this factory. so always return the fixed mode.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(constructionMode));
		}
		
		return constructionMode;
	}

	public int 
	getCopyNamespacesModeInherit() 
		throws XQException
	{
		int copyNamespacesModeInherit = 18;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the namespace inheritance mode for
		 * 'copy-namespaces'. so always return the fixed mode.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(copyNamespacesModeInherit));
		}
		
		return copyNamespacesModeInherit;
	}

	public int 
	getCopyNamespacesModePreserve() 
		throws XQException
	{
		int copyNamespacesModePreserve = 16;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the namespace preservation mode for 
		 * 'copy-namespaces'. so always return the fixed mode.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(copyNamespacesModePreserve));
		}
		
		return copyNamespacesModePreserve;
	}

	public String 
	getDefaultElementTypeNamespace() 
		throws XQException
	{
		String defaultElementTypeNamespace = XS_URI;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the default element/type name space of the static context
		 * of queries loaded on this factory. so always return the URI for the XML Schema namespace.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(defaultElementTypeNamespace);
		}
		
		return defaultElementTypeNamespace;
	}

	public String 
	getDefaultFunctionNamespace() 
		throws XQException
	{
		String defaultFunctionNamespace = FN_URI;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the default function name space of the static context
		 * of queries loaded on this factory. so always return the URI for the XPath functions namespace.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(defaultFunctionNamespace);
		}
		
		return defaultFunctionNamespace;
	}

	public int 
	getOrderingMode() 
		throws XQException
	{
		int orderingMode = 12;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support a globally-configurable ordering mode.
		 * we always return the fixed mode.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(orderingMode));
		}
		
		return orderingMode;
	}

	public String 
	getDefaultCollation() 
		throws XQException
	{
		String collation = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the default collation for the static context
		 * of queries loaded on this factory. so always return the URI to the codepoint
		 * collation used for string comparisons.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(collation);
		}
		
		return collation;
	}

	public int 
	getDefaultOrderForEmptySequences() 
		throws XQException
	{
		int defaultOrderForEmptySequences = 15;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting the ordering policy of the empty sequence for the static context
		 * of queries loaded on this factory.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(defaultOrderForEmptySequences));
		}
		
		return defaultOrderForEmptySequences;
	}

	public String[] 
	getInScopeNamespacePrefixes()
		throws XQException
	{
		// Every prefix listed here is also resolved by getNamespaceURI, though the two lists are
		// in a different order.
		String[] nsPrefixes = { "xs", "xdt", "xml", "tig", "fn", "op", "local", "xsi", "wsdl", "tlsp" };
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		/*
		 * We do not currently support setting additional namespaces/prefix bindings for the static context
		 * of queries loaded on this factory, so the only prefixes available are the predefined ones above.
		 * 
		 */
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(nsPrefixes);
		}
		
		return nsPrefixes;
	}

	public String 
	getNamespaceURI(
		String prefix)
		throws XQException
	{
		String uri = null;
		
		/* supported prefixes */
		final String[] nsPrefixes = { "tig", "tlsp", "xs", "fn", "xdt", "op", "xml", "local", "xsi", "wsdl" };

		/* supported uris */
		final String[] nsURIs = { TIG_URI, TLSP_URI, XS_URI, FN_URI, XDT_URI, OP_URI, XML_URI, LOCAL_URI, XSI_URI, WSDL_URI };
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry(new Object[] {
					"prefix", prefix 
			});
		}
		
		/*
		 * We do not currently support setting additional namespaces/prefix bindings for the static context
		 * of queries loaded on this factory, so the only prefixes available are those enumerated above.
		 * 
		 */
		
		if (prefix == null || prefix.length() == 0)
		{
			// TLLog.logException returns the exception it logged, so it can be thrown here; this
			// IllegalArgumentException is unchecked and is not wrapped in an XQException.
			throw TLLog.logException(new IllegalArgumentException(
					"Error: The parameter 'prefix' must not be NULL or empty."));
		}
		
		// Position i in nsPrefixes pairs with position i in nsURIs; for example "xs" at index 2
		// gives XS_URI. Matching is case-sensitive, and an unknown prefix returns null rather than
		// throwing.
		for (int i = 0; i < nsPrefixes.length; ++i)
		{
			if (nsPrefixes[i].equals(prefix))
			{
				uri = nsURIs[i];
				break;
			}
		}
		
		return uri;
	}

	public QName[] 
	getStaticInScopeVariableNames()
		throws XQException
	{
		/*
		 * We have no support for setting predefined variables for the static context.
		 * so we always return NULL;
		 * 
		 */
		QName[] inScopeVariableNames = null;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(inScopeVariableNames);
		}
		
		return inScopeVariableNames;
	}

	public XQSequenceType 
	getStaticInScopeVariableType(
		QName variable)
		throws XQException
	{
		/* 
		 * We do not support setting any predefined variables for the
		 * static context of queries loaded on this factory, so we always
		 * return NULL.
		 * 
		 */
		XQSequenceType staticInScopeVariableType = null;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(staticInScopeVariableType);
		}
		
		return staticInScopeVariableType;
	}

	public int 
	getDefaultValidationMode() 
		throws XQException
	{
		int validationMode = 20;
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodEntry();
		}
		
		if (TLLog.isDebugLoggingEnabled())
		{
			TLLog.methodExit(Integer.toString(validationMode));
		}
		
		return validationMode;
	}

	/*
	 * Private Interface/Members
	 * 
	 */
	
	void 
	startTransaction() 
		throws XQException
	{
		// Precondition: with auto-rollback on, begin() must have succeeded since the last commit
		// or rollback, otherwise beginExpected is thrown before anything is sent.
		if (m_autoRollback && !m_begin)
		{
			throw TLUtil.createXQException(ExecutionException.beginExpected());
		}
		
		// While a transaction is open the parameter check is skipped, so settings changed
		// mid-transaction are sent only after commit() or rollback() clears m_inTransaction.
		if (!m_inTransaction)
		{
			if (m_dirty)
			{
				/*
				 * Send parameters to server.
				 */
				sendTransactionParams();
				
				m_dirty = false;
			}
			
			// For example, with auto-commit off and isolation 2 a transaction is marked open. With
			// auto-commit on, or with isolation 0, it stays closed, so each call checks m_dirty
			// again.
			if (!m_autoCommit && m_transactionIsolation != 0)
			{
				m_inTransaction = true;
			}
		}
	}

	private void 
	sendTransactionParams()
		throws XQException
	{
		try
		{
			SessionRequest serializer = new SessionRequest();
	
			// Operation byte 5 carries all three settings together, with the booleans encoded as 1
			// or 0 and the isolation level cast to a byte.
			serializer.setOperationType((byte) 5);
			serializer.setClientPortId
					(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
			serializer.setSessionToken(m_sessionResponse.getSessionId());
			
			serializer.setAutoCommit(m_autoCommit ? (byte) 1 : (byte) 0);
			serializer.setIsolationLevel((byte)m_transactionIsolation);
			serializer.setAutoRollback(m_autoRollback ? (byte) 1 : (byte) 0);
			serializer.prepareAndSendByteBuffer(m_dos);
			
			/*
			 * Send it
			 */
			m_dos.flush();
			
			/*
			 * Read and validate the response
			 * 
			 */			
			SessionResponse.readTxnParamsResponse(m_dis);
		}
		catch (TLException te)
		{
			throw TLUtil.createXQException(te);
		}
		catch (Exception e)
		{
			throw TLUtil.createXQException(e);
		}
	}

	/*
	 * Send NOP Request
	 * 
	 */
	private void sendNOPRequest()
		throws IOException
	{
		// No reply is read for the NOP, and any IOException is passed to the caller, which
		// isClosed() treats as a dropped connection.
		NOPRequest serializer = new NOPRequest();
		serializer.prepareAndSendByteBuffer(m_dos);
		m_dos.flush();
	}
	
	/*
	 * Closes the managed connection, if one was obtained, when the constructor fails.
	 *
	 */
	private void releaseManagedConnection()
	{
		try
		{
			// The managed connection is null when ConnectionManager.getConnection itself failed,
			// so there is nothing to close in that case.
			if (m_managedConn != null)
				m_managedConn.close();
		}
		catch (IOException ioe)
		{
			TLLog.logException(ioe);
		}
	}
	
	/*
	 * Add an expression child.
	 *
	 */
	private void addExpressionChild(
		XQExpression child)
	{
		m_xqjExpressionChildren.add(child);
	}
	
	
	/*
	 * Remove expression child
	 */
	void 
	removeExpressionChild(
		XQExpression child)
	{
		try
		{
			// Removal goes by equals(), and removing a child that is not in the list does nothing.
			// After close() the list is null, and the resulting exception is swallowed here, so
			// children may call this at any time.
			m_xqjExpressionChildren.remove(child);
		}
		catch (Exception e)
		{
			/*intentionally empty*/
		}
	}
	
	Connection 
	getManagedConnection()
	{
		// Not cleared by close(), so this still returns the connection object after it has been
		// closed.
		return m_managedConn;
	}
	
	public String 
	getSessionID() 
	{
		// For an anonymous connection this is the id from a SessionResponseData that received no
		// reply from the server.
		return m_sessionResponse.getSessionId();
	}

	String
	getUserName()
	{
		return m_userName;
	}
	
}
