package com.drabenix.tlapi.xqj;

import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQItemType;

/**
 * An item type: its kind (16 atomic, 1 element, 9 document and so on), its base type and its
 * occurence (-4 exactly one, -3 '?', -1 '*', -2 '+'). A type given no occurence has -4.
 */
public class TLItemType implements XQItemType
{
	private final int m_itemKind;

	private final int m_baseType;

	private final int m_itemOccurence;

	private final QName m_nodeName;

	/**
	 * An atomic item type of the given base type.
	 */
	TLItemType(int baseType)
	{
		this(16, baseType);
	}

	TLItemType(int itemKind, int baseType)
	{
		this(itemKind, baseType, -4, null);
	}

	TLItemType(int itemKind, int baseType, int itemOccurence)
	{
		this(itemKind, baseType, itemOccurence, null);
	}

	TLItemType(int itemKind, int baseType, QName nodeName)
	{
		this(itemKind, baseType, -4, nodeName);
	}

	/**
	 * The type name, schema and nillable flag are not kept: the driver validates nothing against
	 * a schema.
	 */
	TLItemType(int itemKind, int baseType, QName nodeName, QName typeName, URI schemaUri, boolean nillable)
	{
		this(itemKind, baseType, nodeName);
	}

	private TLItemType(int itemKind, int baseType, int itemOccurence, QName nodeName)
	{
		m_itemKind = itemKind;
		m_baseType = baseType;
		m_itemOccurence = itemOccurence;
		m_nodeName = nodeName;
	}

	public int getItemKind()
	{
		return m_itemKind;
	}

	public int getBaseType()
	{
		return m_baseType;
	}

	public int getItemOccurence()
	{
		return m_itemOccurence;
	}

	public QName getNodeName()
	{
		return m_nodeName;
	}
}
