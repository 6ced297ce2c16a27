/*
 * Builds the driver's XQJ errors through static factories only, since the constructor is private.
 * Each factory fixes one code from XQJ001 to XQJ020 and puts its arguments into the message text.
 * The constructor takes the code first, but TLException takes the message first, so the
 * constructor passes them in swapped order.
 */
package com.drabenix.error.xqj;

import com.drabenix.error.TLException;

/**
 * The errors of the XQJ driver. Each factory gives its own error code and a message that names its
 * arguments.
 */
public class ExecutionException extends TLException
{
	private ExecutionException(String errorCode, String message)
	{
		super(message, errorCode);
	}

	public static ExecutionException unsupported()
	{
		return new ExecutionException("XQJ001", "The operation is not supported.");
	}

	public static ExecutionException invalidPropertyName(String name)
	{
		return new ExecutionException("XQJ002", "The property '" + name + "' is not known.");
	}

	public static ExecutionException closedDatasource()
	{
		return new ExecutionException("XQJ003", "The data source is closed.");
	}

	/**
	 * The part says what in the URL failed. For a URL u and a part p, the message reads: The URL
	 * 'u' is not valid: p.
	 */
	public static ExecutionException invalidUrl(String url, String part)
	{
		return new ExecutionException("XQJ004", "The URL '" + url + "' is not valid: " + part + ".");
	}

	public static ExecutionException closedConnection()
	{
		return new ExecutionException("XQJ005", "The connection is closed.");
	}

	public static ExecutionException unsupportedParameterValue(String value)
	{
		return new ExecutionException("XQJ006", "The parameter value '" + value + "' is not supported.");
	}

	public static ExecutionException unsupportedTransactionIsolation(int level)
	{
		return new ExecutionException("XQJ007", "The transaction isolation level " + level + " is not supported.");
	}

	public static ExecutionException unexpectedBegin()
	{
		return new ExecutionException("XQJ008", "begin() is not expected while auto-commit is on.");
	}

	public static ExecutionException beginExpected()
	{
		return new ExecutionException("XQJ009", "begin() must come first while auto-rollback is on.");
	}

	public static ExecutionException closedItem()
	{
		return new ExecutionException("XQJ010", "The item is closed.");
	}

	public static ExecutionException closedExpression()
	{
		return new ExecutionException("XQJ011", "The expression is closed.");
	}

	public static ExecutionException closedResultsequence()
	{
		return new ExecutionException("XQJ012", "The result sequence is closed.");
	}

	/**
	 * Unmarshaller.processAll raises this error, XQJ013, when m_itemKind is -1. That happens
	 * before the first next, after the reply ends, and after close.
	 */
	public static ExecutionException invalidOperation()
	{
		return new ExecutionException("XQJ013", "There is no current item.");
	}

	public static ExecutionException invalidEncoding()
	{
		return new ExecutionException("XQJ014", "The encoding is not supported.");
	}

	public static ExecutionException streamReturned()
	{
		return new ExecutionException("XQJ015", "The result was already returned as a stream.");
	}

	/**
	 * The given message follows a fixed prefix. A null message appears as the text null, because
	 * Java string concatenation renders null that way.
	 */
	public static ExecutionException unexpectedError(String message)
	{
		return new ExecutionException("XQJ016", "Unexpected error: " + message);
	}

	/**
	 * No check is made here; the caller decides that the types differ, and both types are quoted
	 * in the message.
	 */
	public static ExecutionException variableTypeMismatch(String type, String boundType)
	{
		return new ExecutionException("XQJ017", "The item type '" + type + "' does not match the bound type '" + boundType + "'.");
	}

	/**
	 * These three factories put the raw integer into the message, not a name for it.
	 */
	public static ExecutionException unsupportedItemBaseType(int baseType)
	{
		return new ExecutionException("XQJ018", "The item base type " + baseType + " is not supported.");
	}

	public static ExecutionException unsupportedItemKind(int itemKind)
	{
		return new ExecutionException("XQJ019", "The item kind " + itemKind + " is not supported.");
	}

	public static ExecutionException unsupportedItemOccurence(int occurence)
	{
		return new ExecutionException("XQJ020", "The item occurence " + occurence + " is not supported.");
	}
}
