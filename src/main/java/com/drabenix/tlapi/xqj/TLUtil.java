package com.drabenix.tlapi.xqj;

import com.drabenix.error.TLException;

import javax.xml.xquery.XQException;

/**
 * Turns the driver's own exceptions into the XQException of the API, and logs them.
 */
final class TLUtil
{
	private TLUtil()
	{
	}

	/**
	 * Keeps the message and the error code.
	 */
	static XQException createXQException(TLException exception)
	{
		return TLLog.logException(new XQException(exception.getMessage(), exception.getErrorCode()));
	}

	/**
	 * Gives an XQException back as it is; any other exception becomes the cause, with its message.
	 */
	static XQException createXQException(Exception exception)
	{
		if (exception instanceof XQException)
			return TLLog.logException((XQException) exception);
		XQException result = new XQException(exception.getMessage());
		result.initCause(exception);
		return TLLog.logException(result);
	}
}
