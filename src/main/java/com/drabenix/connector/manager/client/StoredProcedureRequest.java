package com.drabenix.connector.manager.client;

/**
 * A work unit that runs the stored procedure whose name it carries as its query.
 */
public class StoredProcedureRequest extends PreparedStatementRequest
{
	public StoredProcedureRequest()
	{
		super((byte) 5);
	}
}
