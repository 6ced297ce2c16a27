/*
 * Tests TLDataFactory on its own, with no server, building items, item types and sequences from
 * Java values, DOM nodes, markup and iterators. Items keep a string form, and the typed getters
 * parse that string, refusing values that do not fit. Sequences are forward-only and are consumed
 * when copied or when a sequence is built from them.
 */
package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQItemType;
import javax.xml.xquery.XQSequence;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class DataFactoryTest
{
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own factory.
	 */
	private final TLDataFactory factory = new TLDataFactory();

	@Test
	void itemsFromValuesKeepStringAndTypeAndCloseOnce() throws Exception
	{
		// createAtomicItemType(32) yields kind 16, base type 32 and occurrence -4; the item holds
		// "42" and getInt parses it back to 42.
		XQItem item = factory.createItemFromInt(42, factory.createAtomicItemType(32));
		assertEquals("42", item.getString());
		assertEquals(42, item.getInt());
		assertEquals(16, item.getItemType().getItemKind());
		assertEquals(32, item.getItemType().getBaseType());
		assertEquals(-4, item.getItemType().getItemOccurence());

		// The copy shares the very same item type object, and the following steps show it still
		// reads 42L after the original is closed.
		XQItem copy = factory.createItem(item);
		assertEquals("42", copy.getString());
		assertSame(item.getItemType(), copy.getItemType());

		item.close();
		// A second close is allowed and does nothing; only reads after close throw.
		item.close();
		assertTrue(item.isClosed());
		assertThrows(XQException.class, item::getString);
		assertThrows(XQException.class, item::getInt);
		assertEquals(42L, copy.getLong());
	}

	@Test
	void typedGettersParseTheStringAndRefuseWhatDoesNotParse() throws Exception
	{
		// One string "12" under base type 48 feeds every numeric getter: 12.0 as double and float,
		// and 12 as byte and short.
		XQItem item = factory.createItemFromString("12", factory.createAtomicItemType(48));
		assertEquals(12.0, item.getDouble());
		assertEquals(12.0f, item.getFloat());
		assertEquals((byte) 12, item.getByte());
		assertEquals((short) 12, item.getShort());
		assertTrue(factory.createItemFromBoolean(true, null).getBoolean());
		// "0" reads as false and "INF" as positive infinity, but "yes" is no boolean and "1000" is
		// too large for a byte, so both throw.
		assertFalse(factory.createItemFromString("0", null).getBoolean());
		assertEquals(Double.POSITIVE_INFINITY, factory.createItemFromString("INF", null).getDouble());
		assertThrows(XQException.class, factory.createItemFromString("yes", null)::getBoolean);
		assertThrows(XQException.class, factory.createItemFromString("1000", null)::getByte);
		// An item made from null has a null string, yet getInt on it throws instead of returning
		// zero.
		assertThrows(XQException.class, factory.createItemFromObject(null, null)::getInt);
		assertNull(factory.createItemFromObject(null, null).getString());
	}

	@Test
	void documentsAndNodesBecomeTheirMarkup() throws Exception
	{
		// endsWith rather than equals lets the serializer put text before the root element; the
		// document item has kind 9.
		XQItem document = factory.createItemFromDocument(new InputSource(new StringReader("<a><b>x</b></a>")));
		assertTrue(document.getString().endsWith("<a><b>x</b></a>"));
		assertEquals(9, document.getItemType().getItemKind());

		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		dom.appendChild(dom.createElement("c"));
		XQItem node = factory.createItemFromNode(dom.getDocumentElement(), factory.createItemType(1, 0));
		assertTrue(node.getString().endsWith("<c/>"));
		// A null node gives an item whose string is null, not an exception.
		assertNull(factory.createItemFromNode(null, null).getString());
	}

	@Test
	void itemAndSequenceTypesKeepKindBaseTypeNameAndOccurence() throws Exception
	{
		QName name = new QName("n");
		// The asserts show the argument order: base type 48 first, then kind 1, then the node
		// name; the six-argument form keeps the same order.
		XQItemType byBaseTypeFirst = factory.createItemType(48, 1, name);
		assertEquals(1, byBaseTypeFirst.getItemKind());
		assertEquals(48, byBaseTypeFirst.getBaseType());
		assertEquals(name, byBaseTypeFirst.getNodeName());
		XQItemType full = factory.createItemType(48, 2, name, null, null, false);
		assertEquals(2, full.getItemKind());
		assertEquals(48, full.getBaseType());
		// Occurrences -1 and -2 pass through unchanged, and a sequence type keeps the same item
		// type object it was given.
		assertEquals(-1, factory.createAtomicItemType(32, -1).getItemOccurence());
		assertEquals(-2, factory.createItemType(1, 0, -2).getItemOccurence());
		assertEquals(-1, factory.createSequenceType(full, -1).getItemOccurence());
		assertSame(full, factory.createSequenceType(full, -1).getItemType());
	}

	@Test
	void sequencesIterateForwardAndCopy() throws Exception
	{
		// An int array gives a sequence with base type 32 and occurrence -1.
		XQSequence ints = factory.createSequenceFromInts(new int[] { 1, 2, 3 });
		assertTrue(ints.next());
		assertEquals(1, ints.getInt());
		assertEquals(-1, ints.getItemType().getItemOccurence());
		assertEquals(32, ints.getItemType().getBaseType());

		// Copying after one next() takes only the rest, 2 and 3, and drains the source, so
		// ints.next() is false and getItem throws.
		XQSequence rest = factory.createSequence(ints);
		assertFalse(ints.next());
		assertThrows(XQException.class, ints::getItem);
		assertTrue(rest.next());
		assertEquals("2", rest.getString());
		assertTrue(rest.next());
		assertEquals(3L, rest.getLong());
		assertFalse(rest.next());

		// An iterator of items works as a source too; after close, next() throws.
		XQSequence fromIterator = factory.createSequence(List.of(factory.createItemFromShort((short) 7, null)).iterator());
		assertTrue(fromIterator.next());
		assertEquals((short) 7, fromIterator.getShort());
		fromIterator.close();
		assertTrue(fromIterator.isClosed());
		assertThrows(XQException.class, fromIterator::next);

		// A null array and an empty array both give an empty sequence instead of an error.
		assertFalse(factory.createSequenceFromStrings(null).next());
		assertFalse(factory.createSequenceFromDoubles(new double[0]).next());
		XQSequence booleans = factory.createSequenceFromBooleans(new boolean[] { true });
		assertTrue(booleans.next() && booleans.getBoolean());
	}
}
