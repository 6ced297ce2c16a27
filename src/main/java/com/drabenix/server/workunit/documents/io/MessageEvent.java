/*
 * Wraps one header record of a reply for MessageInputStream's listeners. Its callers there set
 * either the metadata or the warning and leave the other null.
 */
package com.drabenix.server.workunit.documents.io;

import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.util.event.EventObject;

import java.util.Map;

/**
 * An event of a reply: code 5 carries its metadata, code 2 a warning.
 */
public class MessageEvent extends EventObject
{
	private final Map<String, Object> m_metaData;

	private final WarningResponseData m_errorData;

	MessageEvent(int eventCode, Map<String, Object> metaData, WarningResponseData errorData)
	{
		// Any code other than 5 gets the name warning, not only code 2.
		super(eventCode, eventCode == 5 ? "metadata" : "warning");
		m_metaData = metaData;
		m_errorData = errorData;
	}

	public Map<String, Object> getMetaData()
	{
		return m_metaData;
	}

	public WarningResponseData getErrorData()
	{
		return m_errorData;
	}
}
