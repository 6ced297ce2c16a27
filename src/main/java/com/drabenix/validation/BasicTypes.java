package com.drabenix.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * The schema components of the basic types, one for each basic type number. Basic type 1 is
 * xs:anyType.
 */
public final class BasicTypes
{
	public static final SchemaComponent XS_ANY_TYPE = new SchemaComponent(1, "xs:anyType");

	private static final BasicTypes INSTANCE = new BasicTypes();

	private final Map<Integer, SchemaComponent> m_components = new HashMap<Integer, SchemaComponent>();

	private BasicTypes()
	{
		m_components.put(XS_ANY_TYPE.getBasicType(), XS_ANY_TYPE);
	}

	public static BasicTypes getInstance()
	{
		return INSTANCE;
	}

	public synchronized SchemaComponent getBasicType(int basicType)
	{
		return m_components.computeIfAbsent(basicType, 
			type -> new SchemaComponent(type, "basic-type-" + type));
	}
}
