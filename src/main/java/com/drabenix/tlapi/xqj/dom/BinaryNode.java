package com.drabenix.tlapi.xqj.dom;

import com.drabenix.util.UnsyncByteBuffer;

import org.w3c.dom.Node;

/**
 * The DOM node of a binary item: its node name is the namespace binding (the type name), its
 * bytes are read through getData.
 */
public class BinaryNode extends LeafNode
{
	private final UnsyncByteBuffer m_data;

	public BinaryNode(Node parent, String namespaceBinding, UnsyncByteBuffer data)
	{
		super(parent, namespaceBinding);
		m_data = data;
	}

	/**
	 * The buffer given to the constructor, which the content handler goes on filling.
	 */
	public UnsyncByteBuffer getData()
	{
		return m_data;
	}
}
