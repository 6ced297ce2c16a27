// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public interface XQItem extends XQItemAccessor
{
	void close() throws XQException;

	boolean isClosed();
}
