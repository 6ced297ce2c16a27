/*
 * Runs queries over one connection to StandIn's "queries" database and reads the results in every
 * form XQJ offers: typed getters, strings, DOM nodes, SAX events, writers and byte streams. It
 * also checks the server's error codes, data streams sent with a query, query options, metadata
 * and warnings. The connection is opened once when the class loads and closed in @AfterAll, so
 * every test shares it; tests close their own expressions and results but never the connection.
 */
package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQWarning;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.drabenix.tlapi.xqj.dom.AtomicValue;
import com.drabenix.tlapi.xqj.dom.BinaryNode;

class QueryTest
{
	/**
	 * Opened during class loading; a failure there makes every test in the class fail.
	 */
	private static final XQConnection CONNECTION = connect();

	private static XQConnection connect()
	{
		try
		{
			return StandIn.connect("queries");
		}
		catch (XQException e)
		{
			// A static initializer cannot throw the checked XQException, so it is wrapped in an
			// unchecked one.
			throw new IllegalStateException(e);
		}
	}

	@AfterAll
	static void close() throws XQException
	{
		CONNECTION.close();
	}

	@Test
	void itemsReadAsTypedValuesStringsAndTypes() throws Exception
	{
		// Five items of different kinds come back in order, and each next() moves to the next one.
		XQResultSequence result = CONNECTION.createExpression()
			.executeQuery("(42, 'two', 3.5e0, true(), <n a='1'>x</n>)");
		assertTrue(result.next());
		// The integer 42 reads through every integer getter; its type is kind 16 with base type
		// 33.
		assertEquals(42, result.getInt());
		assertEquals(42L, result.getLong());
		assertEquals((short) 42, result.getShort());
		assertEquals((byte) 42, result.getByte());
		XQItemType type = result.getItemType();
		assertEquals(16, type.getItemKind());
		assertEquals(33, type.getBaseType());
		assertTrue(result.next());
		assertEquals("two", result.getString());
		assertEquals("two", result.getObject());
		assertEquals("two", result.getItem().getString());
		assertEquals(48, result.getItem().getItemType().getBaseType());
		// The string item refuses getInt rather than returning some number.
		assertThrows(XQException.class, result::getInt);
		assertTrue(result.next());
		assertEquals(3.5, result.getDouble());
		assertEquals(3.5f, result.getFloat());
		assertTrue(result.next());
		assertTrue(result.getBoolean());
		assertTrue(result.next());
		assertEquals(1, result.getItemType().getItemKind());
		assertEquals("n", result.getItemType().getNodeName().getLocalPart());
		// The element comes back serialized with double quotes around its attribute, although the
		// query used single quotes.
		assertEquals("<n a=\"1\">x</n>", result.getString());
		assertFalse(result.next());
		// Past the last item getString throws; after close even next() throws.
		assertThrows(XQException.class, result::getString);
		result.close();
		assertThrows(XQException.class, result::next);
	}

	@Test
	void queriesComeAsStringReaderOrStreamAndRejectedOnesCarryTheServersMessage() throws Exception
	{
		XQExpression expression = CONNECTION.createExpression();
		assertEquals(List.of("1", "2"), strings(expression.executeQuery(new StringReader("1 to 2"))));
		assertEquals(List.of("s"), strings(expression.executeQuery(stream("'s'"))));
		// With the opening quote at byte 0 and the a's at 1 to 4094, the two UTF-8 bytes of é land
		// at offsets 4095 and 4096, across the 4096 boundary; the result must still decode as one
		// whole character.
		String split = "a".repeat(4094) + "\u00e9";
		assertEquals(List.of(split), strings(expression.executeQuery(stream("'" + split + "'"))));
		// A syntax error fails executeQuery itself with the server's code XPST0003 and a message.
		XQException rejected = assertThrows(XQException.class, () -> expression.executeQuery("1 +"));
		assertEquals("XPST0003", rejected.getErrorCode());
		assertNotNull(rejected.getMessage());
		// A division by zero fails only while the results are read, which is why strings() sits
		// inside the lambda; the same expression still works afterwards.
		assertEquals("FOAR0001", assertThrows(XQException.class, 
			() -> strings(expression.executeQuery("1 idiv 0"))).getErrorCode());
		assertEquals(List.of("after"), strings(expression.executeQuery("'after'")));
		// An empty query is refused on the client with IllegalArgumentException; a closed
		// expression throws XQException.
		assertThrows(IllegalArgumentException.class, () -> expression.executeQuery(""));
		expression.close();
		assertThrows(XQException.class, () -> expression.executeQuery("1"));
	}

