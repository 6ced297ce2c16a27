package com.drabenix.tlapi.xqj;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xquery.XQDataFactory;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;
import javax.xml.xquery.XQSequenceType;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Builds XQJ items, types and sequences. Every value is kept as its string form together with the
 * given type, without checking that the string fits the type.
 */
public class TLDataFactory implements XQDataFactory
{

	public XQItem createItemFromAtomicValue(String value, XQItemType type) 
		throws XQException 
	{
		// TODO : Do a type/value check and throw exception is it cannot be converted
		// into the type
		return new TLItem(value, type);
	}
	
	public XQItem createItemFromString(String value, XQItemType type) 
		throws XQException 
	{
        return new TLItem(value, type);
	}
	
	public XQItem createItemFromDocument(InputSource value) 
        throws XQException, IOException
    {
        String valueStr = null;
        
        try
        {
            if (value != null)
                valueStr = convertInputSourceToString(value);
		}
		catch (Exception e)
		{
			// Any exception from reading or parsing, checked or not, is passed to
			// TLUtil.createXQException, and what it returns is thrown.
			throw TLUtil.createXQException(e);
		}
			
		// A null source gives an item whose string is null. The item type is fixed regardless of
		// the content.
		return this.createItemFromString(valueStr, new TLItemType(9, 0));
	}
    
	public XQItem createItemFromObject(Object value, XQItemType type)
		throws XQException 
	{
		// Null stays null instead of becoming the text "null" that String.valueOf would give.
		return new TLItem((value != null ? String.valueOf(value) : null), type);
	}
    
	public XQItem createItemFromBoolean(boolean value, XQItemType type) 
		throws XQException 
	{
		return new TLItem(Boolean.toString(value), type);
	}
    
	public XQItem createItemFromByte(byte value, XQItemType type) 
		throws XQException 
	{
		return new TLItem(Byte.toString(value), type);
	}
    
	public XQItem createItemFromDouble(double value, XQItemType type) 
		throws XQException 
	{
		// Double.toString switches to exponent form outside 10^-3 up to 10^7: ten million becomes
		// "1.0E7", while one tenth stays "0.1".
		return new TLItem(Double.toString(value), type);
	}

	public XQItem createItemFromFloat(float value, XQItemType type) 
		throws XQException 
	{
		// Float.toString follows the same rule; ten million becomes "1.0E7".
		return new TLItem(Float.toString(value), type);
	}

	public XQItem createItemFromInt(int value, XQItemType type) 
		throws XQException 
	{
		return new TLItem(Integer.toString(value), type);
	}

	public XQItem createItemFromLong(long value, XQItemType type) 
		throws XQException 
	{
		return new TLItem(Long.toString(value), type);
	}

	public XQItem createItemFromNode(Node value, XQItemType type)
		throws XQException 
	{
        String valueStr = null;
		try
		{
            if (value != null)
                valueStr = convertNodeToString(value);
		}
		catch (Exception e)
		{
			throw TLUtil.createXQException(e);
		}
			
        // The item holds the serialized markup, not the node itself. A null node gives a null
        // string.
        return createItemFromString(valueStr, type);
	}

	public XQItem createItemFromShort(short value, XQItemType type) 
		throws XQException 
	{
		return new TLItem(Short.toString(value), type);
	}

	/**
	 * Creates a copy of the provided item.
	 */
	public XQItem createItem(XQItem item) throws XQException {
		// A null item throws NullPointerException. The copy holds only the string form and the
		// item type.
		return new TLItem (item.getString(), item.getItemType());
	}

