package com.drabenix.server.workunit.documents;

/**
 * Warnings sent by the server: messages and their codes, in step.
 */
public class WarningResponseData
{
	private final String[] m_messages;

	private final String[] m_codes;

	public WarningResponseData(String[] messages, String[] codes)
	{
		m_messages = messages;
		m_codes = codes;
	}

	public String[] getMessages()
	{
		return m_messages;
	}

	public String[] getCodes()
	{
		return m_codes;
	}
}
