/*
 * Exercises this driver's XQJ statement objects on connections from StandIn.connect: binding every
 * kind of external variable, running updates through each executeUpdate overload, re-running a
 * prepared expression under one server statement id, and calling stored procedures by name. Each
 * test opens and closes its own connection under a name of its own, and results are compared as
 * strings through QueryTest.strings.
 */
package com.drabenix.tlapi.xqj;

import static com.drabenix.tlapi.xqj.QueryTest.stream;
import static com.drabenix.tlapi.xqj.QueryTest.strings;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xquery.XQCallableExpression;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class StatementTest
{
	private static final QName N = new QName("n");

	@Test
	void externalVariablesOfEveryKindReachTheQuery() throws Exception
	{
		XQConnection connection = StandIn.connect("bindings");
		XQExpression expression = connection.createExpression();
		// Item type handed to most of the typed binds below, including the decimal, URI and binary
		// values.
		XQItemType string = connection.createAtomicItemType(48);
		expression.bindInt(new QName("i"), 2);
		expression.bindLong(new QName("l"), 3L, connection.createAtomicItemType(35));
		expression.bindShort(new QName("s"), (short) 4);
		expression.bindByte(new QName("y"), (byte) 5);
		expression.bindBoolean(new QName("o"), true);
		expression.bindDouble(new QName("d"), 1.5);
		expression.bindFloat(new QName("f"), 2.5f);
		expression.bindString(new QName("t"), "text");
		expression.bindDecimal(new QName("m"), new BigDecimal("1.25"), string);
		expression.bindURI(new QName("u"), URI.create("http://example.com/"), string);
		expression.bindObject(new QName("j"), Integer.valueOf(9), connection.createAtomicItemType(32));
		expression.bindAtomicValue(new QName("a"), "atomic", string);
		expression.bindLexicalValue(new QName("x"), "7", connection.createAtomicItemType(33));
		expression.bindBase64Binary(new QName("b"), new byte[] { 1, 2 }, string);
		expression.bindHexBinary(new QName("h"), new byte[] { 3, 4 }, string);
		expression.bindItem(new QName("r"), connection.createItemFromString("item", string));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("e")).setTextContent("node");
		expression.bindNode(new QName("e"), document.getDocumentElement(), connection.createItemType(1, 0));
		// The bound document has two c elements, so count($doc//c) gives 2.
		expression.bindDocument(new QName("doc"), new InputSource(new StringReader("<r><c/><c/></r>")));
		// q is bound twice, and the test expects sum($q) = 6 = 1 + 2 + 3, so the second sequence
		// adds to the first instead of replacing it.
		expression.bindSequence(new QName("q"), connection.createSequenceFromInts(new int[] { 1, 2 }));
		expression.bindSequence(new QName("q"), connection.createSequenceFromInts(new int[] { 3 }));

		StringBuilder query = new StringBuilder();
		for (String name : List.of("i", "l", "s", "y", "o", "d", "f", "t", "m", "u", "j", "a", "x", "b", "h", "r", "e", "doc", "q"))
		{
			query.append("declare variable $").append(name).append(" external; ");
		}
		// Worked results: $i+$l+$s+$y = 2+3+4+5 = 14; $d+$f = 1.5+2.5 = 4; $x came from the
		// lexical '7', so $x+1 = 8; bytes {1,2} read as hex give 0102, and bytes {3,4} as base64
		// give AwQ=.
		query.append("$i + $l + $s + $y, $o, $d + $f, $t, $m, $u, $j, $a, $x + 1, "
			+ "string(xs:hexBinary(xs:base64Binary($b))), string(xs:base64Binary(xs:hexBinary($h))), $r, "
			+ "string($e), count($doc//c), sum($q)");
		assertEquals(List.of("14", "true", "4", "text", "1.25", "http://example.com/", "9", "atomic", "8", 
			"0102", "AwQ=", "item", "node", "2", "6"), strings(expression.executeQuery(query.toString())));
		connection.close();
	}

	@Test
	void updatesInEveryFormReturnNothingAndLaterQueriesSeeThem() throws Exception
	{
		XQConnection connection = StandIn.connect("updates");
		XQExpression expression = connection.createExpression();
		// Creates root.xml in the 'updates' database; each of the nine insert calls below adds one
		// item under its root.
		expression.executeUpdate("db:add('updates', <root/>, 'root.xml')");
		String insert = "insert node <item/> into db:get('updates', 'root.xml')/root";
		expression.executeUpdate(insert);
		expression.executeUpdate(new StringReader(insert));
		expression.executeUpdate(stream(insert));
		// The <data/> stream is passed as input, but the insert still targets db:get, so it adds
		// one item like the others.
		expression.executeUpdate(insert, stream("<data/>"));
		expression.executeUpdate(insert, new InputStream[] { stream("<data/>") });
		expression.executeUpdate(stream(insert), stream("<data/>"));
		expression.executeUpdate(stream(insert), new InputStream[] { stream("<data/>") });
		expression.executeUpdate(new StringReader(insert), stream("<data/>"));
		expression.executeUpdate(new StringReader(insert), new InputStream[] { stream("<data/>") });
		// Running updates leaves the no-result option off for this expression.
		assertEquals("false", expression.getQueryOption(XQExpression.NO_RESULT));
		// A fresh connection to the same name sees all nine inserted items.
		XQConnection later = StandIn.connect("updates");
		assertEquals(List.of("9"), strings(later.createExpression().executeQuery("count(/root/item)")));
		later.close();
		connection.close();
	}

	@Test
	void preparedExpressionsRunAgainWithNewBindingsOnOneStatement() throws Exception
	{
		XQConnection connection = StandIn.connect("prepared");
		// Cast to the driver class to read m_statementID, the id the statement holds after its
		// first run.
		TLPreparedExpression prepared = (TLPreparedExpression) connection.prepareExpression(
			"declare variable $n external; $n * 10");
		prepared.bindInt(N, 1);
		assertEquals(List.of("10"), strings(prepared.executeQuery()));
		String statementId = prepared.m_statementID;
		assertFalse(statementId.isEmpty());
		prepared.bindInt(N, 2);
		assertEquals(List.of("20"), strings(prepared.executeQuery()));
		// Rebinding and running again keeps the same non-empty id, so one server statement serves
		// both runs.
		assertEquals(statementId, prepared.m_statementID);
		prepared.executeUpdate();

		XQPreparedExpression fromReader = connection.prepareExpression(new StringReader("'r'"));
		assertEquals(List.of("r"), strings(fromReader.executeQuery()));
		XQPreparedExpression fromStream = connection.prepareExpression(stream("'s'"), null);
		assertEquals(List.of("s"), strings(fromStream.executeQuery()));
		// prepareQuery on a plain expression is only expected not to throw.
		connection.createExpression().prepareQuery("1");
		connection.close();
		// Preparing on a closed connection throws XQException.
		assertThrows(XQException.class, () -> connection.prepareExpression("1"));
	}

	@Test
	void storedProceduresRunByNameAndRefuseNewQueryText() throws Exception
	{
		XQConnection connection = StandIn.connect("procedures");
		// The results show that procedure 'twice' returns $n doubled: 21 gives 42, and 5 gives 10.
		XQCallableExpression twice = connection.callableExpression("twice");
		twice.bindInt(N, 21);
		XQResultSequence result = twice.executeQuery();
		assertTrue(result.next());
		assertEquals(42, result.getInt());
		twice.bindInt(N, 5);
		assertEquals(List.of("10"), strings(twice.executeQuery()));
		// An unknown procedure fails only on execution, not when its callable expression is
		// created.
		assertThrows(XQException.class, () -> connection.callableExpression("missing").executeQuery());

		// A callable expression runs only its stored text, so each overload that takes new query
		// text, with or without data streams, throws UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> twice.executeQuery("1"));
		assertThrows(UnsupportedOperationException.class, () -> twice.executeQuery("1", stream("<a/>")));
		assertThrows(UnsupportedOperationException.class, () -> twice.executeQuery("1", new InputStream[0]));
		assertThrows(UnsupportedOperationException.class, () -> twice.executeUpdate("1"));
		assertThrows(UnsupportedOperationException.class, () -> twice.executeUpdate("1", stream("<a/>")));
		assertThrows(UnsupportedOperationException.class, () -> twice.executeUpdate("1", new InputStream[0]));
		connection.close();
	}
}
