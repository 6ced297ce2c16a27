package com.drabenix.tlapi.handler;

import com.drabenix.error.TLException;

/**
 * An error reply from the server, met while reading the items of a result: its message and code.
 */
public class ServerException extends TLException
{
	public ServerException(String message, String errorCode)
	{
		super(message, errorCode);
	}
}
