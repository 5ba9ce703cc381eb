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

	AbstractDebugSession stopAt(String name, String mark) throws Exception {
		AbstractDebugSession s = r.launch(0, name, "", "");
		s.setBreakpoint("debuggee." + name, Recorder.line(name, mark));
		s.run(0, null);
		r.waitFor("breakpoint:main");
		return s;
	}

	static int indexOf(AbstractDebugSession s, String thread) throws Exception {
		for (int i = 1;; i++)
			if (s.getAbstractThread(i).getName().equals(thread))
				return i;
	}

	static Vector names(Vector objects) throws Exception {
		Vector names = new Vector();
		for (int i = 0; i < objects.size(); i++)
			names.add(((AbstractRemoteObject) objects.get(i)).getName());
		return names;
	}

	@Test
	public void stopsAtALineAndReadsTheStack() throws Exception {
		AbstractDebugSession s = stopAt("Counter", "sum");
		int sum = Recorder.line("Counter", "sum");
		String[] stack = s.getStackAsArray();
		assertEquals("debuggee.Counter.sum (Counter.java:" + sum + ")", stack[0]);
		assertEquals("debuggee.Counter.main (Counter.java:" + Recorder.line("Counter", "call") + ")", stack[1]);
		assertEquals(sum, s.getCurrentLineNumber());
		assertTrue(s.getThreads().size() > 1);
		r.debugger.close();
	}

	@Test
	public void fieldsOfTheCurrentClassAreReadByNameAndPosition() throws Exception {
		AbstractDebugSession s = stopAt("Counter", "main");
		assertNull(s.getInstanceFields());
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.cont();
		r.waitFor("breakpoint:main");
		assertEquals("[count, name, flag, nothing, values]", names(s.getInstanceFields()).toString());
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
		AbstractDebugSession s = stopAt("Counter", "main");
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
		AbstractDebugSession s = stopAt("Workers", "join");
		int worker = indexOf(s, "worker");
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
		AbstractDebugSession s = stopAt("Workers", "join");
		s.killThreadGroup("pool");
		s.cont();
		r.waitFor("threadDeath:worker");
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void invalidBreakpointsOfLoadedClassesAreRefused() throws Exception {
		AbstractDebugSession s = stopAt("Counter", "main");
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
