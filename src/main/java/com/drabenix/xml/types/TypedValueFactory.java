package com.drabenix.xml.types;

/**
 * Makes the typed values of the basic types.
 */
public final class TypedValueFactory
{
	private TypedValueFactory()
	{
	}

	public static TypedValue typedValueFor(int basicType)
	{
		return new TypedValue(basicType);
	}
}
