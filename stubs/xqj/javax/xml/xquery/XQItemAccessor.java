// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

/**
 * What items and sequences (at their current item) share: the string value, the item type and the
 * typed getters.
 */
public interface XQItemAccessor
{
	String getString() throws XQException;

	XQItemType getItemType() throws XQException;

	double getDouble() throws XQException;

	float getFloat() throws XQException;

	long getLong() throws XQException;

	boolean getBoolean() throws XQException;

	byte getByte() throws XQException;

	int getInt() throws XQException;

	short getShort() throws XQException;
}
