// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import javax.xml.namespace.QName;

public interface XQItemType
{
	int getItemKind() throws XQException;

	int getBaseType() throws XQException;

	int getItemOccurence() throws XQException;

	QName getNodeName() throws XQException;
}
