/*
 * Serves item text as an InputStream. The first read turns the current item of the shared
 * Unmarshaller into bytes in the chosen encoding, and each read then hands out one byte. When the
 * bytes run out in all mode, it moves the Unmarshaller to the next item and goes on; otherwise it
 * returns -1.
 */
package com.drabenix.tlapi.handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.xml.sax.SAXException;

/**
 * Streams the text of the current item (as StringHandler gives it), UTF-8 unless another encoding
 * is set. In all mode it goes on with each remaining item.
 */
public class SerializationHandler extends InputStream
{
	private final Unmarshaller m_unmarshaller;

	private WarningHandler m_warningHandler;

	private String m_encoding = "UTF-8";

	private boolean m_allMode;

	private byte[] m_buffer;

	private int m_position;

	public SerializationHandler(Unmarshaller unmarshaller)
	{
		m_unmarshaller = unmarshaller;
	}

	public void setWarningHandler(WarningHandler warningHandler)
	{
		m_warningHandler = warningHandler;
	}

	public void enableAllMode(boolean allMode) throws IOException
	{
		m_allMode = allMode;
	}

	public void setEncoding(String encoding) throws UnsupportedEncodingException
	{
		try
		{
			// Charset.forName throws an IllegalArgumentException subclass for an illegal or
			// unsupported name. So once a name passes here, the later getBytes cannot fail on the
			// encoding.
			Charset.forName(encoding);
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(encoding);
		}
		m_encoding = encoding;
	}

	public int read() throws IOException
	{
		if (m_buffer == null)
			m_buffer = text();
		// This is a loop rather than an if because the next item can give zero bytes, such as an
		// empty atomic value. Such items are skipped.
		while (m_position >= m_buffer.length)
		{
			if (!m_allMode || !advance())
				return -1;
		}
		// The mask keeps bytes 128 to 255 from coming back negative. For example, byte -1 becomes
		// 255 and is not taken for the end of the stream.
		return m_buffer[m_position++] & 0xFF;
	}

	private boolean advance() throws IOException
	{
		try
		{
			if (!m_unmarshaller.next(m_warningHandler))
				return false;
		}
		catch (ServerException e)
		{
			// InputStream.read can throw only IOException, so a server error reply is wrapped in
			// one.
			throw new IOException(e.getMessage(), e);
		}
		m_buffer = text();
		m_position = 0;
		return true;
	}

	private byte[] text() throws IOException
	{
		try
		{
			return StringHandler.text(m_unmarshaller).getBytes(m_encoding);
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
