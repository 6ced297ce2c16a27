package com.drabenix.connector.manager.client;

import java.io.DataOutputStream;

/**
 * A request that does nothing and gets no reply; writing it shows whether the connection is up.
 */
public class NOPRequest extends Request
{
	public NOPRequest()
	{
		super((byte) 2);
	}

	void writeFields(DataOutputStream out)
	{
	}
}
