/*
 * Holds a namespace URI and a local name; two names are equal when both parts match, and a null
 * namespace matches only another null.
 */
package com.drabenix.util.xml;

import java.util.Objects;

/**
 * A qualified name: a namespace URI (null for none) and a local name.
 */
public final class QName
{
	private final String m_namespaceURI;

	private final String m_localName;

	public QName(String namespaceURI, String localName)
	{
		m_namespaceURI = namespaceURI;
		m_localName = localName;
	}

	public boolean equals(Object object)
	{
		return (object instanceof QName)
			&& Objects.equals(m_namespaceURI, ((QName) object).m_namespaceURI)
			&& m_localName.equals(((QName) object).m_localName);
	}

	public int hashCode()
	{
		return Objects.hash(m_namespaceURI, m_localName);
	}

	public String toString()
	{
		// For example, "urn:a" with "item" prints {urn:a}item, and "item" with no namespace prints
		// item.
		return (m_namespaceURI != null ? "{" + m_namespaceURI + "}" : "") + m_localName;
	}
}
