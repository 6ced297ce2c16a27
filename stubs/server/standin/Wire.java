/*
 * Part of the stand-in server (see StandInServer): strs and records of the README's wire format,
 * and the encoding of result items ('I' records with their events).
 */
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.*;
import org.basex.io.serial.SerializerOptions;
import org.basex.query.value.item.*;
import org.basex.query.value.node.ANode;
import org.basex.query.value.type.*;
import org.basex.util.Token;
import org.basex.util.options.Options.YesNo;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/** Wire format helpers. */
final class Wire {
	private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";
	/** Largest 'b' chunk. */
	private static final int CHUNK = 4096;
	/** Base type codes by XML Schema type name ("-": unused code). */
	private static final Map<String, Integer> BASE_TYPES = new HashMap<>();
	private static final SAXParserFactory SAX = SAXParserFactory.newInstance();

	static {
		String[] names = ("- anyAtomicType anySimpleType anyType anyURI base64Binary - - - - - - "
				+ "boolean byte date dateTime dayTimeDuration decimal double duration ENTITIES ENTITY "
				+ "float gDay gMonth gMonthDay gYear gYearMonth hexBinary ID IDREF IDREFS int integer "
				+ "language long Name NCName negativeInteger NMTOKEN NMTOKENS nonNegativeInteger "
				+ "nonPositiveInteger normalizedString NOTATION positiveInteger QName short string time "
				+ "token unsignedByte unsignedInt unsignedLong unsignedShort untyped untypedAtomic "
				+ "yearMonthDuration").split(" ");
		for (int i = 0; i < names.length; i++) if (!names[i].equals("-")) BASE_TYPES.put(names[i], i);
		SAX.setNamespaceAware(true);
	}

	private Wire() { }

	/** Reads a str: int UTF-8 byte count (-1: null) and the bytes. */
	static String readStr(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Writes a str: int UTF-8 byte count (-1: null) and the bytes. */
	static void writeStr(DataOutputStream out, String s) throws IOException {
		byte[] b = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b == null ? -1 : b.length);
		if (b != null) out.write(b);
	}

	/** Writes a record: its tag byte and strs. */
	static void record(DataOutputStream out, char tag, String... strs) throws IOException {
		out.writeByte(tag);
		for (String s : strs) writeStr(out, s);
	}

	private static String str(byte[] token) { return Token.string(token); }

	/** Writes one result item: 'I', kind, base type, node name, its events, '.'. */
	static void writeItem(DataOutputStream out, Item item) throws Exception {
		if (item instanceof ANode) {
			ANode node = (ANode) item;
			NodeType type = (NodeType) node.type;
			switch (type) {
				case ELEMENT:
					header(out, 1, 0, str(node.name()));
					element(out, node);
					break;
				case DOCUMENT_NODE: case DOCUMENT_NODE_ELEMENT:
					header(out, 9, 0, null);
					out.writeByte('d');
					for (Item child : node.childIter()) child(out, (ANode) child);
					out.writeByte('D');
					break;
				case ATTRIBUTE:
					QNm name = node.qname();
					header(out, 2, 0, str(name.string()));
					record(out, 'A', str(name.uri()), str(name.prefix()), str(name.local()),
							str(node.string()));
					break;
				case TEXT: case COMMENT: case PROCESSING_INSTRUCTION:
					header(out, type == NodeType.TEXT ? 3 : type == NodeType.COMMENT ? 8 : 7, 0,
							type == NodeType.PROCESSING_INSTRUCTION ? str(node.name()) : null);
					child(out, node);
					break;
				default:
					throw new Evaluator.WireException("SENR0001", "A " + type + " cannot be sent");
			}
		} else if (item.type instanceof AtomType) {
			String typeName = item.type.toString();
			header(out, 16, baseType((AtomType) item.type), null);
			if (item instanceof Bin) {
				byte[] bytes = ((Bin) item).binary(null);
				int off = 0;
				do {
					int len = Math.min(CHUNK, bytes.length - off);
					record(out, 'b', typeName);
					out.writeInt(len);
					out.write(bytes, off, len);
					off += len;
					out.writeBoolean(off >= bytes.length);
				} while (off < bytes.length);
			} else {
				record(out, 'a', typeName, str(item.string(null)));
			}
		} else {
			throw new Evaluator.WireException("SENR0001", "A " + item.type + " item cannot be sent");
		}
		out.writeByte('.');
	}

	/** Base type code of an atomic type (1 if not in the table). */
	static int baseType(AtomType type) {
		QNm name = type.qname();
		Integer code = XS_NS.equals(str(name.uri())) ? BASE_TYPES.get(str(name.local())) : null;
		return code == null ? 1 : code;
	}

	private static void header(DataOutputStream out, int kind, int baseType, String nodeName)
			throws IOException {
		out.writeByte('I');
		out.writeByte(kind);
		out.writeInt(baseType);
		writeStr(out, nodeName);
	}

	/** Events of a child of a document (or of a text, comment or PI item). */
	private static void child(DataOutputStream out, ANode node) throws Exception {
		switch ((NodeType) node.type) {
			case ELEMENT: element(out, node); break;
			case TEXT: record(out, 't', str(node.string())); break;
			case COMMENT: record(out, 'c', str(node.string())); break;
			case PROCESSING_INSTRUCTION: record(out, 'i', str(node.name()), str(node.string())); break;
			default: break;
		}
	}

	/** Events of an element: serialized by BaseX, then SAX-parsed. */
	private static void element(DataOutputStream out, ANode node) throws Exception {
		SerializerOptions so = new SerializerOptions();
		so.set(SerializerOptions.METHOD, "xml");
		so.set(SerializerOptions.INDENT, YesNo.NO);
		so.set(SerializerOptions.OMIT_XML_DECLARATION, YesNo.YES);
		byte[] xml = node.serialize(so).finish();
		SAXParser parser = SAX.newSAXParser();
		Events events = new Events(out);
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", events);
		try {
			parser.parse(new ByteArrayInputStream(xml), events);
		} catch (UncheckedIOException ex) {
			throw ex.getCause();
		}
	}

	/** SAX handler writing the item events; adjacent character events become one 't'. */
	private static final class Events extends DefaultHandler2 {
		private final DataOutputStream out;
		private final StringBuilder text = new StringBuilder();

		Events(DataOutputStream out) { this.out = out; }

		/** Writes pending text, then a record (SAX callbacks cannot throw IOException). */
		private void rec(char tag, String... strs) {
			try {
				if (text.length() > 0) record(out, 't', text.toString());
				text.setLength(0);
				record(out, tag, strs);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}

		@Override public void startPrefixMapping(String prefix, String uri) { rec('p', prefix, uri); }
		@Override public void endPrefixMapping(String prefix) { rec('P', prefix); }
		@Override public void endElement(String uri, String local, String qName) {
			rec('E', uri, local, qName);
		}
		@Override public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
		@Override public void ignorableWhitespace(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}
		@Override public void processingInstruction(String target, String data) {
			rec('i', target, data);
		}
		@Override public void comment(char[] ch, int start, int length) {
			rec('c', new String(ch, start, length));
		}

		@Override
		public void startElement(String uri, String local, String qName, Attributes atts) {
			rec('e', uri, local, qName);
			try {
				out.writeInt(atts.getLength());
				for (int i = 0; i < atts.getLength(); i++) {
					for (String s : new String[] { atts.getURI(i), atts.getLocalName(i), atts.getQName(i),
							atts.getValue(i) }) writeStr(out, s);
				}
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}
}
