/*
 * Moves a forward-only cursor over an iterator of XQItem objects. next advances, and every getter
 * reads the current item, throwing once the sequence is closed or has no current item. setItemType
 * records a type for the current item that overrides the item's own type until the next call to
 * next. The static string conversions are shared with TLItemAccessor and turn any parse failure
 * into an XQException.
 */
package com.drabenix.tlapi.xqj;

import com.drabenix.error.xqj.ExecutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

/**
 * A forward-only sequence of items. The string conversions of the typed getters live here, for
 * the sequences and for TLItemAccessor.
 */
public class TLSequence implements XQSequence
{
	private Iterator<?> m_items;

	private XQItem m_currentItem;

	private TLItemType m_itemType;

	private boolean m_isClosed;

	/**
	 * For TLResultSequence, which reads its items itself.
	 */
	TLSequence()
	{
		this((List<?>) null);
	}

	/**
	 * Takes the remaining items of the given sequence.
	 */
	TLSequence(XQSequence sequence) throws XQException
	{
		// Reads the given sequence to its end at once, so that sequence is used up and this one no
		// longer depends on it.
		List<XQItem> items = new ArrayList<XQItem>();
		while (sequence.next())
		{
			items.add(sequence.getItem());
		}
		m_items = items.iterator();
	}

	TLSequence(Iterator<?> items)
	{
		m_items = items;
	}

	/**
	 * A null list gives an empty sequence.
	 */
	TLSequence(List<?> items)
	{
		m_items = (items != null) ? items.iterator() : Collections.emptyIterator();
	}

	public boolean next() throws XQException
	{
		if (isClosed())
			throw TLUtil.createXQException(ExecutionException.closedResultsequence());
		// Past the last item the current item becomes null, so next returns false and getItem then
		// throws.
		m_currentItem = m_items.hasNext() ? (XQItem) m_items.next() : null;
		// Cleared on every move, so a type set for one item never carries over to the next.
		m_itemType = null;
		return m_currentItem != null;
	}

	public XQItem getItem() throws XQException
	{
		if (isClosed())
			throw TLUtil.createXQException(ExecutionException.closedResultsequence());
		// Covers both the state before the first next and the state after next has returned false.
		if (m_currentItem == null)
			throw TLUtil.createXQException(ExecutionException.invalidOperation());
		return m_currentItem;
	}

	/**
	 * The type recorded for the current item, else the item's own type.
	 */
	public XQItemType getItemType() throws XQException
	{
		return (m_itemType != null) ? m_itemType : getItem().getItemType();
	}

	void setItemType(TLItemType itemType)
	{
		m_itemType = itemType;
	}

	public String getString() throws XQException
	{
		return getItem().getString();
	}

	public double getDouble() throws XQException
	{
		return getItem().getDouble();
	}

	public float getFloat() throws XQException
	{
		return getItem().getFloat();
	}

	public long getLong() throws XQException
	{
		return getItem().getLong();
	}

	public boolean getBoolean() throws XQException
	{
		return getItem().getBoolean();
	}

	public byte getByte() throws XQException
	{
		return getItem().getByte();
	}

	public int getInt() throws XQException
	{
		return getItem().getInt();
	}

	public short getShort() throws XQException
	{
		return getItem().getShort();
	}

	public void close() throws XQException
	{
		// Only marks the sequence as closed and drops the current item; closing it again changes
		// nothing.
		m_isClosed = true;
		m_currentItem = null;
	}

	public boolean isClosed() throws XQException
	{
		return m_isClosed;
	}

	// String conversions. A value that does not parse ends in XQException.

	protected static double getDouble(String value) throws XQException
	{
		// Maps the XQuery spelling of infinity onto Java's: "INF" becomes "Infinity" and "-INF"
		// becomes "-Infinity", while "NaN" parses as it is.
		return parse(value, text -> Double.parseDouble(text.replace("INF", "Infinity")));
	}

	protected static float getFloat(String value) throws XQException
	{
		return parse(value, text -> Float.parseFloat(text.replace("INF", "Infinity")));
	}

	protected static long getLong(String value) throws XQException
	{
		return parse(value, Long::parseLong);
	}

	/**
	 * The lexical forms of xs:boolean: true, false, 1 and 0.
	 */
	protected static boolean getBoolean(String value) throws XQException
	{
		if ("true".equals(value) || "1".equals(value))
			return true;
		if ("false".equals(value) || "0".equals(value))
			return false;
		// Matching is exact, so "TRUE", " true" or null all land here.
		throw TLUtil.createXQException(new IllegalArgumentException("Not a boolean: " + value));
	}

	protected static byte getByte(String value) throws XQException
	{
		return parse(value, Byte::parseByte);
	}

	protected static int getInt(String value) throws XQException
	{
		return parse(value, Integer::parseInt);
	}

	protected static short getShort(String value) throws XQException
	{
		return parse(value, Short::parseShort);
	}

	/**
	 * Catches RuntimeException, so a NumberFormatException or the exception that a null value
	 * raises becomes an XQException; getByte("200") fails this way because 200 lies outside the
	 * range of byte.
	 */
	private static <T> T parse(String value, Function<String, T> parser) throws XQException
	{
		try
		{
			return parser.apply(value);
		}
		catch (RuntimeException e)
		{
			throw TLUtil.createXQException(e);
		}
	}
}
