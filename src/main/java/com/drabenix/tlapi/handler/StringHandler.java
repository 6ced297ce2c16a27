/*
 * Turns the current item of an Unmarshaller into text. An attribute item becomes name="value" and
 * an atomic or binary item becomes its lexical value. Any other item is serialized by feeding its
 * events through SAXHandler into an identity TransformerHandler from JAXP. text is static, so
 * OutputStreamHandler and SerializationHandler use it without an instance; as an ItemHandler, this
 * class keeps the last text for getString.
 */
package com.drabenix.tlapi.handler;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

/**
 * Gives the current item as a string: an atomic item's lexical value, a node's XML markup.
 */
public class StringHandler extends ItemHandler
{
	private String m_string;

	public StringHandler(Unmarshaller unmarshaller)
	{
	}

	void item(Unmarshaller source) throws SAXException
	{
		m_string = text(source);
	}

	public String getString()
	{
		return m_string;
	}

	/**
	 * The text of the current item of the source.
	 */
	static String text(Unmarshaller source) throws SAXException
	{
		int itemKind = source.m_itemKind;
		// An item with no events gets a one-space tag and empty text as its first event.
		Object[] first = source.getEvents().isEmpty() ? new Object[] { ' ', "" } : source.getEvents().get(0);
		if (itemKind == 2)
			return (((String) first[2]).isEmpty() ? "" : first[2] + ":") + first[3] + "=\"" + first[4] + "\"";
		if (itemKind == 16)
		{
			// Item kind 16 here is either one 'a' event, whose third slot is the lexical value, or
			// a run of 'b' chunks. The chunks are joined before encoding, so a value split across
			// chunks encodes as one.
			if ((Character) first[0] == 'a')
				return (String) first[2];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (Object[] chunk : source.getEvents())
			{
				data.writeBytes((byte[]) chunk[2]);
			}
			return SAXHandler.lexical(source.m_itemBaseType, data.toByteArray());
		}
		try
		{
			StringWriter markup = new StringWriter();
			TransformerHandler serializer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
				.newTransformerHandler();
			// Without the XML declaration, a node gives only its own markup.
			serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			serializer.setResult(new StreamResult(markup));
			SAXHandler driver = new SAXHandler(serializer);
			// Registered so that comment events reach the serializer; without it SAXHandler drops
			// them.
			driver.registerLexicalHandler(serializer);
			// A document item brings its own document events.
			if (itemKind != 9)
				serializer.startDocument();
			driver.item(source);
			if (itemKind != 9)
				serializer.endDocument();
			return markup.toString();
		}
		catch (TransformerConfigurationException e)
		{
			throw new SAXException(e);
		}
	}
}
