/*
 * Checks the trace output of TLDataSource at two levels: level 4 writes ENTRY and EXIT lines for
 * each call, while level 1 writes only EXCEPTION lines when a call fails.
 */
package com.drabenix.tlapi.xqj;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import javax.xml.xquery.XQException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TLLogTest {
    /**
     * Prefix of the method name in every log line: the fully qualified class name plus a dot.
     */
    static final String DS = "com.drabenix.tlapi.xqj.TLDataSource.";
    final StringWriter log = new StringWriter();
    TLDataSource ds;

    /**
     * Detaches the writer and sets level 1 after each test.
     */
    @AfterEach
    void reset() throws XQException {
        ds.setLogWriter(null, 1);
    }

    @Test
    void tracesAtLevel4() throws XQException {
        ds = new TLDataSource("xqj:TigerLogic://localhost:3408/db");
        ds.setLogLevel(4);
        ds.setLogWriter(new PrintWriter(log)); // keeps level 4
        assertEquals("localhost", ds.getProperty("remoteHost"));
        String s = log.toString();
        assertTrue(s.contains("ENTRY " + DS + "getProperty(name=remoteHost)"), s);
        assertTrue(s.contains("EXIT " + DS + "getProperty returns localhost"), s);
    }

    @Test
    void level1LogsOnlyExceptions() throws XQException {
        ds = new TLDataSource("xqj:TigerLogic://localhost:3408/db");
        ds.setLogWriter(new PrintWriter(log), 1);
        ds.getProperty("remoteHost");
        assertEquals("", log.toString());
        assertThrows(XQException.class, () -> ds.getProperty("nope"));
        assertTrue(log.toString().startsWith("EXCEPTION " + DS + "getProperty: "), log.toString());
        // Level 5 is rejected with IllegalArgumentException, the level stays at 1, and the
        // rejection itself is logged as an EXCEPTION line.
        assertThrows(IllegalArgumentException.class, () -> ds.setLogLevel(5));
        assertEquals(1, ds.getLogLevel());
        assertTrue(log.toString().contains("EXCEPTION " + DS + "setLogLevel: "));
        assertFalse(log.toString().contains("ENTRY"));
    }
}
