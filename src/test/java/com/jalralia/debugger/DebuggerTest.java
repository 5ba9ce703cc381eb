/*
 * Tests the engine-independent part of the debugger through a Recorder. It tests session listing,
 * lookup, switching and closing, and the exception-class list saved to and loaded from an object
 * stream. It also tests source-path order, breakpoint and exception-list bookkeeping on a session,
 * source listing and caching, HashtableQueue eviction, and RemoteObject printing. Recorder.waitFor
 * consumes one matching event per call, and Recorder.count counts events by prefix.
 */
package com.jalralia.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalralia.debugger.jdk12.model.RemoteObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The common part: Debugger, the session bookkeeping in AbstractDebugSession, HashtableQueue. */
public class DebuggerTest {

	@Test
	public void sessionsAreListedFoundMadeCurrentAndClosed() throws Exception {
		Recorder r = new Recorder();
		Debugger d = r.debugger;
		// Sessions are indexed in launch order, so "Counter" is index 0 and "Workers" index 1.
		AbstractDebugSession first = r.launch(0, "Counter", "", "");
		AbstractDebugSession second = r.launch(0, "Workers", "", "");
		assertEquals(2, d.getSessions().size());
		assertSame(second, d.getSession("Workers"));
		assertSame(first, d.getSession(0));
		assertEquals(1, d.getSessionIndex("Workers"));
		// With refuse set, the switch and the close below are both turned down. No session becomes
		// current and both sessions stay listed.
		r.refuse = true;
		d.setCurrentSession("Workers");
		assertNull(d.getCurrentSession());
		d.closeSession(1);
		assertEquals(2, d.getSessions().size());
		r.refuse = false;
		d.setCurrentSession(1);
		assertSame(second, d.getCurrentSession());
		// Waits for the listener to see the switch to Workers.
		r.waitFor("changedSession:Workers");
		d.closeSession("Workers");
		// Closing the current session leaves no current session.
		assertNull(d.getCurrentSession());
		d.closeSession(first, true);
		// Each waitFor consumes one event, so two calls wait for two separate closings, Workers
		// and then Counter.
		r.waitFor("closedSession:");
		r.waitFor("closedSession:");
		assertEquals(0, d.getSessions().size());
	}

	@Test
	public void closeEndsEverySession() throws Exception {
		Recorder r = new Recorder();
		r.launch(0, "Counter", "", "");
		r.launch(0, "Workers", "", "");
		// close() ends every open session, and each one reports closedSession.
		r.debugger.close();
		assertEquals(0, r.debugger.getSessions().size());
		assertEquals(2, r.count("closedSession:"));
	}

