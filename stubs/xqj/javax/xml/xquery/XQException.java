// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public class XQException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_errorCode;

	public XQException(String message)
	{
		this(message, null);
	}

	public XQException(String message, String errorCode)
	{
		super(message);
		m_errorCode = errorCode;
	}

	public XQException(Throwable cause)
	{
		super(cause);
		m_errorCode = null;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}
}
