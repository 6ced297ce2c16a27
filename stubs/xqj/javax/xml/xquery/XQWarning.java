// Stands in for the early draft of the XQuery API for Java (javax.xml.xquery), written from this driver's callers.
package javax.xml.xquery;

public class XQWarning extends XQException
{
	private static final long serialVersionUID = 1L;

	private XQWarning m_next;

	public XQWarning(String message, String errorCode)
	{
		super(message, errorCode);
	}

	// Joins next at the end of the chain, so the first warning stays the head.
	public void setNextWarning(XQWarning next)
	{
		XQWarning last = this;
		while (last.m_next != null)
		{
			last = last.m_next;
		}
		last.m_next = next;
	}

	public XQWarning getNextWarning()
	{
		return m_next;
	}
}
