package com.drabenix.xml.io;

/**
 * A set of properties, handed to an element annotation by its caller.
 */
public interface PropertySet extends PropertyAccessor
{
}
