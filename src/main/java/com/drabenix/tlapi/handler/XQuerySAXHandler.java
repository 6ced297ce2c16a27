/*
 * Forwards the XQuery-only events of SAXHandler (atomic values, binary chunks and attribute items)
 * to an XQueryContentHandler, which the superclass also receives for the ordinary SAX events.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.tlapi.XQueryContentHandler;

import org.xml.sax.SAXException;

/**
 * Drives an XQueryContentHandler: atomic values, binary chunks and attribute items go to its own
 * methods.
 */
public class XQuerySAXHandler extends SAXHandler
{
	/**
	 * The same object that goes to the superclass, kept under its XQuery type so the three methods
	 * below can reach it.
	 */
	private final XQueryContentHandler m_contentHandler;

	public XQuerySAXHandler(XQueryContentHandler contentHandler)
	{
		super(contentHandler);
		m_contentHandler = contentHandler;
	}

	void atomicValue(String typeName, String value) throws SAXException
	{
		m_contentHandler.atomicValue(typeName, value);
	}

	void binary(String typeName, byte[] data, boolean endOfItem) throws SAXException
	{
		// Each chunk is handed over whole, from offset 0 to the array's full length, and endOfItem
		// is passed on unchanged.
		m_contentHandler.binary(typeName, data, 0, data.length, endOfItem);
	}

	void attribute(String namespace, String prefix, String name, String value) throws SAXException
	{
		m_contentHandler.attribute(namespace, prefix, name, value);
	}
}
