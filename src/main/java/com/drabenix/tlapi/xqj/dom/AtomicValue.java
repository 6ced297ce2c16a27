package com.drabenix.tlapi.xqj.dom;

/**
 * The DOM node of an atomic item: its node name is the type name, its value the lexical value.
 */
public class AtomicValue extends LeafNode
{
	private final String m_value;

	public AtomicValue(String typeName, String value)
	{
		super(null, typeName);
		m_value = value;
	}

	public String getNodeValue()
	{
		return m_value;
	}
}
