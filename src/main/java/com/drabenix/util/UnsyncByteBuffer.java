/*
 * Collects bytes in a growing ByteArrayOutputStream and gives them back either as a copy or as
 * decoded text.
 */
package com.drabenix.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A growing byte buffer without synchronization.
 */
public final class UnsyncByteBuffer implements ByteArrayReference
{
	private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

	public UnsyncByteBuffer append(byte[] data, int start, int length)
	{
		m_bytes.write(data, start, length);
		return this;
	}

	public byte[] toByteArray()
	{
		// Returns a new array, so changing it leaves the buffer as it was.
		return m_bytes.toByteArray();
	}

	public String toString(String charset) throws UnsupportedEncodingException
	{
		return m_bytes.toString(charset);
	}
}
