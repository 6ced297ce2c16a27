package com.drabenix.tlapi.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

/**
 * An expression whose query is given at construction and runs again and again with new bindings.
 * Once a reply gives a statement id, later runs send it.
 */
public class TLPreparedExpression extends TLExpression implements XQPreparedExpression
{
	private final String m_query;

	TLPreparedExpression(TLConnection con, String query)
	{
		this(con, query, PREPARED_QUERY);
	}

	TLPreparedExpression(TLConnection con, String query, String expressionType)
	{
		super(con, expressionType);
		m_query = query;
	}

	public XQResultSequence executeQuery() throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
		}

		XQResultSequence ret = executeInternal(m_query, null);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		return ret;
	}

	public void executeUpdate() throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
		}

		// As in TLExpression.executeUpdate, the sequence is closed at once and NO_RESULT ends up
		// "false".
		setQueryOption(NO_RESULT, "true");
		XQResultSequence resultSequence = null;
		try
		{
			resultSequence = executeInternal(m_query, null);
		}
		finally
		{
			if (resultSequence != null)
				resultSequence.close();
			setQueryOption(NO_RESULT, "false");
		}

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}
}
