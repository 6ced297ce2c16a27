package com.drabenix.validation;

/**
 * A schema type as the validator knows it: its name and the basic type it rests on.
 */
public class SchemaComponent
{
	private final int m_basicType;

	private final String m_name;

	public SchemaComponent(int basicType, String name)
	{
		m_basicType = basicType;
		m_name = name;
	}

	public final int getBasicType()
	{
		return m_basicType;
	}

	public String toString()
	{
		return m_name;
	}
}
