package com.drabenix.connector.manager.client;

/**
 * A work unit for a prepared statement: an empty statement id has the server prepare the query,
 * a known one runs the statement prepared before.
 */
public class PreparedStatementRequest extends WorkUnitRequest
{
	public PreparedStatementRequest()
	{
		this((byte) 4);
	}

	PreparedStatementRequest(byte kind)
	{
		super(kind);
	}

	public void setStatementId(String statementId)
	{
		m_statementId = statementId;
	}
}
