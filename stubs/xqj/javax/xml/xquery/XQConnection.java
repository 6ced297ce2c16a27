// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.namespace.QName;

public interface XQConnection extends XQDataFactory
{
	void clearWarnings() throws XQException;

	XQWarning getWarnings() throws XQException;

	int getHoldability() throws XQException;

	void setHoldability(int holdability) throws XQException;

	int getScrollability() throws XQException;

	void setScrollability(int scrollability) throws XQException;

	int getUpdatability() throws XQException;

	void setUpdatability(int updatable) throws XQException;

	String getQueryLanguageTypeAndVersion() throws XQException;

	void setQueryLanguageAndVersion(int langTypeAndVersion) throws XQException;

	void close() throws XQException;

	boolean isClosed();

	XQExpression createExpression() throws XQException;

	XQPreparedExpression prepareExpression(String xquery) throws XQException;

	XQPreparedExpression prepareExpression(String query, XQItemType contextItemType) throws XQException;

	XQPreparedExpression prepareExpression(InputStream queryStream) throws XQException;

	XQPreparedExpression prepareExpression(InputStream queryStream, XQItemType contextItemType) throws XQException;

	XQPreparedExpression prepareExpression(Reader queryReader) throws XQException;

	XQPreparedExpression prepareExpression(Reader queryReader, XQItemType contextItemType) throws XQException;

	XQCallableExpression callableExpression(String sp) throws XQException;

	XQMetaData getMetaData() throws XQException;

	String getMetaDataProperty(String property) throws XQException;

	String[] getSupportedMetaDataPropertyNames() throws XQException;

	void setCommonHandler(XQCommonHandler hdlr) throws XQException;

	void commit() throws XQException;

	void rollback() throws XQException;

	boolean getAutoCommit() throws XQException;

	void setAutoCommit(boolean autoCommit) throws XQException;

	int getTransactionIsolation() throws XQException;

	void setTransactionIsolation(int level) throws XQException;

	boolean getAutoRollback() throws XQException;

	void setAutoRollback(boolean autoRollback) throws XQException;

	void begin() throws XQException;

	String getBaseURI() throws XQException;

	int getBoundarySpacePolicy() throws XQException;

	int getConstructionMode() throws XQException;

	int getCopyNamespacesModeInherit() throws XQException;

	int getCopyNamespacesModePreserve() throws XQException;

	String getDefaultElementTypeNamespace() throws XQException;

	String getDefaultFunctionNamespace() throws XQException;

	int getOrderingMode() throws XQException;

	String getDefaultCollation() throws XQException;

	int getDefaultOrderForEmptySequences() throws XQException;

	String[] getInScopeNamespacePrefixes() throws XQException;

	String getNamespaceURI(String prefix) throws XQException;

	QName[] getStaticInScopeVariableNames() throws XQException;

	XQSequenceType getStaticInScopeVariableType(QName variable) throws XQException;

	int getDefaultValidationMode() throws XQException;
}
