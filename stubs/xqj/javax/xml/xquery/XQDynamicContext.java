// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public interface XQDynamicContext
{
	void bindAtomicValue(QName varname, String value, XQItemType type) throws XQException;

	void bindBase64Binary(QName varname, byte[] value, XQItemType type) throws XQException;

	void bindBoolean(QName varname, boolean value, XQItemType type) throws XQException;

	void bindBoolean(QName varname, boolean value) throws XQException;

	void bindByte(QName varname, byte value, XQItemType type) throws XQException;

	void bindByte(QName varname, byte value) throws XQException;

	void bindCalendar(QName varname, Calendar value, XQItemType type) throws XQException;

	void bindContextItem(XQItem item) throws XQException;

	void bindDecimal(QName varname, BigDecimal value, XQItemType type) throws XQException;

	void bindDocument(QName varname, InputSource value) throws XQException, IOException;

	void bindDouble(QName varname, double value, XQItemType type) throws XQException;

	void bindDouble(QName varname, double value) throws XQException;

	void bindFloat(QName varname, float value, XQItemType type) throws XQException;

	void bindFloat(QName varname, float value) throws XQException;

	void bindHexBinary(QName varname, byte[] value, XQItemType type) throws XQException;

	void bindInt(QName varname, int value, XQItemType type) throws XQException;

	void bindInt(QName varname, int value) throws XQException;

	void bindItem(QName varname, XQItem item) throws XQException;

	void bindLexicalValue(QName varname, String value, XQItemType type) throws XQException;

	void bindLong(QName varname, long value, XQItemType type) throws XQException;

	void bindLong(QName varname, long value) throws XQException;

	void bindNode(QName varname, Node value, XQItemType type) throws XQException;

	void bindNotation(QName varname, String value, XQItemType type) throws XQException;

	void bindObject(QName varname, Object value, XQItemType type) throws XQException;

	void bindSequence(QName varname, XQSequence value) throws XQException;

	void bindShort(QName varname, short value, XQItemType type) throws XQException;

	void bindShort(QName varname, short value) throws XQException;

	void bindString(QName varname, String value, XQItemType type) throws XQException;

	void bindString(QName varname, String value) throws XQException;

	void bindTime(QName varname, Calendar value, XQItemType type) throws XQException;

	void bindURI(QName varname, URI value, XQItemType type) throws XQException;

	void clearBinding(QName varname) throws XQException;

	TimeZone getImplicitTimeZone();

	void setImplicitTimeZone(TimeZone timeZone);

	String getVariableType(String varName);

	String getVariableValue(String varName);
}
