package com.drabenix.util;

/**
 * A reference to characters.
 */
public interface CharArrayReference
{
}
