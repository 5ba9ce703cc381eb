package com.jalralia.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalralia.debugger.model.AbstractRemoteObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

/** The jdk12 engine on a launched debuggee. */
public class Jdk12SessionTest {
	final Recorder r = new Recorder();

	@Test
	public void stopsAtALineAndReadsTheStack() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "sum");
		int sum = Recorder.line("Counter", "sum");
		String[] stack = s.getStackAsArray();
		assertEquals("debuggee.Counter.sum (Counter.java:" + sum + ")", stack[0]);
		assertEquals("debuggee.Counter.main (Counter.java:" + Recorder.line("Counter", "call") + ")", stack[1]);
		assertEquals(sum, s.getCurrentLineNumber());
		assertTrue(s.getThreads().size() > 1);
		r.debugger.close();
	}

	@Test
	public void attachesToARunningVm() throws Exception {
		Object[] looper = Recorder.startLooper();
		Process process = (Process) looper[0];
		try {
			r.debugger.createRemoteSession(0, "looper", "localhost:" + looper[1], null, Recorder.SOURCES, false);
			AbstractDebugSession s = r.debugger.getSession("looper");
			int loop = Recorder.line("Looper", "loop");
			s.setBreakpoint("debuggee.Looper", loop);
			r.waitFor("breakpoint:main");
			assertEquals(loop, s.getCurrentLineNumber());
			r.debugger.closeSession(s, false);
			assertTrue(process.isAlive());
		} finally {
			process.destroy();
		}
	}

	@Test
	public void fieldsOfTheCurrentClassAreReadByNameAndPosition() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		assertNull(s.getInstanceFields());
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.cont();
		r.waitFor("breakpoint:main");
		assertEquals("[count, name, flag, nothing, values]", Recorder.names(s.getInstanceFields()).toString());
		assertEquals("\"counter\"", s.getInstanceField("name").description());
		assertEquals("flag", s.getInstanceField(2).getName());
		assertNull(s.getInstanceField(5));
		assertEquals("5", s.getStaticField("total").description());
		assertEquals("total", s.getStaticField(0).getName());
		assertNull(s.getStaticField(1));
		r.debugger.close();
	}

	@Test
	public void aClassViewShowsItsStaticFieldsWithValues() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		Vector fields = s.getClass("debuggee.Counter").getFields();
		assertEquals(1, fields.size());
		AbstractRemoteObject total = (AbstractRemoteObject) fields.get(0);
		assertEquals("total", total.getName());
		assertEquals("5", total.description());
		r.debugger.close();
	}

	@Test
	public void breakpointsAreClearedByTheSignaturesListed() throws Exception {
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.setBreakpoint("debuggee.Counter", "fail");
		s.setBreakpoint("debuggee.Counter", "run");
		String[] listed = s.listBreakpoints();
		assertEquals("debuggee.Counter:" + Recorder.line("Counter", "sum"), listed[0]);
		s.clearBreakpoint(listed[0]);
		s.run(0, null);
		r.waitFor("breakpoint:main");
		assertEquals(Recorder.line("Counter", "throw"), s.getCurrentLineNumber());
		s.clearAllBreakpoints();
		assertEquals(0, s.listBreakpoints().length);
		s.cont();
		r.waitFor("quit");
		assertEquals(1, r.count("breakpoint:"));
		r.debugger.close();
	}

	@Test
	public void disabledBreakpointsDoNotStopUntilEnabled() throws Exception {
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "return"));
		s.disableAllBreakpoints();
		s.enableBreakpoint("debuggee.Counter:" + Recorder.line("Counter", "return"));
		s.run(0, null);
		r.waitFor("breakpoint:main");
		assertEquals(Recorder.line("Counter", "return"), s.getCurrentLineNumber());
		r.debugger.close();
	}

	@Test
	public void aThreadIsSelectedPrintedAndKilled() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Workers", "join");
		int worker = Recorder.indexOf(s, "worker");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.printThread("worker", new PrintStream(bytes, true));
		assertTrue(bytes.toString(), bytes.toString().startsWith("worker ("));
		s.kill(worker);
		s.setThread(worker);
		assertEquals("worker", s.getCurrentThreadName());
		s.cont();
		r.waitFor("threadDeath:worker");
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void killingAThreadGroupEndsItsThreads() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Workers", "join");
		s.killThreadGroup("pool");
		s.cont();
		r.waitFor("threadDeath:worker");
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void invalidBreakpointsOfLoadedClassesAreRefused() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		s.isValidBreakpoint("debuggee.Counter", "sum");
		s.isValidBreakpoint("debuggee.NotLoaded", 1);
		try {
			s.isValidBreakpoint("debuggee.Counter", "nosuch");
			fail();
		} catch (Exception e) {
			assertEquals("No method nosuch in debuggee.Counter", e.getMessage());
		}
		try {
			s.isValidBreakpoint("debuggee.Counter", 2);
			fail();
		} catch (Exception e) {
			assertEquals("No code at line 2 in debuggee.Counter", e.getMessage());
		}
		r.debugger.close();
	}
}
