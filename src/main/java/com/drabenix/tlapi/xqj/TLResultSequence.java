package com.drabenix.tlapi.xqj;

import com.drabenix.error.TLException;
import com.drabenix.error.TLRuntimeException;
import com.drabenix.error.xqj.ExecutionException;
import com.drabenix.server.workunit.documents.WarningResponseData;
import com.drabenix.server.workunit.documents.io.MessageEvent;
import com.drabenix.server.workunit.documents.io.MessageInputStream;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.handler.OutputStreamHandler;
import com.drabenix.tlapi.handler.SAXHandler;
import com.drabenix.tlapi.handler.SerializationHandler;
import com.drabenix.tlapi.handler.ServerException;
import com.drabenix.tlapi.handler.StringHandler;
import com.drabenix.tlapi.handler.Unmarshaller;
import com.drabenix.tlapi.handler.WarningHandler;
import com.drabenix.tlapi.handler.WriterHandler;
import com.drabenix.tlapi.handler.XQuerySAXHandler;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.event.Event;
import com.drabenix.util.event.EventListener;
import com.drabenix.util.event.EventNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQResultSequenceMetaData;
import javax.xml.xquery.XQWarning;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * Forward-only cursor over a query result read from a MessageInputStream. It is registered as a
 * listener on that stream for metadata and warning events. It is also the warning handler for
 * every handler it creates, so all warnings collect in one chain here.
 */
public class TLResultSequence extends TLSequence implements XQResultSequence, EventListener, WarningHandler {

    //
    // Private instance variables
    //
    private TLExpression m_xqjExpressionParent;
    private MessageInputStream m_messageInputStream;
    private XQResultSequenceMetaData m_resultSequenceMetaData;
    private XQWarning m_xqjWarnings;
    private InputStream m_resultStream;
    private boolean m_previousNextValue;
    protected Unmarshaller m_unmarshaller;
    private boolean m_retrievedBinaryStream;
    private boolean m_checkHasNext;
    private boolean m_isClosed;
    private String m_atomicResultValue;
    private OutputStreamHandler m_outputStreamHandler;
    private WriterHandler m_writerHandler;

