package com.drabenix.tlapi.xqj;

import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.xqj.dom.AtomicValue;
import com.drabenix.tlapi.xqj.dom.BinaryNode;
import com.drabenix.util.UnsyncByteBuffer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Builds a DOM tree from SAX and XQuery content events. The result is read with getNode.
 */
public class DOMContentHandler implements XQueryContentHandler, LexicalHandler {

    public DOMContentHandler() {
        try {
	        m_document = 
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e) 
        {
        }
    }

    public final void setDocumentLocator(Locator location) {}
    
    public void startDocument() throws SAXException {
        // After this, m_root is the document, so getNode returns the document rather than the
        // first element, and the nodes that follow are attached under it.
        m_root = m_document;
        m_parent = m_document;
    }

    public void endDocument() throws SAXException {
        // Nodes sent after the document ends are attached directly under the root.
        m_parent = m_root;
    }

    public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
    }

    public void endPrefixMapping(String prefix)
        throws SAXException {
    }
    
    public void startElement(
        String uri, String localName, String qName,
        Attributes atts)
        throws SAXException {
        // create element
        Element element = m_document.createElementNS(uri, qName);
        
        // add attributes
        if (atts != null) {
            int count = atts.getLength();
            for (int index = 0; index < count; index++) {
                element.setAttributeNS(
                    atts.getURI(index),
                    atts.getQName(index),
                    atts.getValue(index));
            }
        }
        
        // append element to the tree
        append(element);

        // set new parent
        m_parent = element;
    }

    public void endElement(
        String uri, String localName, String qName)
        throws SAXException {
        
        // move up the stack
        m_parent = m_parent.getParentNode();
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // is an existing node
        if (m_current == null) {
            
            // create node
            Text textNode = 
                m_document.createTextNode(new String(ch, start, length));
                
            // set current node
            m_current = textNode;
                
            // append node
            append(textNode);
        }
        
        // get existing node
        else {
            ((Text)m_current).appendData(new String(ch, start, length));
        }
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
        // no-op
    }

    public void processingInstruction(String target, String data)
        throws SAXException {
        // create node
        ProcessingInstruction pi = 
            m_document.createProcessingInstruction(target, data);
            
        // append to current
        append(pi);
    }

    public void skippedEntity(String name)
        throws SAXException {
        // no-op
    }	
    
    public void binary(
        String namespaceBinding, byte[] ch, int start, int length, boolean endOfItem)
        throws SAXException {

        // is an existing node
        BinaryNode binaryNode = null;
        // A binary item may arrive in several chunks. Until the chunk with endOfItem arrives,
        // m_current holds the partial node, which is not yet in the tree. characters and comment
        // cast m_current, so they must not arrive between chunks.
        if (m_current == null) {
            
            // create node
            binaryNode = 
                new BinaryNode(
                    m_parent, 
                    namespaceBinding,
                    new UnsyncByteBuffer().append(ch, start, length));
                
            // set current node
            m_current = binaryNode;
                
        }
        
        // get existing node
        else {
            binaryNode = (BinaryNode)m_current;
            // The cast relies on getData returning the buffer given to the constructor above.
            UnsyncByteBuffer data = (UnsyncByteBuffer)binaryNode.getData();
            data.append(ch, start, length);
        }
        
        // append node
        if (endOfItem) {
            append(binaryNode);
        }
    }

    public void atomicValue(String typeName, Object data)
        throws SAXException {
        // data must not be null. Only its string form is kept.
        append(new AtomicValue(typeName, data.toString()));
    }
    
    public void attribute(
        String namespace, String prefix, String name, String value) {
        
        // create attribute
        Attr attr = 
            m_document.createAttributeNS(
                namespace != null && namespace.length() > 0 ? namespace : null, 
                name);
        attr.setValue(value);    
             
        // An attribute under an element is set on it; otherwise it is appended as a node.
        if (m_parent instanceof Element) {
            ((Element)m_parent).setAttributeNodeNS(attr);
        }
        else {
            append(attr);
        }
    }
    
    public void startDTD(String name, String publicId, String systemId)
        throws SAXException {
        // no-op
    }

    public void endDTD()
        throws SAXException {
        // no-op
    }

    public void startEntity(String name)
        throws SAXException {
        // no-op
    }

    public void endEntity(String name)
        throws SAXException {
        // no-op
    }

    public void startCDATA()
        throws SAXException {
        // no-op
    }

    public void endCDATA()
        throws SAXException {
        // no-op
    }

    public void comment(char[] ch, int start, int length)
        throws SAXException {
        // is an existing node
        if (m_current == null) {
            
            // create node
            Comment commentNode = 
                m_document.createComment(new String(ch, start, length));
                
            // set current node
            m_current = commentNode;
                
            // append node
            append(commentNode);
        }
        
        // get existing node
        else {
            ((Comment)m_current).appendData(new String(ch, start, length));
        }
    }
    
    /**
     * Returns the document when startDocument was called. Otherwise it returns the first node
     * appended, or null if nothing arrived.
     */
    public final Node getNode() {
        return m_root;
    }
    
    /**
     * Before any root exists, the first node passed in becomes the root by itself. After that, a
     * node is attached only under m_parent, and it is dropped when m_parent is null.
     */
    private void append(Node node) {
	    if (m_root == null) {
            m_root = node;
        }
        else {
            if  (m_parent != null) {
                m_parent.appendChild(node);
            }
        }
        // Clearing m_current here means every appended node closes the pending one, so the next
        // text, comment or binary call starts a new node.
        m_current = null;
    }
    
    // fields
    private Document m_document;
    private Node m_root;
    private Node m_parent;
    /**
     * The node still receiving data. Only binary leaves it set between calls.
     */
    private Node m_current;

} // class DOMContentHandler