	public XQSequence createSequence(XQSequence seq) throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"seq", seq});
		}

        TLSequence result = new TLSequence(seq);
        
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
        
		return result;
	}

	public XQSequence createSequence(Iterator iterator) throws XQException {
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"i", iterator});
		}
        
        TLSequence result = new TLSequence(iterator);
        
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
        
		return result;
	}

	public XQItemType createAtomicItemType(int baseType) throws XQException {
		return new TLItemType(baseType);
	}

	/* TL defines methods etc differently than the domain model of the
	 * XDM system used by XQJ, When we don't have a good mapping in TL for the
	 * basetypes etc. we just use a intelligent guess work. The user would have
	 * to be careful in making the correct calls for types etc. if he needed
	 * to get meaningful results. Validating against the type is simply out of
	 * question.
	 */
	public XQItemType createItemType(
        int baseType, int itemKind, QName nodeName) throws XQException {
		return new TLItemType(itemKind, baseType, nodeName);
	}

	public XQItemType createItemType(
        int baseType, int itemKind, QName nodeName, 
        QName typeName, URI schemaUri, boolean nillable) throws XQException {
		return new TLItemType(itemKind, baseType, nodeName, typeName, schemaUri, nillable);
	}

	public XQSequenceType createSequenceType(XQItemType type, int occurence)
		throws XQException {
		// TODO : Handle definition of different kinds of occurences ?
		return new TLSequenceType(type, occurence);
	}

    public XQItemType createAtomicItemType(int baseType, int subType) throws XQException {
        // 16 marks the atomic item kind
        return new TLItemType(16, baseType, subType);
    }
    
    public XQItemType createItemType(int kind, int baseType) throws XQException {
        return new TLItemType(kind, baseType);
    }
    
    public XQItemType createItemType(int kind, int baseType, int subType) throws XQException {
        return new TLItemType(kind, baseType, subType);
    }

	public XQSequence createSequenceFromBooleans(boolean[] values) throws XQException {
		XQItemType type = createAtomicItemType(12, -1);
		// A null array gives a TLSequence built from a null list; an empty array gives an empty
		// list. One item type is shared by every element.
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromBoolean(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromBytes(byte[] values) throws XQException {
		XQItemType type = createAtomicItemType(13, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromByte(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromDoubles(double[] values) throws XQException {
		XQItemType type = createAtomicItemType(18, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromDouble(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromFloats(float[] values) throws XQException {
		XQItemType type = createAtomicItemType(22, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromFloat(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromInts(int[] values) throws XQException {
		XQItemType type = createAtomicItemType(32, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromInt(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromLongs(long[] values) throws XQException {
		XQItemType type = createAtomicItemType(35, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromLong(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromShorts(short[] values) throws XQException {
		XQItemType type = createAtomicItemType(47, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromShort(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	public XQSequence createSequenceFromStrings(String[] values) throws XQException {
		XQItemType type = createAtomicItemType(48, -1);
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromString(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}

	/**
	 * Each element goes through createItemFromObject, so null elements become items with a null
	 * string.
	 */
	public XQSequence createSequenceFromObjects(Object[] values, XQItemType type) throws XQException {
		ArrayList list = values != null ? new ArrayList() : null;
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] {"values", values, "type", type});
		}
		if (list != null) {
			for (int index = 0; index < values.length; index++) {
				list.add(createItemFromObject(values[index], type));
			}
		}
        TLSequence result = new TLSequence(list);
        if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(result);
		}
		return result;
	}
    
    /**
     * Failures from the transformer propagate unchanged to the caller.
     */
    static String convertNodeToString(Node value) throws Exception
	{
		StringWriter strW = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		DOMSource source = new DOMSource(value);
		StreamResult result = new StreamResult(strW);
		// This is an identity transform with default output settings, so the string begins with an
		// XML declaration.
		transformer.transform(source, result);
		
		return strW.toString();
	}
    static String convertInputSourceToString(InputSource value) throws Exception
    {
        InputSource input = null;
        // Sources are tried in order: character stream, then byte stream, then system ID. Only the
        // first one found is copied into the new source, with a byte stream's encoding; the public
        // ID is not carried over. With none set, the result is null.
        Reader reader = value.getCharacterStream();
        // use reader if available
        if (reader != null) {
            input = new InputSource(reader);
        }
        else {
            InputStream inputStream = value.getByteStream();
            // use input stream if available
            if (inputStream != null) {
                input = new InputSource(inputStream);
                input.setEncoding(value.getEncoding());
            }
            else {
                String systemId = value.getSystemId();
                // use system id if available
                if (systemId != null) {
                    input = new InputSource(systemId);
                }
            }
        }
        
         String valueStr = null;
        // transform input source to string
        if (input != null) {
            // Parsing is namespace-aware, with external entities and external DTD loading turned
            // off, so the document is read without fetching anything it refers to. The last
            // feature belongs to the Apache parser; a parser that does not recognize it makes
            // setFeature throw.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            SAXSource source = new SAXSource(xmlReader, input);
            StringWriter strW = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            StreamResult result = new StreamResult(strW);
            // The output is a re-serialization of the parsed document, not the original text, so
            // formatting may differ from the input.
            transformer.transform(source, result);
            valueStr = strW.toString();
        }

        return valueStr;
    }
}