    //
    // Constructor
    //
    TLResultSequence(TLExpression expressionParent, MessageInputStream messageInputStream)
            throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry(new Object[] { "expressionParent", expressionParent,
                    "messageInputStream", messageInputStream });
        }
        m_xqjExpressionParent = expressionParent;
        m_messageInputStream = messageInputStream;
        // The listener is added before the parent reads the metadata, so the metadata and warning
        // events raised during that read already reach this object.
        m_messageInputStream.addListener(this);
        // Starts true so the first next() tries to read from the stream; once a read returns false
        // it stays false and no further reads happen.
        m_previousNextValue = true;
        m_xqjWarnings = null;
        m_retrievedBinaryStream = false;
        m_isClosed = false;
        try {
            m_xqjExpressionParent.readMetaDataAndSetStatementId(this);
        } catch (XQException xqe) {
            // Closing on failure detaches this object from the stream and from the parent before
            // the exception leaves the constructor.
            close();
            throw xqe;
        }
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit();
        }
    }
    
    //
    // Method to support the XQJ XQWarning API
    //

    /**
     * Clears all warnings reported on this <code>XQResultSequence</code> object.
     * 
     * After a call to this method, the method <code>getWarnings</code>
     * returns <code>null</code> until a new warning is reported for this
     * <code>XQResultSequence</code> object.
     */
    public void clearWarnings() {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit();
        }
        m_xqjWarnings = null;
    }

    //
    // Methods essential to the implementation of this class
    //

    /**
     * Retrieves the <code>XQConnection</code> object that produced this
     * <code>XQResultSequence</code> object.
     * 
     * @return same <code>XQConnection</code> object passed into the method that
     *         produced this <code>XQResultSequence</code> object
     * 
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public XQConnection getConnection() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
        }
        XQConnection xqConnection = m_xqjExpressionParent.getConnection();
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit(xqConnection);
        }
        return xqConnection;
    }

    /**
     * Retrieves the first <code>XQWarning</code> object reported on this
     * <code>XQResultSequence</code> object or <code>null</code> if no
     * warnings have been reported. Subsequent <code>XQWarning</code>
     * objects will be chained to the <code>XQWarning</code> object
     * returned by this method.
     * 
     * @return the first <code>XQWarning</code> object or <code>null</code>
     *         if there are none
     */
    public XQWarning getWarnings() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit(m_xqjWarnings);
        }
        return m_xqjWarnings;
    }

    /**
     * Returns an instance of XQResultSequenceMetaData that provides information
     * about the types and properties of the items in this result sequence.
     * 
     * @return <code>XQResultSequenceMetaData</code> object
     * @exception XQException
     *                Thrown if a database error occurs or this method is called
     *                on a closed result sequence.
     */
    public XQResultSequenceMetaData getMetaData() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
        }
        if (isClosed()) {
            throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        }
        // The metadata field is filled only by an event with code 5 in notifyChangeEvent. If
        // updateMetaData raises no such event, this method returns null.
        if (m_resultSequenceMetaData == null) {
            try {
                m_messageInputStream.updateMetaData();
            } catch (TLException e) {
                throw TLUtil.createXQException(e);
            } catch (Exception e) {
                throw TLUtil.createXQException(e);
            }
        }
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit(m_resultSequenceMetaData);
        }
        return m_resultSequenceMetaData;
    }

    
    /**
     * Closes this <code>XQResultSequence</code> object. 
     * This method does nothing if this <code>XQResultSequence</code> object is already 
     * closed. 
     * @exception XQException Thrown if a database or processing error occurs.
     */
    public void close() throws XQException {

	    if (TLLog.isDebugLoggingEnabled()) {
	        TLLog.methodEntry(new Object[] { "this", this });
	    }
        if (!isClosed()) {
            // The flag is set before any resource is released, so a repeated or nested close()
            // does nothing.
            m_isClosed = true;
            if (m_unmarshaller != null) {
	            try {
	                m_unmarshaller.close();
	                m_unmarshaller = null;
	        } catch (IOException e) {
	            throw TLUtil.createXQException(e);
	        } catch (ServerException e) {
	            throw TLUtil.createXQException(e);
	        }
	    }
            // An IOException from closing the stream is swallowed, so the remaining state is still
            // cleared and the parent link is still removed.
            if (m_messageInputStream != null)
	        {
                    try
	            {
	            m_messageInputStream.close();
                    m_messageInputStream = null;
	            }
                    catch (IOException e)
	            {
		            // ignored
	            }
	        }
            m_resultStream= null;
            m_atomicResultValue = null;
	        clearWarnings();
            // Removes this sequence from its parent's children. The parent reference is nulled
            // afterwards, so every later call must go through the isClosed() checks.
            m_xqjExpressionParent.removeResultSequenceChild(this);
            m_xqjExpressionParent = null;
        }
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit();
        }
    }

    
    /**
     *  Checks the state of this result sequence and returns true if it is closed, or false if it is open. 
     * @return <code>true</code> if the result sequence is closed or <code>false</code>  otherwise
     */
    public boolean isClosed() throws XQException {
        return m_isClosed;
    }
    
    //
    // Methods that implement the EventListener interface
    //
    public final void notifyChangeEvent(EventNotifier notifier, Event event) {
        try {
            // Events that are not MessageEvent instances raise a ClassCastException, which is
            // caught below, so such events are ignored.
            MessageEvent msgEvent = (MessageEvent)event;
            int eventCode = msgEvent.getEventCode();
            switch(eventCode) {
                case 5:
                    // Code 5 carries the result metadata; a later code 5 event replaces the
                    // earlier metadata object.
                    m_resultSequenceMetaData = new TLResultSequenceMetaData(msgEvent.getMetaData());
                    break;
                case 2:
                    WarningResponseData warning = msgEvent.getErrorData();
                    if (warning != null) {
                        // Only the first message and code of a warning event are kept; any others
                        // in the arrays are dropped.
                        addWarning(warning.getMessages()[0], warning.getCodes()[0]);
                    }
                    break;
                default:
                    // Unknown codes only fail when assertions are enabled; otherwise they are
                    // ignored.
                    assert false : "Error: The event code '" + eventCode
                            + "' was not recognized by the event handler.";
                    break;
            }
        } catch(ClassCastException cce) {
        }
    }    
    
    //
    // Methods used for iteration
    //
    public boolean next() throws XQException {
        if (isClosed())
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        boolean result = false;
        // checkHasNext() has already advanced and stored the outcome, so this call consumes that
        // look-ahead instead of advancing a second time.
        if (m_checkHasNext) {
            result = m_previousNextValue;
            m_checkHasNext = false;
        } else if (m_resultStream != null) {
            // the result is being read as a binary stream; nothing to advance
        } else { 
            if (m_previousNextValue) {
                // The unmarshaller is created lazily on the first read and then reused for every
                // item until the sequence is exhausted.
                setUnmarshaller();
                try {
                    result = m_unmarshaller.next();
                    m_previousNextValue = result;
                } catch (IOException ioe) {
                    throw TLUtil.createXQException(ioe);
                } catch (ServerException se) {
                    throw TLUtil.createXQException(se);
                }
            }
        }
        if (!result) {
            // With no current item left, the item getters and the SAX and stream methods throw
            // invalidOperation because the unmarshaller is null.
            m_unmarshaller = null;
        }
        // Drops the string cached for the previous item, so the getters serialize the new current
        // item.
        m_atomicResultValue = null;
        return result;
    }
    
    //
    // Methods for writing items to a SAX handler
    //

    /**
     * Writes the (remaining) items of this <code>XQSequence</code> object as
     * SAX events to the given <code>ContentHandler</code>, calling
     * <code>next()</code> before each item.
     * 
     * @exception XQException
     *                Thrown if other error occurs.
     */
    public void writeSequenceToSAX(ContentHandler ch) throws XQException {
        while (next()) {
            writeItemToSAX(ch);
        }
    }

    //
    // Methods for retrieving an item
    //

    /**
     * Returns the current item from this <code>XQSequence</code> object as an
     * <code>InputStream</code> object. An <code>InputStream</code> object
     * can be used only once. This method does NOT call <code>next()</code>
     * before processing an item.
     * 
     * @return the current item as an <code>InputStream</code> object
     */
    public InputStream getBinaryStream() throws XQException {
	    if (TLLog.isDebugLoggingEnabled()) {
	       TLLog.methodEntry();
	    }
        if (isClosed()) {
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        }
        // Allowed while an item is current, or again after the stream was handed out; in that case
        // the same stream object is returned.
        if ((m_unmarshaller == null) && !m_retrievedBinaryStream) {
        	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        }
        if (m_resultStream == null) {
            m_resultStream = new SerializationHandler(m_unmarshaller);
        }
        ((SerializationHandler) m_resultStream).setWarningHandler(this);
        try {
            ((SerializationHandler) m_resultStream).enableAllMode(true);
        } catch (IOException ioe) {
            throw TLUtil.createXQException(ExecutionException
                    .unexpectedError(ioe.getMessage()));
        }
        // The unmarshaller now belongs to the stream. Clearing it here, together with the flag
        // below, makes getStream, the SAX methods and the typed getters throw streamReturned.
        m_unmarshaller = null;
        m_retrievedBinaryStream = true;
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit(m_resultStream);
        }
        return m_resultStream;
    }

    /**
     * Returns the current item from this <code>XQSequence</code> object as an
     * <code>InputStream</code> object. An <code>InputStream</code> object
     * can be used only once. If the method or driver do not support the
     * encoding passed a <code>XQException</code> is thrown. This method does
     * NOT call <code>next()</code> before processing an item.
     * 
     * @return the current item as an <code>InputStream</code> object
     * @exception XQException
     *                Thrown if other error occurs.
     */
    public InputStream getBinaryStream(String encoding) throws XQException {
	    if (TLLog.isDebugLoggingEnabled()) {
	        TLLog.methodEntry(new Object[] { "charset", encoding });
	    }
        if (isClosed()) {
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        }
        if ((encoding == null) || (encoding.length() == 0)) {
        	throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'charset' must not be NULL or empty."));
        }
        // The encoding applies only when this call creates the stream. If a stream was already
        // handed out, that stream is returned without setting the new encoding.
        if (m_resultStream == null) {
            try {

                // check if the encoding is supported 
                // Charset throws unsupported encoding if not supported
                Charset.forName(encoding);

            } catch (UnsupportedCharsetException e) {
                throw TLUtil.createXQException(ExecutionException.invalidEncoding());
            }
            getBinaryStream();
            try {
                ((SerializationHandler) m_resultStream).setEncoding(encoding);
            } catch (UnsupportedEncodingException e) {
                throw TLUtil.createXQException(ExecutionException
                        .invalidEncoding());
            }
        }
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit(m_resultStream);
        }
        return m_resultStream;
    }

    public XQItem getItem() throws XQException 
    {
        // The item is built from the item's serialized string value, whatever its type.
        getAtomicResult();
        XQConnection connection = m_xqjExpressionParent.getConnection();        
        return new TLResultItem(connection, m_atomicResultValue);
    }

    /**
     * Each typed getter converts the cached string for the current item. The item is serialized
     * once, and later getters reuse that string until next() or processNode moves on.
     */
    public double getDouble() throws XQException 
    {
        getAtomicResult();
        return getDouble(m_atomicResultValue);
    }

    public float getFloat() throws XQException 
    {
        getAtomicResult();
        return getFloat(m_atomicResultValue);
    }

    public long getLong() throws XQException 
    {
        getAtomicResult();
        return getLong(m_atomicResultValue);
    }

    public boolean getBoolean() throws XQException 
    {
        getAtomicResult();
        return getBoolean(m_atomicResultValue);
    }

    public byte getByte() throws XQException 
    {
        getAtomicResult();
        return getByte(m_atomicResultValue);
    }

    public int getInt() throws XQException 
    {
        getAtomicResult();
        return getInt(m_atomicResultValue);
    }

    public short getShort() throws XQException 
    {
        getAtomicResult();
        return getShort(m_atomicResultValue);
    }

    /**
     * Returns the current item as a string. All atomic values can return a
     * string. 
     * This method does NOT call <code>next()</code> before processing an item.
     * 
     * @return the current item as a <code>String</code>
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public String getItemAsString() throws XQException {
    	return(getString());
    }
    public String getString() throws XQException {
        getAtomicResult();
        return m_atomicResultValue;
    }

    public Object getObject() throws XQException 
    {
        getAtomicResult();
        return m_atomicResultValue;
    }

    /**
     * Returns the current item from this <code>XQSequence</code> object as SAX
     * events through a SAX <code>ContentHandler</code> object. If the
     * underlying processing throws an exception while processing the current
     * item, then it is wrapped in an <code>XQException</code> and thrown by
     * this method. This method does NOT call <code>next()</code> before
     * processing an item.
     * 
     * @param contentHandler
     *            The <code>ContentHandler</code> object that will process the
     *            current item.
     * @exception XQException
     *                Thrown if a database error occurs or this method is called
     *                on a closed result sequence.
     */
    public void writeItemToSAX(ContentHandler contentHandler) throws XQException 
    {
        writeItemToSAX(contentHandler, null);
    }

    /**
     * Returns an instance of <code>XQItemType</code> describing the type of
     * the current item in this <code>XQSequence</code> object.
     * 
     * @return <code>XQItemType</code> object describing the type of the
     *         current item
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public XQItemType getItemType() throws XQException {
        TLItemType result = null;
        if (isClosed())
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        // Without a current item, no type can be derived and invalidOperation is thrown.
        if (m_unmarshaller != null) {
	        // item kinds -1 and -2 yield no item type
            try {
                int itemKind = m_unmarshaller.getItemKind();
                // Item kinds -1 and -2 give no item type and also end in invalidOperation.
                if (itemKind != -1 &&
                    itemKind != -2) { 
                    int itemBaseType = m_unmarshaller.getItemBaseType();
                    ByteArrayReference nodeName = m_unmarshaller.getNodeName();
                    QName nodeQName = null;
                    if (nodeName != null) {
                        // The node name bytes are decoded as UTF-8. The whole name becomes the
                        // local part of the QName, with no namespace.
                        nodeQName = new QName(nodeName.toString("UTF-8"));
                    }
                    result = new TLItemType(itemKind, itemBaseType, nodeQName);
                    // Records the derived type on the base sequence as well as returning it.
                    setItemType(result);
                }
            } catch (TLException e) {
                throw TLUtil.createXQException(e);
            } catch (Exception e) {
                throw TLUtil.createXQException(e);
            }
        }
        if (result == null)
        	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        return result;
    }

    /**
     * Returns the current XQuery item from this <code>XQSequence</code> object
     * as an <code>InputStream</code> object.
     * 
     * @return the current item as an InputStream object
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public InputStream getStream() throws XQException {
        SerializationHandler tlStream = null;
        if (isClosed())
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        if (m_retrievedBinaryStream) 
        	throw TLUtil.createXQException(ExecutionException.streamReturned());
        // Each call wraps the current unmarshaller in a new SerializationHandler. Unlike
        // getBinaryStream(), this leaves the unmarshaller in place.
        if (m_unmarshaller != null) {
            tlStream = new SerializationHandler(m_unmarshaller);
            tlStream.setWarningHandler(this);
        } else
        	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        return tlStream;
    }

    /**
     * Returns the current XQuery item from this <code>XQSequence</code> object
     * as an InputStream object which is using the supplied encoding. This method
     * will throw a XQException if the supplied encoding is not supported.
     * 
     * @param charset
     *            the suggested charset for the stream
     * @return the current item as an InputStream object
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public InputStream getStream(String charset) throws XQException {
        SerializationHandler tlStream = null;
        if (isClosed()) {
            throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        }
		if (m_retrievedBinaryStream)
        	throw TLUtil.createXQException(ExecutionException.streamReturned());
        if ((charset == null) || (charset.length() == 0)) {
        	throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'charset' must not be NULL or empty."));
        } else {
            // No separate Charset check here; an unsupported encoding is detected only by
            // setEncoding on the new handler.
            if (m_unmarshaller != null) {
                tlStream = new SerializationHandler(m_unmarshaller);
                tlStream.setWarningHandler(this);
                try {
                    tlStream.setEncoding(charset);
                } catch (UnsupportedEncodingException e) {
                    throw TLUtil.createXQException(ExecutionException.invalidEncoding());
                }
            } else
            	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        }
        return tlStream;
    }     

    
    /** 
    * Returns the current node item from this <code>XQSequence</code> object as a DOM <code>Node</code>
    * @return the current node as a DOM <code>Node</code> object
    */
    public Node getNode() throws XQException {
        DOMContentHandler contentHandler = new DOMContentHandler();
        // The DOM builder is passed as both the content handler and the lexical handler, so
        // lexical events also reach the built node.
        process(contentHandler, null, contentHandler);
        return contentHandler.getNode();
    }    

    /** 
    * Returns the current node item from this <code>XQSequence</code> object as SAX 
    * events through a SAX <code>ContentHandler</code> object.
    * This alternate version of the <code>writeItemToSAX</code> method accepts an
    * additional parameter for specifying a SAX <code>ErrorHandler</code> 
    * to handle errors reported by the underlying XML processor.
    * @param contentHandler the <code>ContentHandler</code> object that will process the current item
    * @param errorHandler the <code>ErrorHandler</code> object that will process the current item
    */
    public void writeItemToSAX(ContentHandler contentHandler, ErrorHandler errorHandler) throws XQException 
    {
        process(contentHandler, errorHandler);
    }

    // Event Generating Interfaces
    private void process(ContentHandler contentHandler, ErrorHandler errorHandler) throws XQException {
        process(contentHandler, errorHandler, null);
    }

    private void process(ContentHandler contentHandler, ErrorHandler errorHandler, LexicalHandler lexicalHandler) throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry(new Object[] { "contentHandler", contentHandler, "errorHandler", errorHandler });
        }
        if (isClosed())
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        if (m_retrievedBinaryStream) 
        	throw TLUtil.createXQException(ExecutionException.streamReturned());
        if (m_unmarshaller == null) 
        	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        if (contentHandler == null) {
            throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL."));
        }
        SAXHandler myDriverHandler = null;
        // A content handler that also implements XQueryContentHandler gets the XQuery-aware driver
        // handler; any other handler gets the plain SAX driver.
        if (contentHandler instanceof XQueryContentHandler) {
            XQueryContentHandler xqch = (XQueryContentHandler)contentHandler;
            myDriverHandler = new XQuerySAXHandler(xqch);
        } else
            myDriverHandler = new SAXHandler(contentHandler);
        try {
            if (errorHandler != null) {
                myDriverHandler.registerErrorHandler(errorHandler);
            }
            if (lexicalHandler != null) {
                myDriverHandler.registerLexicalHandler(lexicalHandler);
            }
            myDriverHandler.setWarningHandler(this);
            // Feeds the current item to the driver handler through the unmarshaller's processAll
            // call.
            m_unmarshaller.processAll(myDriverHandler);
        } catch (TLException ex) {
            throw TLUtil.createXQException(ex);
        } catch (TLRuntimeException ex) {
            throw TLUtil.createXQException(ex);
        } catch (Exception e) {
            throw TLUtil.createXQException(e);
        }
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit();
        }

    }
    
    /** 
    * Writes the current node item from this <code>XQSequence</code> object as SAX 
    * events to a SAX <code>ContentHandler</code> object and positions the object at
    * the next item.
    * If an exception is thrown by the SAX  <code>ContentHandler</code> while processing this item, 
    * it is wrapped in an <code>XQException</code> and thrown by
    * this method.  When the last item in the result has been read, this method
    * returns <code>false</code>, otherwise, it returns <code>true</code>.
    * @param contentHandler the SAX <code>ContentHandler</code> object that will process the current item 
    * @param errorHandler the SAX <code>ErrorHandler</code> object that will process the current item 
    * @return <code>true</code> if there is another item that the sequence may be positioned on, or <code>false</code> if there are no items remaining in the sequence
    */
    public boolean processNode(ContentHandler contentHandler, ErrorHandler errorHandler) throws XQException {
        if (isClosed())
        	throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        if (m_retrievedBinaryStream) 
        	throw TLUtil.createXQException(ExecutionException.streamReturned());
        if (m_unmarshaller == null) 
        	throw TLUtil.createXQException(ExecutionException.invalidOperation());
        if (contentHandler == null) {
            throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'contentHandler' must not be NULL."));
        }
        SAXHandler myDriverHandler = null;
        if (contentHandler instanceof XQueryContentHandler) {
            XQueryContentHandler xqch = (XQueryContentHandler)contentHandler;
            myDriverHandler = new XQuerySAXHandler(xqch);
        } else 
            myDriverHandler = new SAXHandler(contentHandler);
        try {
            if (errorHandler != null) {
                myDriverHandler.registerErrorHandler(errorHandler);
            }
            myDriverHandler.setWarningHandler(this);
            // Writes one item through processNext; its return value tells the caller whether
            // another item follows. As in next(), the string cached for the written item is
            // dropped, and an exhausted sequence lets its unmarshaller go.
            boolean more = m_unmarshaller.processNext(myDriverHandler);
            m_atomicResultValue = null;
            if (!more) {
                m_previousNextValue = false;
                m_unmarshaller = null;
            }
            return more;
        } catch (TLException ex) {
            throw TLUtil.createXQException(ex);
        } catch (TLRuntimeException ex) {
            throw TLUtil.createXQException(ex);
        } catch (Exception e) {
            throw TLUtil.createXQException(e);
        }
    }

    /**
     * Writes the (remaining) items in this <code>XQSequence</code> object to
     * the given <code>OutputStream</code> object.
     * 
     * @param outputStream
     *            The access to the file or stream outputStream to which the
     *            items are written.
     * @param xqProperties
     *            Not used.
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public void writeItem(OutputStream outputStream, Properties xqProperties) throws XQException 
    {
        // The handler is created once and then reset and retargeted on later calls, so one
        // instance is reused across items and targets.
        if (m_outputStreamHandler ==  null) {
            m_outputStreamHandler = new OutputStreamHandler(m_unmarshaller, outputStream);
            m_outputStreamHandler.setWarningHandler(this);
        } else {
            m_outputStreamHandler.reset();
            m_outputStreamHandler.target(outputStream);
        }
        try {
            m_unmarshaller.processAll(m_outputStreamHandler);
        } catch (Exception e) {
            throw new XQException(e);
        }
    }

    /**
     * Writes the (remaining) items in this <code>XQSequence</code> object to
     * the given <code>Writer</code> object.
     * 
     * @param writer
     *            The access to the file or write writer to which the
     *            items are written.
     * @param xqProperties
     *            Not used.
     * @exception XQException
     *                Thrown if a database or processing error occurs.
     */
    public void writeItem(Writer writer, Properties xqProperties) throws XQException 
    {
        // Same reuse as the OutputStream variant: created once, then reset and retargeted for each
        // new writer.
        if (m_writerHandler ==  null) {
            m_writerHandler = new WriterHandler(m_unmarshaller, writer);
            m_writerHandler.setWarningHandler(this);
        } else {
            m_writerHandler.reset();
            m_writerHandler.target(writer);
        }
        try {
            m_unmarshaller.processAll(m_writerHandler);
        } catch (Exception e) {
            throw new XQException(e);
        }
    }

    //
    // Methods pertaining to warnings
    //
    public void addWarning(String msg, String error) {
        addWarning(new XQWarning(msg, error));
    }

    void addWarning(XQWarning w) {
        // The first warning becomes the head returned by getWarnings(). Later warnings are passed
        // to the head's setNextWarning.
        if (m_xqjWarnings == null) {
            m_xqjWarnings = w;
        } else {
            m_xqjWarnings.setNextWarning(w);
        }
    }
        
    //
    // Methods internal to the implementation of this class
    //
    boolean checkHasNext() throws XQException {
        // A look-ahead that really advances the cursor: it calls next() once and marks the result,
        // so the following next() returns the same value without moving again. Repeated calls
        // before that next() return the stored value.
        if (!m_checkHasNext) {
            m_previousNextValue = next();
            m_checkHasNext = true;
        }
        return m_previousNextValue;
    }

    void setIgnoreResult() {
    }

    protected final void setUnmarshaller() throws XQException {
        // Only creates an unmarshaller when none exists, so repeated calls keep the current
        // position.
        if (m_unmarshaller == null) {
            try {
                m_unmarshaller = new Unmarshaller(m_messageInputStream);
                m_unmarshaller.setWarningHandler(this);
            } catch (Exception e) {
                throw TLUtil.createXQException(e);
            }
        }
    }

    private void processAtomicResult() throws XQException {
        // A null value means the current item has not been serialized yet; next(), processNode
        // and close() reset the value to null.
        if (m_atomicResultValue == null) {
            try {
                StringHandler stringHandler = new StringHandler(m_unmarshaller);
                stringHandler.setWarningHandler(this);
                // Processes the current item through the unmarshaller's processAll call into a
                // string handler, and keeps that string as the item's value.
                m_unmarshaller.processAll(stringHandler);
                m_atomicResultValue = stringHandler.getString();
            } catch (TLException e) {
                throw TLUtil.createXQException(e);
            } catch (Exception e) {
                throw TLUtil.createXQException(e);
            }
        }
    }

    private void getAtomicResult() throws XQException {
        // The checks run in this order: closed first, then stream already handed out, then no
        // current item. When several conditions hold, the earliest one decides the exception.
        if (isClosed()) {
            throw TLUtil.createXQException(ExecutionException.closedResultsequence());
        }
        if (m_retrievedBinaryStream) {
            throw TLUtil.createXQException(ExecutionException.streamReturned());
        }
        if (m_unmarshaller == null) {
            throw TLUtil.createXQException(ExecutionException.invalidOperation());
        }
        processAtomicResult();
    }
}
