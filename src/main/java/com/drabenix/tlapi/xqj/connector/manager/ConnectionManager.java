package com.drabenix.tlapi.xqj.connector.manager;

import com.drabenix.error.TLException;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connections to the server.
 */
public final class ConnectionManager
{
	private ConnectionManager()
	{
	}

	/**
	 * Connects to host:port, over TLS when ssl is true. A failed attempt is tried again, retryDelay
	 * milliseconds later, until retryCount attempts have failed.
	 */
	public static Connection getConnection(String host, int port, boolean ssl, long retryDelay, int retryCount)
		throws TLException
	{
		for (int attempt = 1; ; attempt++)
		{
			try
			{
				Socket socket;
				if (ssl)
				{
					socket = SSLSocketFactory.getDefault().createSocket(host, port);
					((SSLSocket) socket).startHandshake();
				}
				else
				{
					socket = new Socket(host, port);
				}
				return new Connection(socket);
			}
			catch (IOException e)
			{
				if (attempt >= retryCount)
					throw new TLException("Cannot connect to " + host + ":" + port + " after " 
						+ attempt + " attempts: " + e.getMessage(), "TLCONNECT");
			}
			try
			{
				Thread.sleep(retryDelay);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new TLException("Interrupted while connecting to " + host + ":" + port, "TLCONNECT");
			}
		}
	}
}