	@Test
	void twoOpenResultsOnOneConnectionReadTheirOwnItems() throws Exception
	{
		// The first result is already advanced when the second query starts, yet each result keeps
		// its own remaining items.
		XQResultSequence first = CONNECTION.createExpression().executeQuery("1 to 3");
		assertTrue(first.next());
		XQResultSequence second = CONNECTION.createExpression().executeQuery("'a', 'b'");
		assertEquals(List.of("2", "3"), strings(first));
		assertEquals(List.of("a", "b"), strings(second));
	}

	@Test
	void nodesAtomicAndBinaryItemsAsDom() throws Exception
	{
		XQResultSequence result = CONNECTION.createExpression().executeQuery(
			"<a><b c='1'>t</b><!--k--></a>, document { <d/> }, 7, xs:hexBinary('0A0B')");
		assertTrue(result.next());
		// An element comes back as a DOM Element with its attribute, text and comment children in
		// place.
		Element a = (Element) result.getNode();
		assertEquals("a", a.getNodeName());
		Element b = (Element) a.getFirstChild();
		assertEquals("1", b.getAttribute("c"));
		assertEquals("t", b.getTextContent());
		assertEquals(Node.COMMENT_NODE, a.getLastChild().getNodeType());
		assertEquals("<a><b c=\"1\">t</b><!--k--></a>", result.getString());
		assertTrue(result.next());
		assertEquals("d", ((Document) result.getNode()).getDocumentElement().getNodeName());
		assertTrue(result.next());
		// An atomic value becomes an AtomicValue named after its type, and hexBinary becomes a
		// BinaryNode holding the bytes 10 and 11, while its string stays hex.
		AtomicValue seven = (AtomicValue) result.getNode();
		assertEquals("xs:integer", seven.getNodeName());
		assertEquals("7", seven.getNodeValue());
		assertTrue(result.next());
		BinaryNode binary = (BinaryNode) result.getNode();
		assertArrayEquals(new byte[] { 10, 11 }, binary.getData().toByteArray());
		assertEquals("0A0B", result.getString());

		XQResultSequence attribute = CONNECTION.createExpression().executeQuery("attribute c { '2' }");
		assertTrue(attribute.next());
		DOMContentHandler handler = new DOMContentHandler();
		// The handler needs an open element before an attribute item can be written into it; the
		// attribute then lands on that element.
		handler.startElement("", "e", "e", null);
		attribute.writeItemToSAX(handler);
		assertEquals("2", ((Element) handler.getNode()).getAttribute("c"));
	}

