package com.drabenix.tlapi.xqj;

import javax.xml.xquery.XQConnection;

/**
 * An item of a query result. It knows the connection that the result came through.
 */
public class TLResultItem extends TLItem
{
	private final XQConnection m_connection;

	TLResultItem(XQConnection connection, String value)
	{
		super(value);
		m_connection = connection;
	}

	public XQConnection getConnection()
	{
		return m_connection;
	}
}
