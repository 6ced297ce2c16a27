package com.drabenix.error;

/**
 * The checked exception of the driver's own code. It carries a message and an error code.
 */
public class TLException extends Exception
{
	private final String m_errorCode;

	public TLException(String message, String errorCode)
	{
		super(message);
		m_errorCode = errorCode;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}
}