	@Test
	void itemsAsSaxEventsStreamsAndWrittenOut() throws Exception
	{
		XQResultSequence result = CONNECTION.createExpression().executeQuery("<x><y/></x>, 5, <z/>");
		assertTrue(result.next());
		Recorder recorder = new Recorder();
		// The same element is written five ways below; each gives the same markup, so reading an
		// item does not use it up.
		result.writeItemToSAX(recorder);
		assertEquals(List.of("<x", "<y"), recorder.events);
		StringWriter writer = new StringWriter();
		result.writeItem(writer, null);
		assertEquals("<x><y/></x>", writer.toString());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		result.writeItem(bytes, null);
		assertEquals("<x><y/></x>", bytes.toString(StandardCharsets.UTF_8));
		assertEquals("<x><y/></x>", new String(result.getStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals("<x><y/></x>", new String(result.getStream("UTF-16").readAllBytes(), StandardCharsets.UTF_16));
		// An unknown charset name throws XQException rather than falling back to a default.
		assertThrows(XQException.class, () -> result.getStream("no-such-charset"));

		assertEquals("<x><y/></x>", result.getString());
		// processNode returns true and moves the cursor on, so getString then reads the next item,
		// "5".
		assertTrue(result.processNode(recorder, null));
		assertEquals("5", result.getString());
		recorder.events.clear();
		// writeSequenceToSAX writes only the items still ahead of the cursor, here just <z/>.
		result.writeSequenceToSAX(recorder);
		assertEquals(List.of("<z"), recorder.events);

		XQResultSequence streamed = CONNECTION.createExpression().executeQuery("<p/>, <q/>");
		assertTrue(streamed.next());
		// getBinaryStream streams every remaining item, both elements back to back, and uses up
		// the sequence, so getString afterwards throws.
		InputStream all = streamed.getBinaryStream("UTF-8");
		assertEquals("<p/><q/>", new String(all.readAllBytes(), StandardCharsets.UTF_8));
		assertThrows(XQException.class, streamed::getString);

		// 5000 hex pairs make 5000 bytes, whose base64 form is 1667 * 4 = 6668 characters; the
		// recorder must see them as exactly one characters event equal to getString.
		XQResultSequence binary = CONNECTION.createExpression().executeQuery(
			"xs:base64Binary(xs:hexBinary(string-join((1 to 5000) ! '41')))");
		assertTrue(binary.next());
		recorder.events.clear();
		binary.writeItemToSAX(recorder);
		assertEquals(List.of(binary.getString()), recorder.events);
	}

	@Test
	void metadataAndServerWarningsReachSequenceAndExpression() throws Exception
	{
		XQExpression expression = CONNECTION.createExpression();
		XQResultSequence result = expression.executeQuery("1");
		// Each execution gets its own request ID from the server; with no options set, no warnings
		// come back.
		assertEquals("text/xml", result.getMetaData().getContentType());
		String requestId = ((TLResultSequenceMetaData) result.getMetaData()).getRequestID();
		assertNotNull(requestId);
		assertNull(expression.getWarnings());

		// With these two options set, the server answers with exactly two chained warnings, which
		// land on the expression, not on the result; clearWarnings removes them.
		expression.setQueryOption(XQExpression.XMLSPACE, "preserve");
		expression.setQueryOption(XQExpression.LOGGING_LEVEL, "2");
		result = expression.executeQuery("2");
		assertNotEquals(requestId, ((TLResultSequenceMetaData) result.getMetaData()).getRequestID());
		XQWarning warning = expression.getWarnings();
		assertNotNull(warning);
		assertNotNull(warning.getNextWarning());
		assertNull(warning.getNextWarning().getNextWarning());
		assertNull(result.getWarnings());
		expression.clearWarnings();
		assertNull(expression.getWarnings());
	}

	@Test
	void queriesWithDataStreams() throws Exception
	{
		XQExpression expression = CONNECTION.createExpression();
		// A data stream passed with the query becomes its input document; two streams make
		// count(.) return 2, and the query itself may come as a stream or reader too.
		assertEquals(List.of("2"), strings(expression.executeQuery("count(/a/b)", stream("<a><b/><b/></a>"))));
		assertEquals(List.of("2"), strings(expression.executeQuery("count(.)", 
			new InputStream[] { stream("<a/>"), stream("<b/>") })));
		assertEquals(List.of("a"), strings(expression.executeQuery(stream("name(*)"), stream("<a/>"))));
		assertEquals(List.of("b"), strings(expression.executeQuery(new StringReader("name(*)"), 
			new InputStream[] { stream("<b/>") })));
		// A null stream and an empty stream array are both refused on the client.
		assertThrows(IllegalArgumentException.class, () -> expression.executeQuery("1", (InputStream) null));
		assertThrows(IllegalArgumentException.class, () -> expression.executeQuery("1", new InputStream[0]));
	}

	@Test
	void queryOptionsAreSentAndNoResultAndBaseUriTakeEffect() throws Exception
	{
		XQExpression expression = CONNECTION.createExpression();
		// The expression offers 13 query options; BASE_URI has no value and throws until set,
		// after which static-base-uri() returns it.
		assertEquals(13, expression.getQueryOptions().length);
		assertThrows(XQException.class, () -> expression.getQueryOption(XQExpression.BASE_URI));
		expression.setQueryOption(XQExpression.BASE_URI, "http://example.com/base/");
		assertEquals("http://example.com/base/", expression.getQueryOption(XQExpression.BASE_URI));
		assertEquals(List.of("http://example.com/base/"), strings(expression.executeQuery("static-base-uri()")));
		// With ignoreResult on, the query still runs but its result has no items.
		expression.setIgnoreResult(true);
		assertEquals(List.of(), strings(expression.executeQuery("1 to 3")));
		assertThrows(IllegalArgumentException.class, () -> expression.setQueryOption(null, "x"));
	}

	/**
	 * Drains the remaining items as strings in order and leaves the result open.
	 */
	static List<String> strings(XQResultSequence result) throws XQException
	{
		List<String> strings = new ArrayList<String>();
		while (result.next())
		{
			strings.add(result.getString());
		}
		return strings;
	}

	static InputStream stream(String text)
	{
		// Encodes the text as UTF-8, which multi-byte characters such as é depend on.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A plain SAX content handler that notes element starts and text.
	 */
	private static final class Recorder extends DefaultHandler
	{
		/**
		 * Shared by every callback and kept across uses, so tests clear it between recordings.
		 */
		final List<String> events = new ArrayList<String>();

		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			// Only the qualified name is kept; attributes are ignored.
			events.add("<" + qName);
		}

		public void characters(char[] ch, int start, int length)
		{
			// Each characters call becomes its own entry, so text split over several calls shows
			// as several entries.
			events.add(new String(ch, start, length));
		}
	}
}
