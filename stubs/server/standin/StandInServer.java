/*
 * Stand-in for the XML database server that this driver talks to. It speaks the wire format of
 * the README ("Wire format") over plain or SSL sockets and hands the XQuery to BaseX (test scope):
 * logons are checked against a user/password map, a logon's database ("tig:///name") is opened
 * (or created empty) as a BaseX database for the session, and queries, prepared statements and
 * stored procedures (NAME.xq files in a procedures folder) are evaluated by BaseX.
 *
 * What it does NOT do:
 * - no real transactions: BaseX applies each update at once, so rollback undoes nothing;
 *   commit, rollback, begin and transaction settings are only acknowledged (settings are kept);
 * - query options other than no-result and base-uri are not applied, only warned about;
 * - no access rights beyond the password check.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLServerSocketFactory;
import org.basex.core.*;
import org.basex.core.cmd.CreateDB;
import org.basex.core.cmd.Open;

/** The stand-in server: accept thread, one thread per connection, sessions and request decoding. */
public final class StandInServer implements AutoCloseable {
	/** Prefix of the database field of a logon. */
	private static final String DB_PREFIX = "tig:///";
	/** Serializes all BaseX work (evaluation, opening and closing databases). */
	static final Object LOCK = new Object();

	private final int port;
	private final Map<String, String> users;
	private final File proceduresDir, dataDir;
	private final boolean ssl;

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger sessionIds = new AtomicInteger(), statementIds = new AtomicInteger(),
			requestIds = new AtomicInteger(), connectionIds = new AtomicInteger();
	private volatile ServerSocket serverSocket;
	private volatile boolean closed;
	/** BaseX main context on the data folder. */
	private Context context;

	/** A logged-on session: its BaseX context (with the session's database opened) and settings. */
	static final class Session {
		final String id;
		final String user;
		final Context context;
		final Map<String, String> statements = new ConcurrentHashMap<>();
		volatile byte autoCommit, isolation, autoRollback;

		Session(String id, String user, Context context) {
			this.id = id; this.user = user; this.context = context;
		}

		void settings(byte commit, byte iso, byte rollback) {
			autoCommit = commit; isolation = iso; autoRollback = rollback;
		}
	}

	/**
	 * Creates a server ({@link #start()} binds it) on a port (0: a free one), with user names and
	 * their passwords, the folder of the stored procedures NAME.xq (null: ./procedures), the BaseX
	 * database folder (null: ./target/standin-data) and whether to use SSLServerSocketFactory.
	 */
	public StandInServer(int port, Map<String, String> users, File proceduresDir, File dataDir,
			boolean ssl) {
		this.port = port; this.users = users == null ? Map.of() : new HashMap<>(users);
		this.proceduresDir = proceduresDir != null ? proceduresDir : new File("procedures");
		this.dataDir = dataDir != null ? dataDir : new File("target/standin-data");
		this.ssl = ssl;
	}

	/** Binds the server socket on the loopback address and starts the (daemon) accept thread. */
	public void start() throws IOException {
		if (serverSocket != null) throw new IllegalStateException("already started");
		InetAddress loopback = InetAddress.getLoopbackAddress();
		serverSocket = ssl
				? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		dataDir.mkdirs();
		StaticOptions options = new StaticOptions(false);
		options.set(StaticOptions.DBPATH, dataDir.getAbsolutePath());
		context = new Context(options);
		Thread accept = new Thread(this::acceptLoop, "standin-accept-" + getPort());
		accept.setDaemon(true);
		accept.start();
	}

	/** @return the bound port (-1 before start) */
	public int getPort() {
		ServerSocket ss = serverSocket;
		return ss == null ? -1 : ss.getLocalPort();
	}

	/** Stops accepting, closes all connections and the sessions' databases. */
	@Override
	public void close() {
		if (closed) return;
		closed = true;
		closeQuietly(serverSocket);
		for (Socket s : sockets) closeQuietly(s);
		synchronized (LOCK) {
			for (Session s : sessions.values()) s.context.closeDB();
			sessions.clear();
			if (context != null) context.close();
		}
	}

