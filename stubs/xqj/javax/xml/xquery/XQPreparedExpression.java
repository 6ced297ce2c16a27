// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public interface XQPreparedExpression extends XQExpression
{
	XQResultSequence executeQuery() throws XQException;

	void executeUpdate() throws XQException;
}
