/*
 * Part of the stand-in server (see StandInServer): evaluates a work unit with BaseX and builds
 * the whole reply in memory, so that any error becomes an 'X' record.
 */
package standin;

import java.io.*;
import java.util.*;
import org.basex.core.Context;
import org.basex.io.IOContent;
import org.basex.query.*;
import org.basex.query.util.list.ItemList;
import org.basex.query.value.Value;
import org.basex.query.value.item.*;
import org.basex.query.value.node.DBNode;
import org.basex.query.value.seq.Empty;
import org.basex.util.Token;

/** Evaluation of work units (query, prepared statement, stored procedure). */
final class Evaluator {
	/** Namespace of the standard error codes. */
	private static final String ERR_NS = "http://www.w3.org/2005/xqt-errors";

	/**
	 * A decoded work unit: statementId goes into the metadata (null: none), defaultBaseUri applies
	 * without a base-uri option, vars are (name, type, value), onParsed runs once the query parsed.
	 */
	static final class Request {
		String requestId, statementId, query, defaultBaseUri;
		List<String[]> vars = List.of();
		Map<String, String> options = Map.of();
		List<byte[]> streams = List.of();
		Runnable onParsed;
	}

	private Evaluator() { }

	/** Reply of an error found before evaluation: 'M', 'X'. */
	static byte[] errorReply(Request req, String code, String message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		metadata(out, req);
		Wire.record(out, 'X', code, message);
		return bytes.toByteArray();
	}

	/**
	 * Evaluates a work unit (the caller holds {@link StandInServer#LOCK}) and builds its reply:
	 * 'M', 'W'*, then 'I'* and 'Z', or 'X' on an error.
	 */
	static byte[] evaluate(Context ctx, Request req) throws IOException {
		List<String> warnings = new ArrayList<>();
		boolean noResult = false;
		String baseUri = req.defaultBaseUri;
		for (Map.Entry<String, String> o : req.options.entrySet()) {
			String name = o.getKey(), v = o.getValue() == null ? "" : o.getValue().trim();
			if ("no-result".equals(name)) noResult = "true".equalsIgnoreCase(v);
			else if ("base-uri".equals(name)) baseUri = v.isEmpty() ? baseUri : v;
			else warnings.add("Query option '" + name + "' is not applied");
		}

		ByteArrayOutputStream items = new ByteArrayOutputStream();
		String code = null, message = null;
		if (ctx.data() != null) ctx.invalidate(); // other sessions may have updated the database
		try (QueryProcessor qp = new QueryProcessor(req.query, baseUri, ctx, null)) {
			qp.parse();
			if (req.onParsed != null) req.onParsed.run();
			for (String[] v : req.vars) bind(qp, v[0], v[1], v[2]);
			if (!req.streams.isEmpty()) {
				ItemList docs = new ItemList();
				for (byte[] s : req.streams) {
					try {
						docs.add(new DBNode(new IOContent(s)));
					} catch (IOException ex) {
						throw new WireException("FODC0006", "Data stream is not well-formed XML: "
								+ ex.getMessage());
					}
				}
				qp.context(docs.value());
			}
			Value value = qp.value();
			if (!noResult) {
				DataOutputStream out = new DataOutputStream(items);
				for (Item item : value) Wire.writeItem(out, item);
			}
		} catch (QueryException ex) {
			QNm name = ex.qname();
			code = name == null ? "FOER0000"
					: ERR_NS.equals(Token.string(name.uri())) ? Token.string(name.local())
					: Token.string(name.string());
			message = ex.getLocalizedMessage();
		} catch (WireException ex) {
			code = ex.code;
			message = ex.getMessage();
		} catch (Exception | StackOverflowError ex) {
			code = "TLERROR";
			message = ex.toString();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		metadata(out, req);
		for (String w : warnings) Wire.record(out, 'W', w, "TLOPTION");
		if (code != null) {
			Wire.record(out, 'X', code, message);
		} else {
			items.writeTo(out);
			out.writeByte('Z');
		}
		return bytes.toByteArray();
	}

	/**
	 * Binds an external variable. Types are like xs:int, xs:string?, element()*, document-node();
	 * with '*' or '+' the value holds the items separated by U+0000; null is the empty sequence.
	 */
	private static void bind(QueryProcessor qp, String name, String type, String value)
			throws QueryException {
		String t = type == null ? "" : type.trim();
		char occ = t.isEmpty() ? ' ' : t.charAt(t.length() - 1);
		boolean many = occ == '*' || occ == '+';
		if (many || occ == '?') t = t.substring(0, t.length() - 1).trim();
		if (value == null || value.isEmpty() && (occ == '*' || type == null)) {
			qp.variable(name, Empty.VALUE);
			return;
		}
		switch (t) {
			case "node()": t = "element()"; break;
			case "": case "item()": t = "xs:untypedAtomic"; break;
			default: break;
		}
		qp.variable(name, many ? value.split("\u0000", -1) : new String[] { value }, t);
	}

	/** 'M': is-xml, content-type, request-id and statement-id (if any). */
	private static void metadata(DataOutputStream out, Request req) throws IOException {
		String[] kv = { "is-xml", "true", "content-type", "text/xml", "request-id", req.requestId,
				"statement-id", req.statementId };
		out.writeByte('M');
		out.writeInt(req.statementId != null ? 4 : 3);
		for (int i = 0; i < (req.statementId != null ? 8 : 6); i++) Wire.writeStr(out, kv[i]);
	}

	/** An error with a code of its own (not raised by BaseX). */
	static final class WireException extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		WireException(String code, String message) { super(message); this.code = code; }
	}
}
