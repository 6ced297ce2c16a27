/*
 * Joins CharArrayReference and ManagedArrayReference, and adds copyBuffer, which returns another
 * Buffer.
 */
package com.drabenix.util.buffer;

import com.drabenix.util.CharArrayReference;

public interface Buffer extends CharArrayReference, ManagedArrayReference
{
	Buffer copyBuffer();
}
