// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Properties;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;

public interface XQResultSequence extends XQSequence
{
	XQConnection getConnection() throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings();

	XQResultSequenceMetaData getMetaData() throws XQException;

	void writeSequenceToSAX(ContentHandler ch) throws XQException;

	InputStream getBinaryStream() throws XQException;

	InputStream getBinaryStream(String encoding) throws XQException;

	String getItemAsString() throws XQException;

	Object getObject() throws XQException;

	void writeItemToSAX(ContentHandler contentHandler) throws XQException;

	void writeItemToSAX(ContentHandler contentHandler, ErrorHandler errorHandler) throws XQException;

	InputStream getStream() throws XQException;

	InputStream getStream(String charset) throws XQException;

	Node getNode() throws XQException;

	boolean processNode(ContentHandler contentHandler, ErrorHandler errorHandler) throws XQException;

	void writeItem(OutputStream outputStream, Properties xqProperties) throws XQException;

	void writeItem(Writer writer, Properties xqProperties) throws XQException;
}
