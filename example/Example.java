import com.drabenix.tlapi.xqj.TLDataSource;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQResultSequence;

/**
 * An example of the driver: connects through a TLDataSource made from the URL, runs the query and
 * prints each item's string.
 *
 * Usage: Example URL QUERY
 */
public class Example
{
	public static void main(String[] args) throws XQException
	{
		TLDataSource dataSource = new TLDataSource(args[0]);
		try
		{
			XQConnection connection = dataSource.getConnection();
			XQResultSequence result = connection.createExpression().executeQuery(args[1]);
			while (result.next())
			{
				System.out.println(result.getString());
			}
		}
		finally
		{
			// Closes the connection too, which logs off.
			dataSource.close();
		}
	}
}
