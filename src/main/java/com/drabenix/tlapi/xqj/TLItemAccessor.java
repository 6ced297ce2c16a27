package com.drabenix.tlapi.xqj;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItemAccessor;
import javax.xml.xquery.XQItemType;

/**
 * The string value and the item type behind an item. The typed getters parse the string.
 */
public class TLItemAccessor implements XQItemAccessor
{
	private final String m_value;

	private final XQItemType m_itemType;

	/**
	 * An item made from its string alone is an atomic xs:string.
	 */
	TLItemAccessor(String value)
	{
		this(value, new TLItemType(48));
	}

	TLItemAccessor(String value, XQItemType itemType)
	{
		m_value = value;
		m_itemType = itemType;
	}

	public XQItemType getItemType() throws XQException
	{
		return m_itemType;
	}

	public String getString() throws XQException
	{
		return m_value;
	}

	public double getDouble() throws XQException
	{
		return TLSequence.getDouble(m_value);
	}

	public float getFloat() throws XQException
	{
		return TLSequence.getFloat(m_value);
	}

	public long getLong() throws XQException
	{
		return TLSequence.getLong(m_value);
	}

	public boolean getBoolean() throws XQException
	{
		return TLSequence.getBoolean(m_value);
	}

	public byte getByte() throws XQException
	{
		return TLSequence.getByte(m_value);
	}

	public int getInt() throws XQException
	{
		return TLSequence.getInt(m_value);
	}

	public short getShort() throws XQException
	{
		return TLSequence.getShort(m_value);
	}
}
