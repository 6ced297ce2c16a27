package com.drabenix.util;

import java.io.UnsupportedEncodingException;

/**
 * A reference to bytes that can be read as text of a given charset.
 */
public interface ByteArrayReference
{
	String toString(String charset) throws UnsupportedEncodingException;
}
