package com.drabenix.error;

/**
 * The unchecked exception of the driver's own code, raised where a handler fails while it is fed.
 */
public class TLRuntimeException extends RuntimeException
{
	public TLRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
