package com.drabenix.tlapi.xqj.connector.manager;

import com.drabenix.error.TLException;
import com.drabenix.server.workunit.documents.io.MessageInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One connection to the server: its two streams, and the reply streams read from them.
 */
public class Connection
{
	private final Socket m_socket;

	private final InputStream m_inputStream;

	private final OutputStream m_outputStream;

	private final Peer m_peer;

	Connection(Socket socket) throws IOException
	{
		m_socket = socket;
		m_inputStream = new BufferedInputStream(socket.getInputStream());
		m_outputStream = new BufferedOutputStream(socket.getOutputStream());
		m_peer = new Peer(new PeerAddress(Integer.toString(socket.getPort())));
	}

	public InputStream getInputStream()
	{
		return m_inputStream;
	}

	public OutputStream getOutputStream()
	{
		return m_outputStream;
	}

	/**
	 * A stream for the reply to the next work unit.
	 */
	public MessageInputStream getMessageInputStream() throws TLException
	{
		if (m_socket.isClosed())
			throw new TLException("The connection to the server is closed.", "TLCLOSED");
		return new MessageInputStream(new DataInputStream(m_inputStream));
	}

	public Peer getPeer()
	{
		return m_peer;
	}

	public void close() throws IOException
	{
		m_socket.close();
	}

	/**
	 * The other end of the connection.
	 */
	public static final class Peer
	{
		private final PeerAddress m_remotePeerAddress;

		Peer(PeerAddress remotePeerAddress)
		{
			m_remotePeerAddress = remotePeerAddress;
		}

		public PeerAddress getRemotePeerAddress()
		{
			return m_remotePeerAddress;
		}
	}

	/**
	 * The address of a peer: the port that it listens on.
	 */
	public static final class PeerAddress
	{
		private final String m_listenPort;

		PeerAddress(String listenPort)
		{
			m_listenPort = listenPort;
		}

		public String getListenPort()
		{
			return m_listenPort;
		}
	}
}
