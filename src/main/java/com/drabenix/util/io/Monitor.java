package com.drabenix.util.io;

/**
 * Sees each chunk that a copy reads: the first length bytes of the buffer.
 */
public interface Monitor
{
	void readEvent(byte[] buffer, int length);
}
