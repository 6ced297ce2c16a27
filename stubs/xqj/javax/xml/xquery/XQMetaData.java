// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public interface XQMetaData
{
	String getUserName() throws XQException;
}
