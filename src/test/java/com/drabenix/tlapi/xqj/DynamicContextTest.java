package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xquery.XQException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class DynamicContextTest
{
	private final TLDataFactory factory = new TLDataFactory();

	private final QName x = new QName("x");

	@Test
	void itemTypesMapToVariableTypesOrAreRefused() throws Exception
	{
		TLDynamicContext context = new TLDynamicContext();
		assertEquals("xs:string", context.mapItemTypeToString(new TLItemType(48)));
		assertEquals("xs:integer?", context.mapItemTypeToString(new TLItemType(16, 33, -3)));
		assertEquals("item()*", context.mapItemTypeToString(new TLItemType(15, 14, -1)));
		assertEquals("document-node()", context.mapItemTypeToString(new TLItemType(9, 0)));
		assertEquals("element()+", context.mapItemTypeToString(new TLItemType(1, 0, -2)));
		assertEquals("processing-instruction()", context.mapItemTypeToString(new TLItemType(7, 0)));
		assertEquals("node()", context.mapItemTypeToString(new TLItemType(17, 0)));
		assertThrows(XQException.class, () -> context.mapItemTypeToString(new TLItemType(14)));
		assertThrows(XQException.class, () -> context.mapItemTypeToString(new TLItemType(4, 0)));
		assertThrows(XQException.class, () -> context.mapItemTypeToString(new TLItemType(16, 48, 0)));
	}

	@Test
	void bindingsKeepTypeAndValueAndCanBeCleared() throws Exception
	{
		TLExpression expression = new TLExpression(null, TLExpression.QUERY);
		expression.bindInt(x, 5);
		assertEquals("xs:int", expression.getVariableType("x"));
		assertEquals("5", expression.getVariableValue("x"));
		expression.bindBase64Binary(new QName("b"), new byte[] { 1, 2 }, new TLItemType(48));
		assertEquals("AQI=", expression.getVariableValue("b"));
		expression.bindHexBinary(new QName("h"), new byte[] { 1, (byte) 0xAB }, new TLItemType(48));
		assertEquals("01AB", expression.getVariableValue("h"));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(document.createElement("e")).setTextContent("t");
		expression.bindNode(new QName("n"), document.getDocumentElement(), new TLItemType(1, 0));
		assertTrue(expression.getVariableValue("n").endsWith("<e>t</e>"));
		expression.bindNode(new QName("t"), document.getDocumentElement().getFirstChild(), new TLItemType(3, 0));
		assertEquals("t", expression.getVariableValue("t"));
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT+02:00"));
		calendar.clear();
		calendar.set(2026, Calendar.DECEMBER, 17, 10, 20, 30);
		expression.bindTime(new QName("tm"), calendar, new TLItemType(48));
		assertEquals("10:20:30+02:00", expression.getVariableValue("tm"));
		expression.bindCalendar(new QName("c"), calendar, new TLItemType(48));
		assertEquals("2026-12-17T10:20:30+02:00", expression.getVariableValue("c"));

		expression.clearBinding(x);
		assertNull(expression.getVariableValue("x"));
		assertEquals("AQI=", expression.getVariableValue("b"));
		expression.clearBindings();
		assertNull(expression.getVariableValue("b"));
		assertThrows(IllegalArgumentException.class, () -> expression.clearBinding(new QName("")));
		assertThrows(IllegalArgumentException.class, () -> expression.bindString(null, "v"));
		assertThrows(IllegalArgumentException.class, () -> expression.bindString(x, "v", null));
		assertThrows(IllegalArgumentException.class, () -> expression.bindItem(x, null));
	}

	@Test
	void sequencesAppendAndAreTypeChecked() throws Exception
	{
		TLDynamicContext context = new TLDynamicContext();
		context.bindSequence(x, factory.createSequenceFromInts(new int[] { 1, 2 }));
		context.bindSequence(x, factory.createSequenceFromInts(new int[] { 3 }));
		assertEquals("xs:int*", context.getVariableType("x"));
		assertEquals("1\u00002\u00003", context.getVariableValue("x"));
		assertThrows(XQException.class, 
			() -> context.bindSequence(x, factory.createSequenceFromStrings(new String[] { "a" })));

		context.bindString(new QName("s"), "a");
		context.bindSequence(new QName("s"), factory.createSequenceFromStrings(new String[] { "b" }));
		assertEquals("a\u0000b", context.getVariableValue("s"));

		List<Object> exactlyOne = List.of(factory.createItemFromInt(1, new TLItemType(32)));
		assertThrows(IllegalArgumentException.class, 
			() -> context.bindSequence(new QName("o"), new TLSequence(exactlyOne)));
		assertThrows(IllegalArgumentException.class, () -> context.bindSequence(new QName("o"), 
			factory.createSequenceFromStrings(new String[] { null })));
		assertThrows(IllegalArgumentException.class, () -> context.bindSequence(x, null));
	}
}
