package com.drabenix.tlapi.xqj;

import com.drabenix.error.xqj.ExecutionException;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;

/**
 * TLItem represents a data item in an XQuery sequence. An 
 * XQItem has no XQConnection reference.  Each TLItem must be closed to avoid resource leak.
 * Once close() is called, all subsequent value accesses on the item result in an 
 * exception.
 */

public class TLItem extends TLItemAccessor implements XQItem
{
	/**
	 * Defaults to false, so an item made with the one-argument constructor also starts open.
	 */
	private boolean m_isClosed;

	/**
	 * Creates an item from its string value
	 * 
	 * @param value is the string representation of the value
	 */

	TLItem( String value)
	{
		super(value);
	}

	TLItem( String value, XQItemType type)
	{
		super(value, type);
		this.m_isClosed = false;
	}

	/**
	 * closes the item. Close does nothing if the item is already closed. All resources
	 * can be released
	 * @throws XQException must throw
	 */
	public void close() throws XQException
	{
		// Closing twice has no further effect. Only the flag changes, and no resource is released
		// here.
		if(!isClosed())
		{
			m_isClosed = true;
		}
	}

	/**
	 * returns a value indicating whether the item has been closed
	 * @return true if the item is closed
	 */

	public boolean isClosed()
	{
		return m_isClosed;
	}

	/**
	 * returns the double value for the returned string. Throws an exception
	 * if the item is closed
	 * @return java double value of this item
	 */
	public double getDouble() throws XQException
	{
		// Every getter checks the closed flag before reading the value. A closed item throws
		// closedItem even if the value is still held.
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getDouble();
	}

	/**
	 * returns the float value of the result. Throws an exception if the item is closed.
	 * @return float of the string value
	 * @throws XQException must throw
	 */
	public float getFloat() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getFloat();	
	}

	/**
	 * returns the string value for this item
	 * @return string form of the object. Throws an exception if the item is closed
	 * @throws XQException must throw
	 */
	public String getString() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getString();	
	}

	/**
	 * gets the long value of the result, if any. Throws an exception if the item is closed.
	 * @return long value of the result
	 * @throws XQException must throw
	 */
	public long getLong() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getLong();
	}

	/**
	 * Same closed check as the other getters. The conversion itself is done by TLItemAccessor.
	 */
	public boolean getBoolean() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getBoolean();
	}

	/**
	 * returns the byte value of this item
	 * @return byte of the returned value. Exception is thrown if the item is closed
	 * @throws XQException must throw
	 */
	public byte getByte() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getByte();
	}

	/**
	 * returns the int value for this item
	 * @return integer value of this item. Throws an exception if the item is closed.
	 * @throws XQException must throw
	 */
	public int getInt() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getInt();
	}

	/**
	 * returns the short value of the returned string. Returns an exception
	 * if the item is closed.
	 * @return short of the string value
	 * @throws XQException must throw
	 */
	public short getShort() throws XQException
	{
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedItem());
		return super.getShort();
	}
}
