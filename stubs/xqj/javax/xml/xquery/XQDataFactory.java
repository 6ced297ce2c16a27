// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public interface XQDataFactory
{
	XQItem createItemFromAtomicValue(String value, XQItemType type) throws XQException;

	XQItem createItemFromString(String value, XQItemType type) throws XQException;

	XQItem createItemFromDocument(InputSource value) throws XQException, IOException;

	XQItem createItemFromObject(Object value, XQItemType type) throws XQException;

	XQItem createItemFromBoolean(boolean value, XQItemType type) throws XQException;

	XQItem createItemFromByte(byte value, XQItemType type) throws XQException;

	XQItem createItemFromDouble(double value, XQItemType type) throws XQException;

	XQItem createItemFromFloat(float value, XQItemType type) throws XQException;

	XQItem createItemFromInt(int value, XQItemType type) throws XQException;

	XQItem createItemFromLong(long value, XQItemType type) throws XQException;

	XQItem createItemFromNode(Node value, XQItemType type) throws XQException;

	XQItem createItemFromShort(short value, XQItemType type) throws XQException;

	XQItem createItem(XQItem item) throws XQException;

	XQSequence createSequence(XQSequence seq) throws XQException;

	XQSequence createSequence(Iterator iterator) throws XQException;

	XQItemType createAtomicItemType(int baseType) throws XQException;

	XQItemType createAtomicItemType(int baseType, int subType) throws XQException;

	XQItemType createItemType(int baseType, int itemKind, QName nodeName) throws XQException;

	XQItemType createItemType(int baseType, int itemKind, QName nodeName,
		QName typeName, URI schemaUri, boolean nillable) throws XQException;

	XQItemType createItemType(int kind, int baseType) throws XQException;

	XQItemType createItemType(int kind, int baseType, int subType) throws XQException;

	XQSequenceType createSequenceType(XQItemType type, int occurence) throws XQException;

	XQSequence createSequenceFromBooleans(boolean[] values) throws XQException;

	XQSequence createSequenceFromBytes(byte[] values) throws XQException;

	XQSequence createSequenceFromDoubles(double[] values) throws XQException;

	XQSequence createSequenceFromFloats(float[] values) throws XQException;

	XQSequence createSequenceFromInts(int[] values) throws XQException;

	XQSequence createSequenceFromLongs(long[] values) throws XQException;

	XQSequence createSequenceFromShorts(short[] values) throws XQException;

	XQSequence createSequenceFromStrings(String[] values) throws XQException;

	XQSequence createSequenceFromObjects(Object[] values, XQItemType type) throws XQException;
}
