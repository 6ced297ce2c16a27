package com.drabenix.server.workunit.documents;

/**
 * The reply to a session request: the session id, null on an anonymous connection.
 */
public class SessionResponseData
{
	private final String m_sessionId;

	public SessionResponseData()
	{
		this(null);
	}

	SessionResponseData(String sessionId)
	{
		m_sessionId = sessionId;
	}

	public String getSessionId()
	{
		return m_sessionId;
	}
}
