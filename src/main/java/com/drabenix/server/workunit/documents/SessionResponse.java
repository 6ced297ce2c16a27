/*
 * Reads the replies to session requests. Each reply starts with a status byte. Status 0 is
 * followed by one string, the session id. Any other status is followed by an error code and a
 * message, raised as TLException. All six readers share read, and only the logon reader returns
 * the data.
 */
package com.drabenix.server.workunit.documents;

import com.drabenix.error.TLException;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the server's replies to session requests. An error reply ends in TLException with the
 * server's code and message.
 */
public final class SessionResponse
{
	private SessionResponse()
	{
	}

	public static SessionResponseData readLogonResponse(DataInputStream in) throws IOException, TLException
	{
		return read(in);
	}

	public static void readLogoffResponse(DataInputStream in) throws IOException, TLException
	{
		read(in);
	}

	public static void readCommitResponse(DataInputStream in) throws IOException, TLException
	{
		read(in);
	}

	public static void readRollbackResponse(DataInputStream in) throws IOException, TLException
	{
		read(in);
	}

	public static void readTxnParamsResponse(DataInputStream in) throws IOException, TLException
	{
		read(in);
	}

	public static void readBeginResponse(DataInputStream in) throws IOException, TLException
	{
		read(in);
	}

	private static SessionResponseData read(DataInputStream in) throws IOException, TLException
	{
		if (in.readByte() != 0)
		{
			String code = readString(in);
			// The code comes first on the wire but second in the TLException constructor. Reading
			// it into a local first keeps the order right; reading both inline would swap them.
			throw new TLException(readString(in), code);
		}
		return new SessionResponseData(readString(in));
	}

	/**
	 * A byte count (-1 for null) and the UTF-8 bytes.
	 */
	public static String readString(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		// Any negative length gives null, not only -1.
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
