/*
 * Writes each item fed to it, as StringHandler's text in UTF-8, to the current target stream. It
 * flushes after every item, so each item's text leaves at once.
 */
package com.drabenix.tlapi.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * Writes the text of the current item, UTF-8, to its target stream.
 */
public class OutputStreamHandler extends ItemHandler
{
	private OutputStream m_target;

	public OutputStreamHandler(Unmarshaller unmarshaller, OutputStream target)
	{
		m_target = target;
	}

	public void reset()
	{
		// item writes to m_target directly, so target must be called again before the next item is
		// fed.
		m_target = null;
	}

	public void target(OutputStream target)
	{
		m_target = target;
	}

	void item(Unmarshaller source) throws IOException, SAXException
	{
		m_target.write(StringHandler.text(source).getBytes(StandardCharsets.UTF_8));
		m_target.flush();
	}
}
