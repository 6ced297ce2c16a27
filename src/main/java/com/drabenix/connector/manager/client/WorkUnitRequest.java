/*
 * Collects the fields of a work unit through setters and writes them after the kind byte that
 * Request writes; each subclass picks that kind. writeFields sends the fixed fields first, then
 * three counted sections for variables, options and data streams. The variable and data counts are
 * -1 where the collection is null. Each option setter stores its value under a fixed key in one
 * insertion-ordered map. The data streams are read into memory only when the request is written.
 */
package com.drabenix.connector.manager.client;

import com.drabenix.util.io.StreamHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A unit of work for the server: a query with its variables, transaction settings, query options
 * and data streams.
 */
public abstract class WorkUnitRequest extends Request
{
	private int m_clientPortId;

	private String m_function;

	private String m_sessionToken;

	/**
	 * Package-private so that PreparedStatementRequest can set it; a subclass that never sets it
	 * sends the -1 null marker.
	 */
	String m_statementId;

	private String m_query;

	private Map<String, Object[]> m_variables;

	private byte m_autoCommit;

	private byte m_isolationLevel;

	private InputStream[] m_data;

	/**
	 * Insertion order sends options in the order they were first set. Setting the same option
	 * again replaces its value in place, so each key is sent at most once.
	 */
	private final Map<String, String> m_options = new LinkedHashMap<String, String>();

	WorkUnitRequest(byte kind)
	{
		super(kind);
	}

	public void setClientPortId(int clientPortId)
	{
		m_clientPortId = clientPortId;
	}

	public void setFunction(String function)
	{
		m_function = function;
	}

	public void setSessionToken(String sessionToken)
	{
		m_sessionToken = sessionToken;
	}

	public void setQuery(String query)
	{
		m_query = query;
	}

	/**
	 * Tuples of name, type and value, keyed by name; null for none.
	 */
	public void setVariables(Map<String, Object[]> variables)
	{
		m_variables = variables;
	}

	public void setAutoCommit(byte autoCommit)
	{
		m_autoCommit = autoCommit;
	}

	public void setIsolationLevel(byte isolationLevel)
	{
		m_isolationLevel = isolationLevel;
	}

	/**
	 * Each stream is read to its end when the request is sent; null for none.
	 */
	public void setData(InputStream[] data)
	{
		m_data = data;
	}

	public void setBaseURI(String value)
	{
		m_options.put("base-uri", value);
	}

	public void setBinaryEncoding(String value)
	{
		m_options.put("binary-encoding", value);
	}

	public void setCharacterEncoding(String value)
	{
		m_options.put("character-encoding", value);
	}

	/**
	 * Sent as a decimal string; for example, a scale of 6 goes out as "6".
	 */
	public void setDecimalScale(int value)
	{
		m_options.put("decimal-scale", Integer.toString(value));
	}

	public void setInboundTransformation(String value)
	{
		m_options.put("inbound-transformation", value);
	}

	public void setLoggingLevel(String value)
	{
		m_options.put("logging-level", value);
	}

	public void setErrorReportingLevel(String value)
	{
		m_options.put("error-reporting-level", value);
	}

	public void setNoResult(String value)
	{
		m_options.put("no-result", value);
	}

	public void setOutboundTransformation(String value)
	{
		m_options.put("outbound-transformation", value);
	}

	public void setValidationMode(String value)
	{
		m_options.put("validation-mode", value);
	}

	public void setValidatingVersion(String value)
	{
		m_options.put("validating-version", value);
	}

	public void setXMLSpace(String value)
	{
		m_options.put("xml-space", value);
	}

	public void setXQueryFlagger(String value)
	{
		m_options.put("xquery-flagger", value);
	}

	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeInt(m_clientPortId);
		writeString(out, m_function);
		writeString(out, m_sessionToken);
		writeString(out, m_statementId);
		writeString(out, m_query);
		// -1 tells the server there is no variable map, which is not the same as an empty map,
		// sent as 0.
		out.writeInt(m_variables != null ? m_variables.size() : -1);
		if (m_variables != null)
		{
			// Only the map values are written, not the keys. Each tuple must hold a String, or
			// null, at indexes 0, 1 and 2 (name, type, value), or the cast or the index fails
			// partway through the write.
			for (Object[] tuple : m_variables.values())
			{
				writeString(out, (String) tuple[0]);
				writeString(out, (String) tuple[1]);
				writeString(out, (String) tuple[2]);
			}
		}
		out.writeByte(m_autoCommit);
		out.writeByte(m_isolationLevel);
		out.writeInt(m_options.size());
		for (Map.Entry<String, String> option : m_options.entrySet())
		{
			writeString(out, option.getKey());
			writeString(out, option.getValue());
		}
		// The length goes before the bytes, so each stream is first copied whole into memory to
		// learn its length.
		out.writeInt(m_data != null ? m_data.length : -1);
		if (m_data != null)
		{
			for (InputStream stream : m_data)
			{
				byte[] bytes = StreamHelper.copy(stream);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
	}
}
