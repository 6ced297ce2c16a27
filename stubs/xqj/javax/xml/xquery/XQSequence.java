// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public interface XQSequence
{
	boolean next() throws XQException;

	XQItem getItem() throws XQException;

	XQItemType getItemType() throws XQException;

	String getString() throws XQException;

	double getDouble() throws XQException;

	float getFloat() throws XQException;

	long getLong() throws XQException;

	boolean getBoolean() throws XQException;

	byte getByte() throws XQException;

	int getInt() throws XQException;

	short getShort() throws XQException;

	void close() throws XQException;

	boolean isClosed() throws XQException;
}
