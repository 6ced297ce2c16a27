package com.drabenix.server.workunit.documents.io;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.util.event.DefaultEventNotifier;
import com.drabenix.util.event.EventListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The reply to one work unit. It is read off the connection whole at its first use, so that the
 * connection is ready for the next request whatever is left unread here. Its metadata and the
 * warnings before the first item go to the listeners as MessageEvents.
 */
public class MessageInputStream extends DefaultEventNotifier
{
	private final DataInputStream m_connectionInput;

	private DataInputStream m_reply;

	private boolean m_headerRead;

	public MessageInputStream(DataInputStream connectionInput)
	{
		m_connectionInput = connectionInput;
	}

	public void addListener(EventListener listener)
	{
		addEventListener(listener);
	}

	/**
	 * Raises the metadata and the leading warnings. An error reply ends in TLException.
	 */
	public void updateMetaData() throws IOException, TLException
	{
		DataInputStream reply = getDataInputStream();
		reply.mark(1);
		if (reply.readByte() == 'X')
		{
			String code = SessionResponse.readString(reply);
			throw new TLException(SessionResponse.readString(reply), code);
		}
		reply.reset();
	}

	/**
	 * The records of the reply that follow its metadata and leading warnings.
	 */
	public DataInputStream getDataInputStream() throws IOException
	{
		if (m_reply == null)
		{
			byte[] reply = new byte[m_connectionInput.readInt()];
			m_connectionInput.readFully(reply);
			m_reply = new DataInputStream(new ByteArrayInputStream(reply));
		}
		while (!m_headerRead)
		{
			m_reply.mark(1);
			byte tag = m_reply.readByte();
			if (tag == 'M')
			{
				Map<String, Object> metaData = new HashMap<String, Object>();
				for (int count = m_reply.readInt(); count > 0; count--)
				{
					String key = SessionResponse.readString(m_reply);
					String value = SessionResponse.readString(m_reply);
					metaData.put(key, "is-xml".equals(key) ? (Object) Boolean.valueOf(value) : value);
				}
				notifyEventListeners(new MessageEvent(5, metaData, null));
			}
			else if (tag == 'W')
			{
				notifyEventListeners(new MessageEvent(2, null, readWarning(m_reply)));
			}
			else
			{
				m_reply.reset();
				m_headerRead = true;
			}
		}
		return m_reply;
	}

	/**
	 * Reads what is left of the reply off the connection.
	 */
	public void close() throws IOException
	{
		if (m_reply == null)
		{
			m_connectionInput.skipNBytes(m_connectionInput.readInt());
			m_reply = new DataInputStream(new ByteArrayInputStream(new byte[0]));
		}
		m_headerRead = true;
	}

	/**
	 * A warning record after its tag: the message and the code.
	 */
	public static WarningResponseData readWarning(DataInputStream in) throws IOException
	{
		String message = SessionResponse.readString(in);
		return new WarningResponseData(new String[] { message }, new String[] { SessionResponse.readString(in) });
	}
}
