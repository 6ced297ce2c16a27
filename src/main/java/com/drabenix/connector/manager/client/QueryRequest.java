package com.drabenix.connector.manager.client;

/**
 * A work unit that runs the query it carries.
 */
public class QueryRequest extends WorkUnitRequest
{
	public QueryRequest()
	{
		super((byte) 3);
	}
}
