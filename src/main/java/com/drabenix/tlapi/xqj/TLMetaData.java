package com.drabenix.tlapi.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQMetaData;

/**
 * What a connection knows of itself, read through it.
 */
public class TLMetaData implements XQMetaData
{
	private final TLConnection m_connection;

	TLMetaData(TLConnection connection)
	{
		m_connection = connection;
	}

	public String getUserName() throws XQException
	{
		return m_connection.getUserName();
	}
}
