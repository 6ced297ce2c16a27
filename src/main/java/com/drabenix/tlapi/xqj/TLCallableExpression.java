package com.drabenix.tlapi.xqj;

import java.io.InputStream;

import javax.xml.xquery.XQCallableExpression;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

/**
 * An expression whose query text is fixed at construction. Every overload that takes new query
 * text fails without running anything.
 */
public class TLCallableExpression extends TLPreparedExpression implements XQCallableExpression
{
	/**
	 * Package-private, so only code in this package creates these.
	 */
	TLCallableExpression(TLConnection con, String query)
	{
		super(con,query,CALLABLE_QUERY);
	}
	
	@Override
	public XQResultSequence executeQuery(String query) throws XQException {
        // The guard avoids building the argument array when debug logging is off. The arguments
        // are only logged, never used.
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[]{"query", query});
		}
		
		// Thrown for any argument values, null included.
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		
	}

	@Override
	public XQResultSequence executeQuery(String query, InputStream inputStream)
        throws XQException {
        
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(
                new Object[]{
                    "query", query, "inputStream", inputStream});
		}
        
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		
	}

	@Override
	public XQResultSequence executeQuery(String query, InputStream[] inputStreams)
        throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(
                new Object[]{
                    "query", query, "inputStreams", inputStreams});
		}
        
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		
	}

	@Override
	public void executeUpdate(String query) throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[]{"query", query});
		}
		
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		
	}

	@Override
	public void executeUpdate(String query, InputStream inputStream)
        throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(
                new Object[]{
                    "query", query, "inputStream", inputStream});
		}
        
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		    
	}
	
	@Override
	public void executeUpdate(String query, InputStream[] inputStreams)
        throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(
                new Object[]{"query", query, "inputStreams", inputStreams});
		}
        
		throw TLLog.logException(
            new UnsupportedOperationException("Query expression cannot be changed for stored procedures."));		
	}
}
