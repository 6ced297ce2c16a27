package com.drabenix.tlapi;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX content handler that also takes the items SAX has no event for: atomic values, binary
 * values (in chunks, the last one marked) and attribute items.
 */
public interface XQueryContentHandler extends ContentHandler
{
	void binary(String namespaceBinding, byte[] data, int start, int length, boolean endOfItem)
		throws SAXException;

	void atomicValue(String typeName, Object data) throws SAXException;

	void attribute(String namespace, String prefix, String name, String value) throws SAXException;
}