	@Test
	public void exceptionClassesAreAddedRemovedSavedAndLoaded() throws Exception {
		Debugger d = new Recorder().debugger;
		d.addException("java.lang.Error");
		// "java.lang.Error" is already listed, so only IOException and x.Y are added. Existing
		// entries keep their places.
		d.addExceptions(new Vector(Arrays.asList("java.io.IOException", "java.lang.Error", "x.Y")));
		d.removeExceptions(new Vector(Arrays.asList("x.Y")));
		assertEquals(Arrays.asList("java.lang.Error", "java.io.IOException"), d.getExceptions());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		d.saveExceptions(out);
		out.close();
		// The stream was written before this removal, so the loaded list still holds Error.
		// Loading returns what was saved, not the current list.
		d.removeException("java.lang.Error");
		Vector loaded = d.loadExceptions(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(Arrays.asList("java.lang.Error", "java.io.IOException"), loaded);
	}

	@Test
	public void sourcePathsGoToTheFrontOnceAndFollowTheCurrentSession() throws Exception {
		Recorder r = new Recorder();
		Debugger d = r.debugger;
		d.setSourcePath("global");
		assertEquals("global", d.getSourcePath());
		d.addSourcePath("a");
		// New paths go in at the front. The second "a" is a duplicate and is ignored, leaving [b,
		// a].
		d.addSourcePath("b");
		d.addSourcePath("a");
		assertEquals(Arrays.asList("b", "a"), d.getSourcePaths());
		d.removeSourcePath("b");
		assertEquals(Arrays.asList("a"), d.getSourcePaths());
		AbstractDebugSession session = r.launch(0, "Counter", "", "");
		d.setCurrentSession(session);
		// With a session current, setSourcePath changes only that session's path, while
		// getGlobalSourcePath still gives "global".
		d.setSourcePath("mine");
		assertEquals("mine", d.getSourcePath());
		assertEquals("global", d.getGlobalSourcePath());
		d.close();
	}

	@Test
	public void breakpointSignaturesAndListsAreKept() throws Exception {
		Recorder r = new Recorder();
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		int sum = Recorder.line("Counter", "sum");
		// Two signature forms are used: "class: :line" for a line and "class:method:0" for a
		// method.
		s.setBreakpoint("debuggee.Counter: :" + sum);
		s.setBreakpoint("debuggee.Counter:fail:0");
		s.isValidBreakpoint("debuggee.Counter: :" + sum);
		// The shorter "class:line" form finds the same breakpoint.
		assertTrue(s.isBreakpointSet("debuggee.Counter:" + sum));
		s.disableBreakpoint("debuggee.Counter:" + sum);
		// Disabling an already disabled breakpoint does not add it twice.
		s.disableBreakpoint("debuggee.Counter:" + sum);
		assertEquals(1, s.getDisabledBreakpoints().size());
		s.disableAllBreakpoints();
		assertEquals(2, s.getDisabledBreakpoints().size());
		s.enableBreakpoint("debuggee.Counter:" + sum);
		assertFalse(s.isDisabledBreakpoint("debuggee.Counter:" + sum));
		s.clearBreakpoint("debuggee.Counter: :" + sum);
		// After the line breakpoint is cleared, only the method breakpoint remains, listed as
		// "class.method".
		assertArrayEquals(new String[] {"debuggee.Counter.fail"}, s.listBreakpoints());
		s.clearAllBreakpoints();
		assertEquals(0, s.listBreakpoints().length);
		r.debugger.close();
	}

	@Test
	public void exceptionFlagsAndTheCatchListFireOnceABatch() throws Exception {
		Recorder r = new Recorder();
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		s.catchExceptions(new String[] {"a.A", "b.B", "c.C"});
		// Adding three classes in one call fires a single exceptionListChange.
		assertEquals(1, r.count("exceptionListChange"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.listExceptionCatchList(new PrintStream(bytes, true), 2);
		String nl = System.lineSeparator();
		// With 2 as the second argument, the expected text puts a.A alone on the first line and
		// b.B and c.C together on the second, two spaces apart.
		assertEquals("a.A" + nl + "b.B  c.C" + nl, bytes.toString());
		s.ignoreExceptions(new String[] {"a.A", "b.B"});
		assertEquals(2, r.count("exceptionListChange"));
		assertTrue(s.isIgnoredException("a.A"));
		s.catchAllExceptions();
		assertTrue(s.catchAllExceptions);
		s.ignoreAllExceptions();
		// The two flags exclude each other: ignoreAllExceptions clears catchAllExceptions.
		assertTrue(s.ignoreAllExceptions);
		assertFalse(s.catchAllExceptions);
		r.debugger.close();
	}

	@Test
	public void sourceIsListedByRangeReadAsLinesAndCached() throws Exception {
		Recorder r = new Recorder();
		AbstractDebugSession s = r.stopAt(0, "Counter", "sum");
		int sum = Recorder.line("Counter", "sum");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The range is inclusive, so sum to sum + 1 prints two lines, each starting with its line
		// number and a tab.
		s.listSource("debuggee.Counter", new PrintStream(bytes, true), sum, sum + 1);
		String[] listed = bytes.toString().split(System.lineSeparator());
		assertEquals(2, listed.length);
		assertTrue(listed[0].startsWith(sum + "\t") && listed[0].endsWith("MARK:sum"));
		String[] lines = s.getSourceAsArrayFrom(sum, sum + 2);
		assertTrue(lines[0].endsWith("MARK:sum") && lines[1].contains("for ("));
		assertTrue(s.getAllSource().contains("MARK:sum"));
		// The map is keyed by file name. A value placed there is returned by getAllSource instead
		// of the file's text.
		s.getSourceMap().put("Counter.java", "cached");
		assertEquals("cached", s.getAllSource());
		r.debugger.close();
	}

	@Test
	public void hashtableQueueDropsTheLeastRecentlyUsedKey() {
		HashtableQueue q = new HashtableQueue(2);
		q.put("a", "1");
		q.put("b", "2");
		// Reading "a" makes it the most recently used, so the next put evicts "b".
		q.get("a");
		q.put("c", "3");
		assertTrue(q.containsKey("a") && q.containsKey("c"));
		assertFalse(q.containsKey("b"));
		// Re-putting an existing key adds no entry and evicts nothing. It leaves c most recent, so
		// "d" then evicts "a".
		q.put("c", "4");
		q.put("d", "5");
		assertTrue(q.containsKey("c") && q.containsKey("d"));
	}

	@Test
	public void printingARemoteObjectWritesNothingToStandardOutput() {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		// System.out is restored in finally, so a failed assertion does not leave it redirected
		// for later tests.
		try {
			assertEquals("null" + System.lineSeparator(), new RemoteObject(null).toString());
			assertEquals("0xe1a2b", new RemoteObject(null).getIDFrom("Foo@1a2b"));
		} finally {
			System.setOut(old);
		}
		// Neither call may print anything; the check runs after System.out is restored.
		assertEquals("", bytes.toString());
	}
}
