// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public interface XQSequenceType
{
	XQItemType getItemType() throws XQException;

	int getItemOccurence() throws XQException;
}
