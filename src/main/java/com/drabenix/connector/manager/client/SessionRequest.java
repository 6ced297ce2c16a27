/*
 * Holds the fields of one session request and writes them after the kind byte 1 that Request
 * writes. Every field is written on each request, whatever the operation type, in a fixed order. A
 * string that was never set goes out as the -1 null marker from writeString, and an unset int or
 * byte goes out as 0.
 */
package com.drabenix.connector.manager.client;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A session request: logon 0, logoff 1, commit 2, rollback 3, transaction settings 5, begin 6.
 */
public class SessionRequest extends Request
{
	private byte m_operationType;

	private int m_clientPortId;

	private String m_userName;

	private String m_password;

	private String m_dataBase;

	private String m_sessionToken;

	private byte m_autoCommit;

	private byte m_isolationLevel;

	private byte m_autoRollback;

	public SessionRequest()
	{
		super((byte) 1);
	}

	public void setOperationType(byte operationType)
	{
		m_operationType = operationType;
	}

	public void setClientPortId(int clientPortId)
	{
		m_clientPortId = clientPortId;
	}

	public void setUserName(String userName)
	{
		m_userName = userName;
	}

	public void setPassword(String password)
	{
		m_password = password;
	}

	public void setDataBase(String dataBase)
	{
		m_dataBase = dataBase;
	}

	public void setSessionToken(String sessionToken)
	{
		m_sessionToken = sessionToken;
	}

	public void setAutoCommit(byte autoCommit)
	{
		m_autoCommit = autoCommit;
	}

	public void setIsolationLevel(byte isolationLevel)
	{
		m_isolationLevel = isolationLevel;
	}

	public void setAutoRollback(byte autoRollback)
	{
		m_autoRollback = autoRollback;
	}

	/**
	 * The order of these writes is the wire layout the server reads. Moving or dropping one field
	 * shifts every field after it, so the server would read the wrong values.
	 */
	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeByte(m_operationType);
		out.writeInt(m_clientPortId);
		writeString(out, m_userName);
		writeString(out, m_password);
		writeString(out, m_dataBase);
		writeString(out, m_sessionToken);
		out.writeByte(m_autoCommit);
		out.writeByte(m_isolationLevel);
		out.writeByte(m_autoRollback);
	}
}
