package com.drabenix.connector.manager.client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A request to the server, written in the wire format that the README describes.
 */
public abstract class Request
{
	private final byte m_kind;

	Request(byte kind)
	{
		m_kind = kind;
	}

	/**
	 * Writes the request; the caller flushes.
	 */
	public void prepareAndSendByteBuffer(DataOutputStream out) throws IOException
	{
		out.writeByte(m_kind);
		writeFields(out);
	}

	abstract void writeFields(DataOutputStream out) throws IOException;

	/**
	 * A byte count (-1 for null) and the UTF-8 bytes.
	 */
	static void writeString(DataOutputStream out, String value) throws IOException
	{
		if (value == null)
		{
			out.writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
