package com.drabenix.tlapi.xqj;

import com.drabenix.connector.manager.client.PreparedStatementRequest;
import com.drabenix.connector.manager.client.QueryRequest;
import com.drabenix.connector.manager.client.StoredProcedureRequest;
import com.drabenix.connector.manager.client.WorkUnitRequest;
import com.drabenix.error.TLException;
import com.drabenix.error.xqj.ExecutionException;
import com.drabenix.server.workunit.documents.io.MessageInputStream;
import com.drabenix.tlapi.xqj.connector.manager.Connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQResultSequenceMetaData;
import javax.xml.xquery.XQWarning;


/**
 * the java class which represents the SQX XQExpression JDBC like
 * interface.
 */
public class TLExpression extends TLDynamicContext implements XQExpression
{

	/**
     * query type constant
     */
    static final String QUERY = "query";
    /**
     *  prepared statement query ideintifier
     */
    static final String PREPARED_QUERY = "prepared-query";
    /**
     * stored procedure query identifier
     */
    static final String CALLABLE_QUERY = "callable-query";
    /**
     * user function query identifier
     */
    static final String FUNCTION_QUERY = "query";
    /**
     * the connection stored for this expression. Stored preemptively
     * to prevent having to cast to the parent connection when performing
     * tasks involving the parent
     */
	private TLConnection m_xqjConnectionParent;
	/**
	 * expression keeps track of results sequences for the
	 * various items it runs. Used to close the results sequence
	 * down thru the open statement
	 */
	private ArrayList<XQResultSequence> m_xqjResultSequenceChildren;
	/**
	 * the managed connection the requests of this expression
	 * are sent through
	 */
    private Connection m_managedConn;
    /**
     * stores the statement Id used by the server
     */
    protected String m_statementID;
    /**
     * the last item warning thrown by the expression
     */
    private XQWarning m_xqjWarnings;
    /**
     * states if the expression is closed
     */
	private boolean m_closed;
	/**
	 * stores the various expression based query options
	 */
	private HashMap<QName, String> m_queryOptions;
	/**
	 * the type of expression this TLExpression is
	 */
	private String m_expressionType;
	/**
	 * Query buffer size
	 */
	private final static int QUERY_BUF_SIZE = 4096;

