/*
 * Gives the DOM nodes of atomic and binary items a common read-only base. Every such node reports
 * itself as a text node and has no children, attributes, siblings, namespace or owner document.
 * Every change throws. Subclasses supply only the name and, where they have one, the value, and a
 * node equals only itself.
 */
package com.drabenix.tlapi.xqj.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A read-only DOM node without children, for the items that DOM has no node for. It belongs to no
 * document.
 */
abstract class LeafNode implements Node
{
	/**
	 * One shared empty list, returned by every leaf node because none of them has children.
	 */
	private static final NodeList NO_CHILDREN = new NodeList()
	{
		public Node item(int index)
		{
			return null;
		}

		public int getLength()
		{
			return 0;
		}
	};

	private final Node m_parent;

	private final String m_name;

	LeafNode(Node parent, String name)
	{
		m_parent = parent;
		m_name = name;
	}

	public String getNodeName()
	{
		return m_name;
	}

	public String getNodeValue()
	{
		return null;
	}

	/**
	 * Every leaf node, atomic or binary, reports TEXT_NODE, so a DOM walker handles it like text.
	 */
	public short getNodeType()
	{
		return Node.TEXT_NODE;
	}

	public Node getParentNode()
	{
		return m_parent;
	}

	public String getTextContent()
	{
		// Goes through getNodeValue, so a subclass that overrides it, as AtomicValue does, gets
		// matching text content, and a binary node gives null.
		return getNodeValue();
	}

	public NodeList getChildNodes()
	{
		return NO_CHILDREN;
	}

	public boolean isSameNode(Node other)
	{
		return this == other;
	}

	public boolean isEqualNode(Node other)
	{
		// Equal only to itself: two nodes with the same name and value are still not equal.
		return this == other;
	}

	public Node getFirstChild() { return null; }
	public Node getLastChild() { return null; }
	public Node getPreviousSibling() { return null; }
	public Node getNextSibling() { return null; }
	public NamedNodeMap getAttributes() { return null; }
	public Document getOwnerDocument() { return null; }
	public boolean hasChildNodes() { return false; }
	public boolean hasAttributes() { return false; }
	public String getNamespaceURI() { return null; }
	public String getPrefix() { return null; }
	public String getLocalName() { return null; }
	public String getBaseURI() { return null; }
	public String lookupPrefix(String namespaceURI) { return null; }
	public String lookupNamespaceURI(String prefix) { return null; }
	public boolean isDefaultNamespace(String namespaceURI) { return false; }
	public boolean isSupported(String feature, String version) { return false; }
	public Object getFeature(String feature, String version) { return null; }
	public Object getUserData(String key) { return null; }
	public void normalize() { }

	/**
	 * cloneNode throws as well, so a leaf node cannot be copied through DOM.
	 */
	public Node cloneNode(boolean deep) { throw readOnly(); }
	public void setNodeValue(String nodeValue) { throw readOnly(); }
	public void setTextContent(String textContent) { throw readOnly(); }
	public void setPrefix(String prefix) { throw readOnly(); }
	public Node insertBefore(Node newChild, Node refChild) { throw readOnly(); }
	public Node replaceChild(Node newChild, Node oldChild) { throw readOnly(); }
	public Node removeChild(Node oldChild) { throw readOnly(); }
	public Node appendChild(Node newChild) { throw readOnly(); }
	public short compareDocumentPosition(Node other) { throw readOnly(); }
	public Object setUserData(String key, Object data, UserDataHandler handler) { throw readOnly(); }

	private static DOMException readOnly()
	{
		// Returned rather than thrown, so each caller writes throw readOnly() and the compiler
		// accepts methods that must return a value.
		return new DOMException(DOMException.NOT_SUPPORTED_ERR, "The node is read-only.");
	}
}
