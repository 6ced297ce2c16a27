package com.drabenix.tlapi.handler;

/**
 * Takes the warnings that the server sends with a result.
 */
public interface WarningHandler
{
	void addWarning(String message, String code);
}