	/**
	 * Command line: --port N (3408), --user name=password (repeatable), --procedures DIR
	 * (./procedures), --data DIR (./target/standin-data); SSL if javax.net.ssl.keyStore is set.
	 */
	public static void main(String[] args) throws Exception {
		int port = 3408;
		Map<String, String> users = new LinkedHashMap<>();
		File procedures = null, data = null;
		for (int i = 0; i < args.length; i += 2) {
			String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
			if (v == null) throw new IllegalArgumentException("Missing value for " + a);
			switch (a) {
				case "--port": port = Integer.parseInt(v); break;
				case "--procedures": procedures = new File(v); break;
				case "--data": data = new File(v); break;
				case "--user":
					int eq = v.indexOf('=');
					if (eq < 0) throw new IllegalArgumentException("--user expects name=password");
					users.put(v.substring(0, eq), v.substring(eq + 1));
					break;
				default: throw new IllegalArgumentException("Unknown option " + a);
			}
		}
		boolean ssl = System.getProperty("javax.net.ssl.keyStore") != null;
		StandInServer server = new StandInServer(port, users, procedures, data, ssl);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("stand-in server listening on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
		new CountDownLatch(1).await();
	}

	// CONNECTIONS ==================================================================================

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket s = serverSocket.accept();
				sockets.add(s);
				Thread t = new Thread(() -> serve(s), "standin-conn-" + connectionIds.incrementAndGet());
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (closed || serverSocket.isClosed()) break;
				System.err.println("stand-in server: accept failed: " + ex);
			}
		}
	}

	/** Serves one connection until EOF or close. */
	private void serve(Socket socket) {
		Map<String, String> anonymousStatements = new HashMap<>();
		try {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out =
					new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (!closed) {
				int kind = in.read();
				if (kind < 0) break;
				switch (kind) {
					case 1: session(in, out); break;
					case 2: break;
					case 3: case 4: case 5:
						byte[] reply = workUnit(kind, in, anonymousStatements);
						out.writeInt(reply.length);
						out.write(reply);
						break;
					default:
						throw new IOException("Unknown request kind " + kind);
				}
				out.flush();
			}
		} catch (IOException ex) {
			// EOF, closed socket or broken request: end the connection quietly
		} catch (RuntimeException ex) {
			if (!closed) ex.printStackTrace();
		} finally {
			sockets.remove(socket);
			closeQuietly(socket);
		}
	}

	// SESSION REQUESTS =============================================================================

	private void session(DataInputStream in, DataOutputStream out) throws IOException {
		int op = in.readByte();
		in.readInt(); // client port id
		String user = Wire.readStr(in), password = Wire.readStr(in);
		String database = Wire.readStr(in), token = Wire.readStr(in);
		byte autoCommit = in.readByte(), isolation = in.readByte(), autoRollback = in.readByte();

		if (op == 0) {
			String pw = user == null ? null : users.get(user);
			if (pw == null || !pw.equals(password)) {
				sessionError(out, "TLAUTH", "Logon refused for user '" + user + "'");
				return;
			}
			String db = database == null ? "" : database.startsWith(DB_PREFIX)
					? database.substring(DB_PREFIX.length()) : database;
			while (db.endsWith("/")) db = db.substring(0, db.length() - 1);
			Session s;
			try {
				s = new Session("session-" + sessionIds.incrementAndGet(), user, openSession(db));
			} catch (BaseXException ex) {
				sessionError(out, "TLDB", "Cannot open database '" + db + "': " + ex.getMessage());
				return;
			}
			s.settings(autoCommit, isolation, autoRollback);
			sessions.put(s.id, s);
			sessionOk(out, s.id);
			return;
		}
		if (op != 1 && op != 2 && op != 3 && op != 5 && op != 6) {
			sessionError(out, "TLREQUEST", "Unknown session operation " + op);
			return;
		}
		Session s = token == null ? null : sessions.get(token);
		if (token != null && s == null) {
			sessionError(out, "TLSESSION", "Unknown session '" + token + "'");
			return;
		}
		if (s != null && op == 1) {
			sessions.remove(token);
			synchronized (LOCK) {
				s.context.closeDB();
			}
		} else if (s != null && op == 5) {
			s.settings(autoCommit, isolation, autoRollback);
		}
		sessionOk(out, token);
	}

	/** Creates the BaseX context of a session, with its database opened (created if missing). */
	private Context openSession(String db) throws BaseXException {
		synchronized (LOCK) {
			Context ctx = new Context(context);
			if (!db.isEmpty()) {
				if (ctx.soptions.dbExists(db)) new Open(db).execute(ctx);
				else new CreateDB(db).execute(ctx);
			}
			return ctx;
		}
	}

	private static void sessionOk(DataOutputStream out, String id) throws IOException {
		Wire.record(out, '\0', id);
	}

	private static void sessionError(DataOutputStream out, String code, String message)
			throws IOException {
		Wire.record(out, '\1', code, message);
	}

	// WORK UNITS ===================================================================================

	/** Reads a query / prepared statement / stored procedure request and builds the reply. */
	private byte[] workUnit(int kind, DataInputStream in, Map<String, String> anonymousStatements)
			throws IOException {
		in.readInt(); // client port id
		Wire.readStr(in); // function
		String token = Wire.readStr(in), statementId = Wire.readStr(in), query = Wire.readStr(in);
		List<String[]> vars = new ArrayList<>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			vars.add(new String[] { Wire.readStr(in), Wire.readStr(in), Wire.readStr(in) });
		}
		in.readShort(); // autoCommit, isolation
		Map<String, String> options = new LinkedHashMap<>();
		for (int i = 0, n = in.readInt(); i < n; i++) options.put(Wire.readStr(in), Wire.readStr(in));
		List<byte[]> streams = new ArrayList<>();
		for (int i = 0, n = in.readInt(); i < n; i++) {
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			streams.add(b);
		}

		Evaluator.Request req = new Evaluator.Request();
		req.requestId = Integer.toString(requestIds.incrementAndGet());
		req.vars = vars; req.options = options; req.streams = streams; req.query = query;

		Session session = token == null ? null : sessions.get(token);
		if (token != null && session == null) {
			return Evaluator.errorReply(req, "TLSESSION", "Unknown session '" + token + "'");
		}
		Map<String, String> statements = session != null ? session.statements : anonymousStatements;
		String newStatement = null;
		if (kind == 4) {
			if (statementId == null || statementId.isEmpty()) {
				newStatement = "stmt-" + statementIds.incrementAndGet();
			} else {
				req.query = statements.get(statementId);
				if (req.query == null) {
					return Evaluator.errorReply(req, "TLSTATEMENT", "Unknown statement '" + statementId
							+ "'");
				}
				req.statementId = statementId;
			}
		} else if (kind == 5) {
			String name = query == null ? "" : query.endsWith(".xq") ? query : query + ".xq";
			File file = new File(proceduresDir, name);
			if (name.contains("/") || name.contains("\\") || !file.isFile()) {
				return Evaluator.errorReply(req, "TLPROCEDURE", "Unknown stored procedure '" + query + "'");
			}
			req.query = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			req.defaultBaseUri = file.getAbsoluteFile().toURI().toString();
		}
		if (req.query == null) req.query = "";
		final String id = newStatement, text = req.query;
		if (id != null) req.onParsed = () -> { statements.put(id, text); req.statementId = id; };
		synchronized (LOCK) {
			if (closed) return Evaluator.errorReply(req, "TLCLOSED", "Server is closing");
			Context ctx = session != null ? session.context : context;
			return Evaluator.evaluate(ctx, req);
		}
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException ex) {
			// ignore
		}
	}
}
