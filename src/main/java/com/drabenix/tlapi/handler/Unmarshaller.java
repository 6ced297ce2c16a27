/*
 * Reads the records of a reply through MessageInputStream. next hands warning records to a
 * WarningHandler until it reaches an item record, and stores that item's kind, base type, node
 * name and events. An end or error record stops it for good. Handlers read the stored item through
 * package-private fields and getEvents, by way of processAll or processNext. So one item can be
 * fed to several handlers until next replaces it.
 */
package com.drabenix.tlapi.handler;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.error.xqj.ExecutionException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.server.workunit.documents.io.MessageInputStream;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.UnsyncByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the items of a reply one at a time. The current item is kept whole, so that it can be
 * processed more than once.
 */
public class Unmarshaller
{
	private final MessageInputStream m_messageInputStream;

	private WarningHandler m_warningHandler;

	private boolean m_ended;

	/**
	 * -1 means there is no current item; processAll checks for it before feeding a handler.
	 */
	int m_itemKind = -1;

	int m_itemBaseType;

	private ByteArrayReference m_nodeName;

	/**
	 * The events of the current item: the tag, then its values.
	 */
	private final List<Object[]> m_events = new ArrayList<Object[]>();

	public Unmarshaller(MessageInputStream messageInputStream)
	{
		m_messageInputStream = messageInputStream;
	}

	public void setWarningHandler(WarningHandler warningHandler)
	{
		m_warningHandler = warningHandler;
	}

	/**
	 * Moves to the next item; false at the end of the reply.
	 */
	public boolean next() throws IOException, ServerException
	{
		return next(m_warningHandler);
	}

	boolean next(WarningHandler warningHandler) throws IOException, ServerException
	{
		// Cleared first, so that an ending or failing next leaves no current item and later feeds
		// are rejected.
		m_itemKind = -1;
		m_events.clear();
		while (!m_ended)
		{
			// Asked on every pass. The first call reads the whole reply off the connection and
			// raises its metadata and leading warning events.
			DataInputStream in = m_messageInputStream.getDataInputStream();
			byte tag = in.readByte();
			if (tag == 'I')
			{
				readItem(in);
				return true;
			}
			else if (tag == 'W')
			{
				WarningResponseData warning = MessageInputStream.readWarning(in);
				// With no handler, the warning is still read in full, which keeps the stream at
				// the start of the next record.
				if (warningHandler != null)
					warningHandler.addWarning(warning.getMessages()[0], warning.getCodes()[0]);
			}
			else
			{
				m_ended = true;
				if (tag == 'X')
				{
					String code = SessionResponse.readString(in);
					throw new ServerException(SessionResponse.readString(in), code);
				}
			}
		}
		// Also reached at once when the reply has already ended or close was called.
		return false;
	}

	/**
	 * The kind of the current item, -1 when there is none.
	 */
	public int getItemKind() throws TLException
	{
		return m_itemKind;
	}

	public int getItemBaseType() throws TLException
	{
		return m_itemBaseType;
	}

	/**
	 * The UTF-8 bytes of the current item's node name, null when it has none.
	 */
	public ByteArrayReference getNodeName() throws TLException
	{
		return m_nodeName;
	}

	/**
	 * Feeds the current item to the handler. A handler's failure ends in TLRuntimeException.
	 */
	public void processAll(ItemHandler handler) throws TLException, IOException
	{
		if (m_itemKind == -1)
			throw ExecutionException.invalidOperation();
		try
		{
			handler.item(this);
		}
		catch (SAXException e)
		{
			throw new TLRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Feeds the current item to the handler and moves on; false when no item follows.
	 */
	public boolean processNext(ItemHandler handler) throws TLException, IOException
	{
		processAll(handler);
		// The handler's own warning handler takes the warnings met while moving on, not the one
		// set on this object; when it is null, those warnings are dropped.
		return next(handler.m_warningHandler);
	}

	public void close() throws IOException, ServerException
	{
		// Only this reader is marked ended; afterwards next returns false and processAll is
		// rejected.
		m_ended = true;
		m_itemKind = -1;
		m_events.clear();
	}

	List<Object[]> getEvents()
	{
		return m_events;
	}

	private void readItem(DataInputStream in) throws IOException
	{
		// The item header is a kind byte, a base type int and a node name string, followed by the
		// events up to a '.' tag.
		m_itemKind = in.readByte();
		m_itemBaseType = in.readInt();
		String nodeName = SessionResponse.readString(in);
		// Reset so that an item without a name does not keep the previous item's name.
		m_nodeName = null;
		if (nodeName != null)
		{
			byte[] bytes = nodeName.getBytes(StandardCharsets.UTF_8);
			m_nodeName = new UnsyncByteBuffer().append(bytes, 0, bytes.length);
		}
		// Each event stores its tag and then its strings in wire order. For example, 'E' stores
		// uri, local name and qName, the arguments SAXHandler passes to endElement.
		for (char tag; (tag = (char) in.readByte()) != '.';)
		{
			switch (tag)
			{
				case 'd':
				case 'D':
					m_events.add(new Object[] { tag });
					break;
				case 'P':
				case 't':
				case 'c':
					m_events.add(new Object[] { tag, SessionResponse.readString(in) });
					break;
				case 'p':
				case 'i':
				case 'a':
					m_events.add(new Object[] { tag, SessionResponse.readString(in), SessionResponse.readString(in) });
					break;
				case 'E':
					m_events.add(new Object[] { tag, SessionResponse.readString(in), 
						SessionResponse.readString(in), SessionResponse.readString(in) });
					break;
				// SAXHandler and StringHandler read these four strings as namespace, prefix, name
				// and value.
				case 'A':
					m_events.add(new Object[] { tag, SessionResponse.readString(in), SessionResponse.readString(in), 
						SessionResponse.readString(in), SessionResponse.readString(in) });
					break;
				case 'e':
					String uri = SessionResponse.readString(in);
					String localName = SessionResponse.readString(in);
					String qName = SessionResponse.readString(in);
					AttributesImpl attributes = new AttributesImpl();
					// Each attribute is read as uri, local name, qName and value, with its type
					// always CDATA.
					for (int count = in.readInt(); count > 0; count--)
					{
						attributes.addAttribute(SessionResponse.readString(in), SessionResponse.readString(in), 
							SessionResponse.readString(in), "CDATA", SessionResponse.readString(in));
					}
					m_events.add(new Object[] { tag, uri, localName, qName, attributes });
					break;
				case 'b':
					String typeName = SessionResponse.readString(in);
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					// The trailing boolean marks the last chunk of the binary item. SAXHandler
					// gathers the chunks until it sees that mark.
					m_events.add(new Object[] { tag, typeName, data, in.readBoolean() });
					break;
				default:
					// An unknown tag fails the whole item, since the reader cannot find where that
					// event's values end.
					throw new IOException("Unknown item event '" + tag + "'");
			}
		}
	}
}