	/**
	 * Constructor creates the TLExpression.
	 */
	TLExpression(TLConnection connectionParent, String expressionType) {
		
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "connectionParent", connectionParent, "expressionType", expressionType });
		}
		
		// The managed connection is looked up only when a parent is given. With a null parent it
		// stays null, and any later execute fails once it reaches the parent or the managed
		// connection.
		this.m_xqjConnectionParent = connectionParent;
		this.m_xqjResultSequenceChildren = new ArrayList<XQResultSequence>();
		if(this.m_xqjConnectionParent != null)
			this.m_managedConn = this.m_xqjConnectionParent.getManagedConnection();
		if(m_queryOptions == null)
			m_queryOptions = new HashMap<QName, String>();
		// An empty statement ID starts the expression. Later it is replaced only by a non-empty ID
		// read from result metadata.
		m_statementID = "";
		m_xqjWarnings = null;
		this.m_expressionType  = expressionType;
		this.m_closed = false;
		
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * Cancel is not supported
	 */
	public void cancel() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
		}
		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	/**
	 * Get the the first item warning
	 * 
	 * @return  XQWarning that indicates the warning
	 * @throws XQException
	 */
	public XQWarning getWarnings() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(m_xqjWarnings);
		}
		return m_xqjWarnings;
	}

	/**
	 * Clear all XQWarning items for this expression.
	 * 
	 * @throws XQException
	 */
	public void clearWarnings() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit();
		}
		m_xqjWarnings = null;
	}

	/**
	 * Closes this expression. First it closes all XQResultSequence objects this 
	 * expression created. Then it detaches itself from the parent connection.
	 * Does nothing if the expression is already closed.
	 * 
	 * @throws XQException if a database access error occurs
	 */
	public void close() throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "this", this});
		}
		
		// A second close() does nothing, because the parent and the child list are already null.
		if (!isClosed())
		{
			//Close any ResultSequence we created.
			while (!this.m_xqjResultSequenceChildren.isEmpty())
			{
				// Each child leaves the list before it is closed. If a child's close() throws, the
				// exception ends this method: that child is already gone, later children stay
				// listed, and the expression stays open.
				XQResultSequence child = m_xqjResultSequenceChildren.remove(0);
				child.close();
			}

			// The parent must be told before its reference is cleared below. Afterwards
			// getConnection() returns null.
			this.m_xqjConnectionParent.removeExpressionChild(this);
			this.m_closed = true;
			this.m_xqjConnectionParent = null;
			// From here on the child list is null. removeResultSequenceChild then fails inside its
			// empty catch and does nothing.
			this.m_xqjResultSequenceChildren = null;
		}

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * Retrieves whether this <code>Expression</code> has been closed.
	 * @return true if the <code>Expression</code> is closed;
	 *         false if the <code>Expression</code> is open
	 */
	public boolean isClosed()
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(Boolean.toString(this.m_closed));
		}
		return m_closed;
	}

	/**
	 * Not supported
	 * 
	 * Sets the number of seconds the driver will wait for a Expression object to execute to the given number of seconds.  
	 * @param seconds - the new query timeout limit in seconds.  Zero means there is no limit
	 * @throws XQException must throw
	 */
	public void setQueryTimeout(int seconds) throws XQException {
		
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "seconds", Integer.toString(seconds) });
		}
		
		throw TLUtil.createXQException(ExecutionException.unsupported());
		
	}

	/**
	 * Not supported
	 * 
	 * Returns the number of seconds the driver will wait for a Expression object to execute. 
	 * @return the current query timeout limit in seconds;
	 *         zero means there  is no limit
	 * @throws XQException must throw
	 */
	public int getQueryTimeout() throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
		}
		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	/**
	 * Returns the query language type and version value.
	 * @return the version number 
	 * @throws XQException must throw
	 */
	public int getQueryLanguageTypeAndVersion() throws XQException
	{
		// Always 6.
		int version = 6;
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(Integer.toString(version));
		}
		return version;
	}

	/**
	 * Executes a single string query
	 * @param query specifices the query you want to be run
	 * @return returns a result sequence. This result sequence needs to be closed.
	 * @throws XQException must throw
	 */
	public XQResultSequence executeQuery(String query) throws XQException {
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", query });
		}
		
		XQResultSequence ret = executeInternal(query, null);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;
	}

	/**
	 * Executes a query based on a passed in reader
	 * @param queryReader the reader stream related to the query which needs to be
	 * executed
	 * @return returns a result sequence. This result sequence needs to be closed.
	 * @throws XQException must throw
	 */
	public XQResultSequence executeQuery(Reader queryReader)
		 throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryReader",queryReader });
		}
		// A null reader gives a null query string, which executeInternal rejects with
		// IllegalArgumentException. An empty reader gives "", which is rejected the same way.
		XQResultSequence ret = executeQuery(readFromReader(queryReader));
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;	


	}

	/**
	 * executes a query based on the passed in InputStream. 
	 * NOTE: the input stream is emptied by calling this method.
	 * @param queryStream is the stream which contains the query which will be
	 * executed
	 * @return results sequence which needs to be closed
	 * @throws XQException must throw
	 */
	public XQResultSequence executeQuery(InputStream queryStream) throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryStream", queryStream });
		}
		// The stream is read to its end and decoded with the platform default charset before the
		// query is sent.
		XQResultSequence ret = executeQuery(readFromStream(queryStream));
		
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;
	}

	/**
	 * Not supported
	 * 
	 * executes a 'command'
	 * @param cmd specifies the 'command' string to be executed
	 * @throws XQException must throw
	 */
	public void executeCommand(String cmd) throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "cmd", cmd });
		}
		
		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	/**
	 * Same as above - not supported
	 * execute a 'command'
	 * @param cmdReader
	 * @throws XQException
	 */
	public void executeCommand(Reader cmdReader) throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "cmd", cmdReader });
		}
		throw TLUtil.createXQException(ExecutionException.unsupported());
	}

	/**
	 * Clears the set of bindings for variables prevously set and available for use in user opr partially assigned
	 * with initializers or variable bindings
	 */
	public void clearBindings() 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
		}
		if(m_variables != null) {
			m_variables.clear();
			m_variables = null;
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * executes a query with stream data.
	 * If inputStream is NULL an IllegalArgumentException is thrown.
	 * @param query specifies the query to be executed
	 * @param inputStream specifies the raw data stream
	 * @return returns an XQ results sequence which needs to be closed
	 * @throws XQException 
	 */
	public XQResultSequence executeQuery(String query, 
			InputStream inputStream)  throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", query, "inputStream", inputStream });
		}
		
		if (null == inputStream) {
			// This only guards the single stream. The query string is checked later, in
			// executeInternal.
			throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'inputStream' must not be NULL."));
		}
		XQResultSequence ret = executeInternal(query, new InputStream[] {inputStream});

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;
	}

	/**
	 * executes a query with multiple inputStreams. If no inputStreams are provided,
	 * an IllegalArgumentException is thrown.
	 * @param query specifices the query you want to be run
	 * @param inputStreams are the raw data streams to be used by the query
	 * @return returns an XQResultSequence which needs to be closed
	 * @throws XQException 
	 */
	public XQResultSequence executeQuery(String query, InputStream[] inputStreams) 
			throws XQException 

	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", query, "inputStreams", inputStreams });
		}
		

		// A zero-length array is rejected just like null, so an update or query with streams
		// always carries at least one.
		if (null == inputStreams || inputStreams.length == 0) {
			throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'inputStreams' must not be NULL."));
		}
		XQResultSequence ret = executeInternal(query, inputStreams);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;
	}

	/**
	 * Executes a query based on an incoming query stream. This method of execution reads
	 * in the queryStream before calling the executeQuery(String query, InputStream inputStream) method.
	 * 
	 * @param queryStream specifies the query stream to be run
	 * @param dataStream specifies the byte input stream to be passed along with the
	 * query stream
	 * @return returns the XQ result sequence which will need to be closed.
	 * @throws XQException 
	 */

	public XQResultSequence executeQuery(InputStream queryStream, 
			InputStream dataStream) 
			 throws XQException 
	{

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryStream", queryStream, "inputStream", dataStream });
		}
		
		XQResultSequence ret = executeQuery(readFromStream(queryStream),dataStream);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		return ret;
	}


	/**
	 * executes a query based on an incoming reader stream. This method reads in the entire
	 * reader stream and then calls the executeQuery interface
	 * which has a string object argument and an array of input streams.
	 * @param queryReader passes in the query Reader stream
	 * @param streamData are the byte input streams with the data needed
	 * @return returns the XQ result sequence which will need to be closed
	 * @throws XQException 
	 */

	public XQResultSequence executeQuery(Reader queryReader, 
			InputStream[] streamData)  
			throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryReader", queryReader, "inputStreams", streamData });
		}
		
		XQResultSequence ret = executeQuery(readFromReader(queryReader),streamData);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		
		return ret;
	}

	/**
	 * This method will execute the incoming Update String query
	 * @param updateQuery is the updating XQuery string
	 * @throws XQException 
	 */

	public void executeUpdate(String updateQuery)
		 throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", updateQuery });
		}
	
		// NO_RESULT is set before the try, so on a closed expression this throws closedExpression
		// and nothing is sent.
		setQueryOption(TLExpression.NO_RESULT,"true");
		XQResultSequence resultSequence = null;
		try
		{
			resultSequence = executeQuery(updateQuery);
		}
		finally
		{
			// The sequence is closed here because the update returns none to the caller. This also
			// drops it from the child list.
			if(resultSequence != null)
				resultSequence.close();
			// The option is reset to "false", not to its earlier value. A NO_RESULT set earlier by
			// setIgnoreResult(true) is lost after any update.
			setQueryOption(TLExpression.NO_RESULT,"false");
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * Executes the updating query with the data of the given stream
	 * @param updateQuery Updating XQ string
	 * @param inputStream the update Stream which has the data for the update
	 * @throws XQException 
	 */

	public void executeUpdate(String updateQuery, 
			InputStream inputStream)
		throws XQException 
	{	
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", updateQuery , "inputStream", inputStream });
		}
		setQueryOption(TLExpression.NO_RESULT,"true");
		XQResultSequence resultSequence = null;
		try
		{
			resultSequence = executeQuery(updateQuery, inputStream);
		}
		finally
		{
			if(resultSequence != null)
				resultSequence.close();
			setQueryOption(TLExpression.NO_RESULT,"false");
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}

	}

	/**
	 * This method is used to execute the updating string using multiple inputStreams.
	 * @param updateQuery is the XQ string which will do the updating
	 * @param inputStreams are the multiple input streams used for the update
	 * @throws XQException 
	 */

	public void executeUpdate(String updateQuery, InputStream[] inputStreams) 
			
		throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", updateQuery, "inputStreams", inputStreams });
		}
		
		setQueryOption(TLExpression.NO_RESULT,"true");
		XQResultSequence resultSequence = null;
		try
		{
			resultSequence = executeQuery(updateQuery,inputStreams);
		}
		finally
		{
			if(resultSequence != null)
				resultSequence.close();
			setQueryOption(TLExpression.NO_RESULT,"false");
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * This method which perform the update function based on a passed in queryStream, which
	 * is converted to a string and sent on to the update function with a string query argument
	 * @param queryStream passed in to be executed
	 * @throws XQException 
	 */

	public void executeUpdate(InputStream queryStream)
		 throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryStream", queryStream });
		}
		executeUpdate(readFromStream(queryStream));
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * This query update function is passed an updating string using an update Stream. Before calling the
	 * String query based method in the executeUpdate the stream which has the XQ updating String is
	 * converted to a string. The data is passed along with the standard method using the inputStream on 
	 * the end.
	 * @param queryStream has the query in a stream
	 * @param dataStream ,inputStream which has the data needed for the update
	 * @throws XQException 
	 */
	public void executeUpdate(InputStream queryStream, 
			InputStream dataStream)
		 throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryStream", queryStream, "inputStream", dataStream });
		}
		
		executeUpdate(readFromStream(queryStream),dataStream);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * This update function handles an instr queryStream and a set of data streams by calling the
	 * executeUpdate with a string object argument (the parsed instr stream) and an array of input streams
	 * @param queryStream in a stream which has the XQ update string
	 * @param dataStreams has all the data streams needed for the update
	 * @throws XQException 
	 */

	public void executeUpdate(InputStream queryStream, InputStream[] dataStreams)
		 throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryStream", queryStream, "inputStreams", dataStreams });
		}

		executeUpdate(readFromStream(queryStream),dataStreams);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
		
	}

	/**
	 * This update function reads the XQ update string from a reader.
	 * @param queryReader is the reader which has the XQ update string
	 * @throws XQException 
	 */

	public void executeUpdate(Reader queryReader)
			throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryReader", queryReader });
		}
		executeUpdate(readFromReader(queryReader));
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
		
	}

	/**
	 * This is the update function which takes in a reader and an inputStream
	 * @param queryReader is the reader which has the xquery update string
	 * @param dataStream the stream which has all the data for the update
	 * @throws XQException 
	 */
	public void executeUpdate(Reader queryReader, 
			InputStream dataStream)
			throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryReader", queryReader, "inputStream", dataStream });
		}
		
		executeUpdate(readFromReader(queryReader),dataStream);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * This is the update function which takes a array of input streams instead of just one
	 * @param queryReader is the reader which has the xquery update string
	 * @param dataStreams the inputStream array which has all the data streams for the update
	 * @throws XQException 
	 */
	public void executeUpdate(Reader queryReader, 
			InputStream[] dataStreams)
			throws XQException 
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "queryReader", queryReader, "inputStreams", dataStreams });
		}
		
		executeUpdate(readFromReader(queryReader),dataStreams);
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	/**
	 * set the query option for this expression. Setting the query option
	 * here overrides any query options which were set up at the connection level.
	 * @param queryOptionName name of the property see XQExpression for query name values
	 * @param value is the string value for the entry
	 * @throws XQException
	 */

	public void setQueryOption(QName queryOptionName, String value)
		throws XQException
	{
		if(TLLog.isDebugLoggingEnabled())
			TLLog.methodEntry(new Object[]{"queryOptionName",queryOptionName,"value",value});
		// A null name is rejected before the closed check, so a null name on a closed expression
		// gives IllegalArgumentException, not XQException.
		if(queryOptionName == null)
			throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'queryOptionName' must not be NULL."));
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedExpression());
		//the option name is not validated here

		m_queryOptions.put(queryOptionName, value);

		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
		
	}

	/**
	 * Convenience function to set the NO_RESULT query option.
	 * @param ignoreResult if true, the results are ignored
	 * @throws XQException
	 */
	public void setIgnoreResult(boolean ignoreResult)
		throws XQException
	{
		// Stores "true" or "false". readMetaDataAndSetStatementId parses it back with
		// Boolean.valueOf.
		setQueryOption(NO_RESULT, String.valueOf(ignoreResult));
	}

	/**
	 * retrieves the query string corresponding to the property sent in
	 * @param queryOptionName is the query option to be retrieved
	 * @return string value for this query option
	 * @throws XQException
	 */
	public String getQueryOption(QName queryOptionName)
		throws XQException
	{
		if(TLLog.isDebugLoggingEnabled())
			TLLog.methodEntry(new Object[]{"queryOptionName",queryOptionName});
		if(queryOptionName == null)
			throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'queryOptionName' must not be NULL."));
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedExpression());
		Object ret = m_queryOptions.get(queryOptionName);
		// Any option never set on this expression throws, even one listed by getQueryOptions. So
		// does an option stored with a null value.
		if(ret == null) {
			throw TLUtil.createXQException(ExecutionException.invalidPropertyName(queryOptionName.toString()));
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit(ret);
		}
		return ret.toString();
	}

	/**
	 * retrieves the list of query options supported by the expression. 
	 * @return array of the supported query option names
	 */
	public QName[] getQueryOptions() 
	{
		// A fresh array is built on each call, so callers may change it without affecting this
		// expression.
		QName[] ret = {BASE_URI,BINARY_ENCODING,CHARACTER_ENCODING,DECIMAL_SCALE,
				ERROR_REPORT_LEVEL,INBOUND_TRANSFORMATION,LOGGING_LEVEL, NO_RESULT,
				OUTBOUND_TRANSFORMATION,VALIDATION_MODE, VALIDATION_VERSION,XMLSPACE,XQUERY_FLAGGER};
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry();
			TLLog.methodExit(ret);
		}
		return ret;

	}



	/**
	 * Prepares the query for sending to the server. This method informs the
	 * server that it needs to create a statemnet based on this return results
	 * based. After creating the statement, the results sequence is wiped off because
	 * it is unusable in this instace.
	 * @param query is the query to be prepared
	 * @throws XQException 
	 */
	public void prepareQuery(String query) throws XQException
	{
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodEntry(new Object[] { "query", query });
		}
		XQResultSequence results = null;
		try
		{
			// Running the query with NO_RESULT makes the server create the statement. The sequence
			// is closed at once, and only side effects such as the statement ID read from its
			// metadata remain.
			setQueryOption(TLExpression.NO_RESULT,"true");
			results = executeQuery(query);
		}
		finally
		{
			if(results != null)
				results.close();
			// As in executeUpdate, NO_RESULT ends up "false" whatever it was before.
			setQueryOption(TLExpression.NO_RESULT,"false");
		}
		if (TLLog.isDebugLoggingEnabled()) {
			TLLog.methodExit();
		}
	}

	void addWarning(String warning, String errorCode) throws XQException
	{
		addWarning(new XQWarning(warning, errorCode));
	}

	void addWarning(XQWarning sqw) throws XQException
	{
		// The first warning becomes the head. Later ones go to the head's setNextWarning, so
		// getWarnings() always returns the first.
		if (this.m_xqjWarnings == null)
			this.m_xqjWarnings = sqw;
		else
			this.m_xqjWarnings.setNextWarning(sqw);
	}

	private void addResultSequenceChild(XQResultSequence child)
	{
		m_xqjResultSequenceChildren.add(child);
	}

	final void removeResultSequenceChild(XQResultSequence child)
	{
		try 
		{
			m_xqjResultSequenceChildren.remove(child);
		} 
		catch (Exception e) 
		{
		}		
	}

	/**Combined executeQuery() points to this method. Executes a query
	 * with a specific inputStream array
	 * @param query specifies the query to be executed
	 * @param inputStreams specifies an inputStream array to be used for the query
	 * @return the XQResultsSequence which was created for the results
	 * @throws XQException
	 */

	protected XQResultSequence executeInternal(String query, InputStream[] inputStreams) 
		throws XQException 
	{
		// Every execute path ends here, so this check covers the reader, stream and string forms
		// alike.
		if(query == null || query.length() == 0)
			throw TLLog.logException(new IllegalArgumentException("Error: The parameter 'query' must not be NULL or empty."));
		// The closed check comes before clearWarnings, so a closed expression keeps its last
		// warning.
		if(isClosed())
			throw TLUtil.createXQException(ExecutionException.closedExpression());
		//remove the former warning 
		clearWarnings();
		// the statement Id is a different beast. This is a primary query,
		// which initiates the process. It is the responsibility of
		// these TLExpression objects to make sure they are
		// set in the right order. In other words TLPreparedExpression/
		// TLCallableExpression must set the statement Id themselves.
		//send the query request

		this.m_xqjConnectionParent.startTransaction();


		try
		{
			// The response stream is taken before the request is written. It is then handed to the
			// result sequence that reads the reply.
			MessageInputStream messageResponses = this.m_managedConn.getMessageInputStream();
			WorkUnitRequest request = null;
			// The expression type picks the request class. Callable and prepared requests carry
			// the statement ID; a plain query carries none. A null type fails here and surfaces as
			// an XQException through the catch below.
			if(m_expressionType.equals(CALLABLE_QUERY)) {
				request = new StoredProcedureRequest();
				((StoredProcedureRequest)request).setStatementId(this.m_statementID);
			}
			else if(m_expressionType.equals(PREPARED_QUERY)) {
				// m_statementID may still be "" here if no result metadata has supplied an ID yet.
				request = new PreparedStatementRequest();
				((PreparedStatementRequest)request).setStatementId(this.m_statementID);
			}
			else
				request = new QueryRequest();

			//set up the correct functionality
			request.setClientPortId(Integer.parseInt(m_managedConn.getPeer().getRemotePeerAddress().getListenPort()));
			// FUNCTION_QUERY has the same value as QUERY, "query", so every request type sends the
			// function "query".
			request.setFunction(FUNCTION_QUERY);
			request.setSessionToken(this.m_xqjConnectionParent.getSessionID());
			// A listen port that does not parse as an int throws NumberFormatException, which the
			// catch below turns into an XQException.
			request.setQuery(query);
			//make sure to use the m_variables instead of getVariables
			//because the underlying request object creates a new map
			//each time you call 'getVariables()'
			request.setVariables(this.m_variables);
			// Auto-commit is sent as a flag byte: 0x01 when on, 0x00 when off.
			if(m_xqjConnectionParent.getAutoCommit())
			{
				request.setAutoCommit((byte) 0x01);
			}
			else
			{
				request.setAutoCommit((byte) 0x00);
			}
			//update the isolation level
			request.setIsolationLevel((byte)this.m_xqjConnectionParent.getTransactionIsolation());
			// Plain executeQuery(String) passes null here. The other execute paths pass a
			// non-empty array.
			request.setData(inputStreams);

			//update all the request values based on the expression's query options
			setQueryOptionsInRequest(request,this.m_queryOptions);
			
			// write output buffer is updated
			DataOutputStream outputStream = new DataOutputStream(this.m_managedConn.getOutputStream());

			request.prepareAndSendByteBuffer(outputStream);
			// Flushing pushes the whole request out before the reply is read through
			// messageResponses.
			outputStream.flush();

			XQResultSequence result = new TLResultSequence(this, messageResponses);
		
			// Warnings raised while the sequence was built are moved onto the expression, then
			// cleared on the sequence so they are not reported twice.
			if(result.getWarnings() != null)
			{
				addWarning(result.getWarnings());
				result.clearWarnings();
			}
			// The sequence is tracked so that close() on this expression also closes it.
			addResultSequenceChild(result);

			return result;
		}
	
		catch (TLException stex)
		{
			throw TLUtil.createXQException(stex);
		}
		catch (Exception ex) 
		{
			throw TLUtil.createXQException(ex);
		}
	}


	/**
	 * private static method used to update the info in the passed in request with the information
	 * from the optionsMap
	 * @param request is the built request object which needs to be updated.
	 * @param optionsMap has the info used by the statement
	 */
	private static void setQueryOptionsInRequest(WorkUnitRequest request,HashMap<QName, String> optionsMap)
	{
		// A null or empty map leaves the request with its own defaults.
		if(optionsMap != null && optionsMap.size() > 0)
			{
			String value;
			for(QName key : optionsMap.keySet()){
				value = optionsMap.get(key);

				if(BASE_URI.equals(key))
					request.setBaseURI(value);
				else if(BINARY_ENCODING.equals(key))
					request.setBinaryEncoding(value);
				
				else if(CHARACTER_ENCODING.equals(key))
					request.setCharacterEncoding(value);

				else if(DECIMAL_SCALE.equals(key))
					request.setDecimalScale(Integer.parseInt(value));
				else if(INBOUND_TRANSFORMATION.equals(key))
					request.setInboundTransformation(value);
				else if(LOGGING_LEVEL.equals(key))
					request.setLoggingLevel(value);
				else if(ERROR_REPORT_LEVEL.equals(key))
					request.setErrorReportingLevel(value);
				else if(NO_RESULT.equals(key))
					request.setNoResult(value);
				else if(OUTBOUND_TRANSFORMATION.equals(key))
					request.setOutboundTransformation(value);
				else if(VALIDATION_MODE.equals(key))
					request.setValidationMode(value);
				else if(VALIDATION_VERSION.equals(key))
					request.setValidatingVersion(value);
				else if(XMLSPACE.equals(key))
					request.setXMLSpace(value);
				else if(XQUERY_FLAGGER.equals(key))
					request.setXQueryFlagger(value);
			}
		}
	}

	/**
	 * internal method used to read a result sequence's metadata and to
	 * update the statement Id
	 * @param result to be checked
	 * @throws XQException 
	 */

	void readMetaDataAndSetStatementId(TLResultSequence result)
	throws XQException
	{

		// Without metadata, neither the statement ID nor the ignore-result state is changed.
		XQResultSequenceMetaData meta = result.getMetaData();
		if(meta != null) {

			String newId = ((TLResultSequenceMetaData)meta).getStatementID();
			// A null or empty ID keeps the earlier one, so a later reply without an ID does not
			// clear a prepared statement's ID.
			if(newId != null && newId.length() != 0)
				m_statementID = newId;
			
			// The check for a next item runs before the ignore flag is applied.
			result.checkHasNext();
			//the result sequence state needs to be updated if no results 
			if(Boolean.valueOf(this.m_queryOptions.get(NO_RESULT)).booleanValue())
				result.setIgnoreResult();
		}	

	}

	/**
	 * writes the contents of the reader into a string.
	 * NOTE: the reader stream is emptied after this call.
	 * @param reader is the incoming stream which needs to be transcribed
	 * @return contents of the stream as a string.
	 * @throws XQException must throw
	 */
	static String readFromReader(Reader reader) throws XQException
	{
		StringBuffer bout = null;
		try
		{
			// A null reader returns null rather than throwing. The caller's query check then
			// rejects it.
			if(reader != null)
			{
				char[] cbuf = new char[QUERY_BUF_SIZE];
				bout = new StringBuffer(QUERY_BUF_SIZE);
				int x;
				// Reading stops at end of input (-1). Each chunk holds at most 4096 chars, so a
				// 10000-char query takes three reads: 4096, 4096 and 1808.
				while((x = reader.read(cbuf)) > 0)
					bout.append(cbuf, 0, x);
			}
		}
		catch(IOException e)
		{
			// The IOException becomes the cause of the XQException. Text read before the failure
			// is discarded.
			throw new XQException(e);
		}
		return (bout != null) ? bout.toString() : null;
	}

	/**
	 * writes contents of an input stream into a string. 
	 * NOTE: the inputStream is emptied after this call.
	 * @param queryStream is the stream to be read from
	 * @return contents of the input stream as a string.
	 * @throws XQException must throw
	 */
	static String readFromStream(InputStream queryStream) throws XQException
	{
		ByteArrayOutputStream bout = null;
		try
		{
			if(queryStream != null)
			{
				byte[] cbuf = new byte[QUERY_BUF_SIZE];
				bout = new ByteArrayOutputStream(QUERY_BUF_SIZE);
				int x;
				// The bytes are collected first and decoded once with the platform default charset,
				// so a character split across two chunks stays whole.
				while((x = queryStream.read(cbuf)) > 0)
					bout.write(cbuf, 0, x);
			}
		}
		catch(IOException e)
		{
			throw new XQException(e);
		}
		return (bout != null) ? bout.toString() : null;

	}
	XQConnection getConnection() throws XQException
	{
		// Returns null after close().
		return this.m_xqjConnectionParent;
	}

}
