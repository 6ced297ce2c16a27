// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.namespace.QName;

public interface XQExpression extends XQDynamicContext
{
	QName BASE_URI = new QName("base-uri");
	QName BINARY_ENCODING = new QName("binary-encoding");
	QName CHARACTER_ENCODING = new QName("character-encoding");
	QName DECIMAL_SCALE = new QName("decimal-scale");
	QName ERROR_REPORT_LEVEL = new QName("error-reporting-level");
	QName INBOUND_TRANSFORMATION = new QName("inbound-transformation");
	QName LOGGING_LEVEL = new QName("logging-level");
	QName NO_RESULT = new QName("no-result");
	QName OUTBOUND_TRANSFORMATION = new QName("outbound-transformation");
	QName VALIDATION_MODE = new QName("validation-mode");
	QName VALIDATION_VERSION = new QName("validating-version");
	QName XMLSPACE = new QName("xml-space");
	QName XQUERY_FLAGGER = new QName("xquery-flagger");

	void cancel() throws XQException;

	XQWarning getWarnings() throws XQException;

	void clearWarnings() throws XQException;

	void close() throws XQException;

	boolean isClosed();

	void setQueryTimeout(int seconds) throws XQException;

	int getQueryTimeout() throws XQException;

	int getQueryLanguageTypeAndVersion() throws XQException;

	XQResultSequence executeQuery(String query) throws XQException;

	XQResultSequence executeQuery(Reader queryReader) throws XQException;

	XQResultSequence executeQuery(InputStream queryStream) throws XQException;

	XQResultSequence executeQuery(String query, InputStream inputStream) throws XQException;

	XQResultSequence executeQuery(String query, InputStream[] inputStreams) throws XQException;

	XQResultSequence executeQuery(InputStream queryStream, InputStream dataStream) throws XQException;

	XQResultSequence executeQuery(Reader queryReader, InputStream[] streamData) throws XQException;

	void executeUpdate(String updateQuery) throws XQException;

	void executeUpdate(String updateQuery, InputStream inputStream) throws XQException;

	void executeUpdate(String updateQuery, InputStream[] inputStreams) throws XQException;

	void executeUpdate(InputStream queryStream) throws XQException;

	void executeUpdate(InputStream queryStream, InputStream dataStream) throws XQException;

	void executeUpdate(InputStream queryStream, InputStream[] dataStreams) throws XQException;

	void executeUpdate(Reader queryReader) throws XQException;

	void executeUpdate(Reader queryReader, InputStream dataStream) throws XQException;

	void executeUpdate(Reader queryReader, InputStream[] dataStreams) throws XQException;

	void executeCommand(String cmd) throws XQException;

	void executeCommand(Reader cmdReader) throws XQException;

	void clearBindings();

	void setQueryOption(QName queryOptionName, String value) throws XQException;

	String getQueryOption(QName queryOptionName) throws XQException;

	QName[] getQueryOptions();

	void setIgnoreResult(boolean ignoreResult) throws XQException;

	void prepareQuery(String query) throws XQException;
}
