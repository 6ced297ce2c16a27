// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Properties;

public interface XQDataSource extends XQDataFactory
{
	XQConnection getConnection() throws XQException;

	XQConnection getConnection(Connection con) throws XQException;

	XQConnection getConnection(String userName, String userPassword) throws XQException;

	XQConnection getConnection(String userName, String userPassword, String dbName) throws XQException;

	void setCommonHandler(XQCommonHandler hdlr) throws XQException;

	String getProperty(String name) throws XQException;

	String[] getSupportedPropertyNames();

	void setProperties(Properties props) throws XQException;

	void setProperty(String name, String value) throws XQException;

	void close() throws XQException;

	boolean isClosed();

	int getLoginTimeout() throws XQException;

	void setLoginTimeout(int loginTimeout) throws XQException;

	PrintWriter getLogWriter() throws XQException;

	void setLogWriter(PrintWriter out) throws XQException;

	void setLogWriter(PrintWriter out, int logLevel) throws XQException;

	void setLogLevel(int logLevel) throws XQException;

	int getLogLevel() throws XQException;
}
