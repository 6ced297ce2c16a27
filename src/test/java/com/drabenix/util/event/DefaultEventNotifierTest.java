/*
 * Checks DefaultEventNotifier dispatch: which source listeners receive, duplicate registrations,
 * removal, the notify flag, and that listener changes made during dispatch apply only from the
 * next event. It also checks EventObject equality and text.
 */
package com.drabenix.util.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DefaultEventNotifierTest {
    final List<String> got = new ArrayList<>();

    /**
     * Listener that records its name and the event string, such as a:1, into got.
     */
    EventListener rec(String name) {
        return (n, e) -> got.add(name + ":" + e.getEventString());
    }

    @Test
    void notifiesListeners() {
        DefaultEventNotifier n = new DefaultEventNotifier();
        List<Object[]> seen = new ArrayList<>();
        n.addEventListener((src, e) -> seen.add(new Object[] {src, e}));
        Event e = new EventObject(1, "a");
        n.notifyEventListeners(e);
        assertEquals(1, seen.size());
        // With the no-argument constructor, the notifier passes itself as the source.
        assertSame(n, seen.get(0)[0]);
        assertSame(e, seen.get(0)[1]);
    }

    @Test
    void addRemoveFlagAndSource() {
        EventNotifier src = new DefaultEventNotifier();
        // Constructed with src, so listeners receive src as the source instead of n.
        DefaultEventNotifier n = new DefaultEventNotifier(src);
        List<EventNotifier> sources = new ArrayList<>();
        EventListener a = rec("a");
        n.addEventListener(a);
        n.addEventListener(a);
        n.addEventListener((s, e) -> sources.add(s));
        n.notifyEventListeners(new EventObject(1, "1"));
        // Listener a was added twice, so it is called twice per event.
        assertEquals(List.of("a:1", "a:1"), got);
        assertEquals(List.of(src), sources);
        n.removeEventListener(a);
        n.setNotifyFlag(false);
        n.notifyEventListeners(new EventObject(1, "off"));
        n.setNotifyFlag(true);
        n.notifyEventListeners(new EventObject(1, "2"));
        // After one removeEventListener(a), a still fires once, so removal takes off a single
        // registration; the event sent while the flag was false reached nobody.
        assertEquals(List.of("a:1", "a:1", "a:2"), got);
        n.removeAllEventListeners();
        n.notifyEventListeners(new EventObject(1, "3"));
        assertEquals(3, got.size());
    }

    @Test
    void listenerChangesApplyFromNextEvent() {
        DefaultEventNotifier n = new DefaultEventNotifier();
        EventListener b = rec("b");
        n.addEventListener((s, e) -> { n.removeEventListener(b); got.add("a:" + e.getEventString()); });
        n.addEventListener(b);
        n.notifyEventListeners(new EventObject(1, "1"));
        n.notifyEventListeners(new EventObject(1, "2"));
        // b still sees event 1, though a removed it during that dispatch; b is gone for event 2.
        assertEquals(List.of("a:1", "b:1", "a:2"), got);
    }

    static class Sub extends EventObject {
        Sub(int c, String s) { super(c, s); }
    }

    @Test
    void eventObjectEquality() {
        EventObject e = new EventObject(5, "x");
        Sub s = new Sub(5, "x");
        // Equality ignores the subclass: code and string alone decide, while toString names the
        // runtime class.
        assertTrue(e.equals(s) && s.equals(e));
        assertEquals(e.hashCode(), s.hashCode());
        assertNotEquals(e, new EventObject(6, "x"));
        assertNotEquals(e, new EventObject(5, "y"));
        assertFalse(e.equals(null));
        assertFalse(e.equals("x"));
        assertEquals("com.drabenix.util.event.EventObject[Code: 5 String: x]", e.toString());
        assertEquals(Sub.class.getName() + "[Code: 5 String: x]", s.toString());
    }
}
