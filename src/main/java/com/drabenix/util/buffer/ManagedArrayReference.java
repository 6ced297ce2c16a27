package com.drabenix.util.buffer;

/**
 * A reference to an array whose storage is managed by its owner.
 */
public interface ManagedArrayReference
{
}
