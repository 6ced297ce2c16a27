/*
 * Checks StreamHelper's copy overloads (streams, arrays, files, several outputs, monitored and
 * object streams) and its compare, drain and simpleDiff helpers. Each copy must return the number
 * of bytes moved and reproduce them exactly; small buffer sizes push the data through many chunks.
 */
package com.drabenix.util.io;

import static com.drabenix.util.io.StreamHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamHelperTest {
    /**
     * 5000 bytes, so every buffer size used below needs several passes; the byte cast wraps i,
     * cycling through all 256 byte values.
     */
    static final byte[] DATA = new byte[5000];
    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i; // includes 0xFF
    }

    static InputStream in() { return new ByteArrayInputStream(DATA); }

    static InputStream in(String s) { return new ByteArrayInputStream(s.getBytes()); }

    interface Copy { int to(OutputStream o) throws IOException; }

    static void check(Copy c) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        assertEquals(DATA.length, c.to(o));
        assertArrayEquals(DATA, o.toByteArray());
    }

    @Test
    void copiesEveryWay(@TempDir Path dir) throws IOException {
        check(o -> copy(in(), o));
        check(o -> copy(DATA, o));
        check(o -> copy(in(), o, 7));
        ByteArrayOutputStream o2 = new ByteArrayOutputStream();
        check(o -> copy(in(), new OutputStream[] {o, o2}, 300));
        assertArrayEquals(DATA, o2.toByteArray());
        assertArrayEquals(DATA, copy(in()));
        assertEquals("text", copyToString(in("text")));
        File f = dir.resolve("f").toFile();
        // Writes to a file through a 100-byte buffer; the file is then read back in 64-byte
        // chunks.
        assertEquals(DATA.length, copy(in(), f, 100));
        check(o -> copy(f, o, 64));
    }

    @Test
    void fillsArrayAcrossShortReads() throws IOException {
        // Serves the first 10 bytes of DATA, at most 3 per read call.
        InputStream slow = new ByteArrayInputStream(DATA, 0, 10) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        byte[] a = new byte[8];
        // copy(array, stream) keeps reading until the array is full: 3 + 3 + 2 = 8 bytes. The
        // second call then gets only the 2 bytes left.
        assertEquals(8, copy(a, slow));
        assertArrayEquals(java.util.Arrays.copyOf(DATA, 8), a);
        assertEquals(2, copy(new byte[8], slow));
    }

    @Test
    void monitorSeesEachChunk() throws IOException {
        ByteArrayOutputStream seen = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        List<Integer> lengths = new ArrayList<>();
        Monitor m = (buf, len) -> { lengths.add(len); seen.write(buf, 0, len); };
        // 10 bytes through a 4-byte buffer arrive in chunks of 4, 4 and 2, and the monitor sees
        // the same bytes that were written out.
        assertEquals(10, copy(new ByteArrayInputStream(DATA, 0, 10), out, 4, m));
        assertEquals(List.of(4, 4, 2), lengths);
        assertArrayEquals(out.toByteArray(), seen.toByteArray());
        assertEquals(10, seen.size());
    }

    @Test
    void copiesObjectStreamByFlags() throws Exception {
        ByteArrayOutputStream src = new ByteArrayOutputStream(), dst = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(src)) {
            o.writeObject("s");
            o.writeInt(7);
            o.writeUTF("hi");
            o.writeBoolean(true);
        }
        ObjectOutputStream oos = new ObjectOutputStream(dst);
        // One flag per value says how to read it. The expected total 1 + 4 + 2 + 1 covers the four
        // values written, so the READ_LONG beyond them adds nothing.
        int[] flags = {READ_OBJECT, READ_INT, READ_UTF, READ_BOOLEAN, READ_LONG};
        assertEquals(1 + 4 + 2 + 1, copy(new ObjectInputStream(new ByteArrayInputStream(src.toByteArray())), oos, flags, 16));
        ObjectInputStream r = new ObjectInputStream(new ByteArrayInputStream(dst.toByteArray()));
        assertEquals("s", r.readObject());
        assertEquals(7, r.readInt());
        assertEquals("hi", r.readUTF());
        assertTrue(r.readBoolean());
        // An unrecognized flag makes the copy fail with IOException.
        assertThrows(IOException.class, () -> copy(new ObjectInputStream(new ByteArrayInputStream(src.toByteArray())), oos, new int[] {99}, 16));
    }

    @Test
    void compareDrainAndDiff() throws IOException {
        assertTrue(compare(in(), in()));
        assertFalse(compare(in("abc"), in("abd")));
        assertFalse(compare(in("ab"), in("abc")));
        assertFalse(compare(in("abc"), in("ab")));
        InputStream is = in();
        drain(is);
        assertEquals(-1, is.read());
        // simpleDiff expectations: an extra X at index 2 of the first stream gives {2}, two extra
        // bytes in the second give {1, 2}, and a same-length change gives an empty array.
        assertArrayEquals(new int[] {2}, simpleDiff(in("abXc"), in("abc")));
        assertArrayEquals(new int[] {1, 2}, simpleDiff(in("ab"), in("aXXb")));
        assertArrayEquals(new int[0], simpleDiff(in("abc"), in("abd")));
    }
}
