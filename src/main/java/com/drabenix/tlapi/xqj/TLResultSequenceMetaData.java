/*
 * Builds the metadata that TLResultSequence creates when a metadata event arrives, from a map of
 * server-supplied entries. All values are read once in the constructor and the getters only return
 * them. The XML flag decides the content type: XML results report text/xml, and other results take
 * the map's content-type entry or fall back to application/octet-stream.
 */
package com.drabenix.tlapi.xqj;

import java.util.Map;

import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequenceMetaData;

public class TLResultSequenceMetaData implements XQResultSequenceMetaData {
    
    //
    // Constants and private instance variables
    //
    private static String IS_XML = "is-xml";
    private static String CONTENT_TYPE = "content-type";
    private static String XML_STREAM_CONTENT_TYPE = "text/xml";
    private static String RAW_STREAM_CONTENT_TYPE = "application/octet-stream";
    public static final String STATEMENT_ID = "statement-id";    
    private static final String REQUEST_ID = "request-id";    
    
    /**
     * Every constructor path that completes sets both of these fields, so the getters never return
     * an unset content type.
     */
    private String m_contentType;
    private boolean m_isXML;
    
    private final String m_statementID;
    private final String m_requestID;
    
    //
    // Constructor
    //
    TLResultSequenceMetaData(Map metadata) {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry(new Object[] { "metadata", metadata });
        }
        Boolean isXMLObject = null;
        try {
            // A missing 'is-xml' entry leaves isXMLObject null, so the unboxing on the next line
            // throws NullPointerException and the catch below treats the result as a raw stream.
            isXMLObject = (Boolean)metadata.get(IS_XML);
            
            // Consider null/not null to determine if the result is XML/raw-stream
            m_isXML = isXMLObject.booleanValue();
            if (m_isXML) {
                m_contentType = XML_STREAM_CONTENT_TYPE;
            }
            else {
                // For a non-XML result, the server's own content type wins when present; for
                // example, a map with is-xml false and no content-type entry yields
                // application/octet-stream.
                String rawstreamContentType = (String)metadata.get(CONTENT_TYPE);
                if (rawstreamContentType == null) {
                    rawstreamContentType = RAW_STREAM_CONTENT_TYPE;
                }
                m_contentType = rawstreamContentType;
            }
            
        } catch (NullPointerException npe) {
            m_isXML = false;
            m_contentType = RAW_STREAM_CONTENT_TYPE;
        }
        // Both identifiers are read outside the try, so they are kept even when the XML flag is
        // missing; an absent key leaves the field null.
        m_statementID = (String)metadata.get(STATEMENT_ID);
        m_requestID = (String)metadata.get(REQUEST_ID);        
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodExit();
        }
    }
    
    //
    // Methods that implement the XQResultSequenceMetaData interface
    //  

    public String getContentType() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit(m_contentType);
        }
        return m_contentType;
    }

    //
    // Methods internal to the implementation of this class
    //    
    boolean isXML() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit(Boolean.toString(m_isXML));
        }
        return m_isXML;
    }
    
    /**
     * Returns null when the map had no statement-id entry.
     */
    String getStatementID() throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit(m_statementID);
        }
        return m_statementID;
    }

    /**
     * Returns the tl generated request id associated with this 
     * result sequence metadata.  
     *
     * @return the tl generated request id associated with the result
     * sequence metadata.
     */
    public String getRequestID() throws XQException { 
        if (TLLog.isDebugLoggingEnabled()) {
            TLLog.methodEntry();
            TLLog.methodExit(m_requestID);
        }
        return m_requestID;
    }        
}
