/*
 * Wraps a StringBuilder that grows with each append; append returns this so calls can be chained,
 * and a null value appends "null".
 */
package com.drabenix.util;

/**
 * A string buffer without synchronization.
 */
public final class UnsyncStringBuffer
{
	private final StringBuilder m_builder;

	public UnsyncStringBuffer()
	{
		m_builder = new StringBuilder();
	}

	public UnsyncStringBuffer(String initialValue)
	{
		m_builder = new StringBuilder(initialValue);
	}

	public UnsyncStringBuffer append(String value)
	{
		m_builder.append(value);
		return this;
	}

	public String toString()
	{
		return m_builder.toString();
	}
}
