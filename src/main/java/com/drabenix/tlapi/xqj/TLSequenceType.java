/*
 * Pairs an item type with an occurrence code and hands both back unchanged; neither value is
 * checked when the type is built.
 */
package com.drabenix.tlapi.xqj;

import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequenceType;

/**
 * A sequence type: an item type and an occurence.
 */
public class TLSequenceType implements XQSequenceType
{
	private final XQItemType m_itemType;

	private final int m_itemOccurence;

	TLSequenceType(XQItemType itemType, int itemOccurence)
	{
		m_itemType = itemType;
		m_itemOccurence = itemOccurence;
	}

	public XQItemType getItemType()
	{
		return m_itemType;
	}

	public int getItemOccurence()
	{
		return m_itemOccurence;
	}
}
