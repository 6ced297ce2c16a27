package com.drabenix.tlapi.handler;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HexFormat;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Drives a SAX content handler with the events of the current item. Atomic values, binary values
 * (in their lexical form) and attribute values go to it as characters; comments go to the
 * registered lexical handler. A failure of the content handler goes to the registered error
 * handler, if there is one.
 */
public class SAXHandler extends ItemHandler
{
	private final ContentHandler m_contentHandler;

	private ErrorHandler m_errorHandler;

	private LexicalHandler m_lexicalHandler;

	private int m_itemBaseType;

	private final ByteArrayOutputStream m_binary = new ByteArrayOutputStream();

	public SAXHandler(ContentHandler contentHandler)
	{
		m_contentHandler = contentHandler;
	}

	public void registerErrorHandler(ErrorHandler errorHandler)
	{
		m_errorHandler = errorHandler;
	}

	public void registerLexicalHandler(LexicalHandler lexicalHandler)
	{
		m_lexicalHandler = lexicalHandler;
	}

	void item(Unmarshaller source) throws SAXException
	{
		m_itemBaseType = source.m_itemBaseType;
		try
		{
			for (Object[] event : source.getEvents())
			{
				event(event);
			}
		}
		catch (SAXException e)
		{
			if (m_errorHandler == null)
				throw e;
			m_errorHandler.fatalError((e instanceof SAXParseException) 
				? (SAXParseException) e : new SAXParseException(e.getMessage(), null, e));
		}
	}

	private void event(Object[] event) throws SAXException
	{
		switch ((Character) event[0])
		{
			case 'd':
				m_contentHandler.startDocument();
				break;
			case 'D':
				m_contentHandler.endDocument();
				break;
			case 'p':
				m_contentHandler.startPrefixMapping((String) event[1], (String) event[2]);
				break;
			case 'P':
				m_contentHandler.endPrefixMapping((String) event[1]);
				break;
			case 'e':
				m_contentHandler.startElement((String) event[1], (String) event[2], (String) event[3], 
					(Attributes) event[4]);
				break;
			case 'E':
				m_contentHandler.endElement((String) event[1], (String) event[2], (String) event[3]);
				break;
			case 't':
				characters((String) event[1]);
				break;
			case 'c':
				if (m_lexicalHandler != null)
					m_lexicalHandler.comment(((String) event[1]).toCharArray(), 0, ((String) event[1]).length());
				break;
			case 'i':
				m_contentHandler.processingInstruction((String) event[1], (String) event[2]);
				break;
			case 'a':
				atomicValue((String) event[1], (String) event[2]);
				break;
			case 'b':
				binary((String) event[1], (byte[]) event[2], (Boolean) event[3]);
				break;
			default:
				attribute((String) event[1], (String) event[2], (String) event[3], (String) event[4]);
				break;
		}
	}

	void atomicValue(String typeName, String value) throws SAXException
	{
		characters(value);
	}

	/**
	 * Gathers the chunks of a binary item, and gives the lexical form of all its bytes at its end.
	 */
	void binary(String typeName, byte[] data, boolean endOfItem) throws SAXException
	{
		m_binary.writeBytes(data);
		if (!endOfItem)
			return;
		characters(lexical(m_itemBaseType, m_binary.toByteArray()));
		m_binary.reset();
	}

	void attribute(String namespace, String prefix, String name, String value) throws SAXException
	{
		characters(value);
	}

	private void characters(String text) throws SAXException
	{
		m_contentHandler.characters(text.toCharArray(), 0, text.length());
	}

	/**
	 * The lexical form of binary data: hexadecimal for xs:hexBinary (base type 28), else base64.
	 */
	static String lexical(int baseType, byte[] data)
	{
		return (baseType == 28) ? HexFormat.of().withUpperCase().formatHex(data) 
			: Base64.getEncoder().encodeToString(data);
	}
}
