package com.drabenix.tlapi.handler;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.SAXException;

/**
 * Writes the text of the current item to its target writer.
 */
public class WriterHandler extends ItemHandler
{
	private Writer m_target;

	public WriterHandler(Unmarshaller unmarshaller, Writer target)
	{
		m_target = target;
	}

	public void reset()
	{
		m_target = null;
	}

	public void target(Writer target)
	{
		m_target = target;
	}

	void item(Unmarshaller source) throws IOException, SAXException
	{
		m_target.write(StringHandler.text(source));
		m_target.flush();
	}
}
