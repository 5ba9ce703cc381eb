/*
 * Tests the jdk12 engine (engine 0) against debuggees launched or attached to for real, using
 * events recorded by a Recorder. Most tests get a stopped session from stopAt. They drive it with
 * breakpoints, stepping, thread and exception commands, and check what the session reports against
 * lines from Recorder.line. Each test calls r.debugger.close() at its end, so no debuggee outlives
 * it. Recorder.waitFor consumes one matching event per call.
 */
package com.jalralia.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalralia.debugger.jdk12.model.RemoteThread;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Test;

/** The jdk12 engine on a launched debuggee. */
public class Jdk12SessionTest {
	/**
	 * JUnit makes a fresh instance for each test, so each test gets its own Recorder and debugger.
	 */
	final Recorder r = new Recorder();

	@Test
	public void stopsAtALineAndReadsTheStack() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "sum");
		int sum = Recorder.line("Counter", "sum");
		String[] stack = s.getStackAsArray();
		// Frames read "class.method (File.java:line)", with the innermost frame first: sum, then
		// main at the line of the call.
		assertEquals("debuggee.Counter.sum (Counter.java:" + sum + ")", stack[0]);
		assertEquals("debuggee.Counter.main (Counter.java:" + Recorder.line("Counter", "call") + ")", stack[1]);
		assertEquals(sum, s.getCurrentLineNumber());
		assertTrue(s.getThreads().size() > 1);
		r.debugger.close();
	}

	@Test
	public void attachesToARunningVm() throws Exception {
		// looper[0] is the started Process and looper[1] its debug port.
		Object[] looper = Recorder.startLooper();
		Process process = (Process) looper[0];
		try {
			// Attaching by host and port gives a session on a VM that is already running. The
			// breakpoint below is hit without calling run.
			r.debugger.createRemoteSession(0, "looper", "localhost:" + looper[1], null, Recorder.SOURCES, false);
			AbstractDebugSession s = r.debugger.getSession("looper");
			int loop = Recorder.line("Looper", "loop");
			s.setBreakpoint("debuggee.Looper", loop);
			r.waitFor("breakpoint:main");
			assertEquals(loop, s.getCurrentLineNumber());
			// Closing with false detaches and leaves the process alive. The finally block ends it
			// either way.
			r.debugger.closeSession(s, false);
			assertTrue(process.isAlive());
		} finally {
			process.destroy();
		}
	}

	@Test
	public void fieldsOfTheCurrentClassAreReadByNameAndPosition() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		// main is static, so there is no instance and the fields are null.
		assertNull(s.getInstanceFields());
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.cont();
		r.waitFor("breakpoint:main");
		// Once stopped in sum, instance fields come in declaration order, and index 5 is one past
		// the last, so it gives null.
		assertEquals("[count, name, flag, nothing, values]", Recorder.names(s.getInstanceFields()).toString());
		assertEquals("\"counter\"", s.getInstanceField("name").description());
		assertEquals("flag", s.getInstanceField(2).getName());
		assertNull(s.getInstanceField(5));
		assertEquals("5", s.getStaticField("total").description());
		assertEquals("total", s.getStaticField(0).getName());
		// Counter has a single static field, total, so index 1 is out of range.
		assertNull(s.getStaticField(1));
		r.debugger.close();
	}

	@Test
	public void aClassViewShowsItsStaticFieldsWithValues() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		Vector fields = s.getClass("debuggee.Counter").getFields();
		// The class view lists only the static field, with its value.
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
		// The jdk12 listing uses "class:line" for a line breakpoint, and that string clears it.
		assertEquals("debuggee.Counter:" + Recorder.line("Counter", "sum"), listed[0]);
		s.clearBreakpoint(listed[0]);
		s.run(0, null);
		r.waitFor("breakpoint:main");
		// With sum's breakpoint gone, the first stop is fail's, at the throw line.
		assertEquals(Recorder.line("Counter", "throw"), s.getCurrentLineNumber());
		s.clearAllBreakpoints();
		assertEquals(0, s.listBreakpoints().length);
		s.cont();
		r.waitFor("quit");
		// Only one breakpoint event: clearAllBreakpoints also removed the one on run.
		assertEquals(1, r.count("breakpoint:"));
		r.debugger.close();
	}

	@Test
	public void disabledBreakpointsDoNotStopUntilEnabled() throws Exception {
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "return"));
		s.disableAllBreakpoints();
		// Only the return-line breakpoint is enabled, so the run skips sum and first stops there.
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
		// The printed line starts with the thread name and " (".
		assertTrue(bytes.toString(), bytes.toString().startsWith("worker ("));
		s.kill(worker);
		// The killed worker can still be selected while the debuggee is stopped; its death is
		// reported only after cont.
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
		// Killing the pool group ends worker, its one thread, once the debuggee continues.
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
		// A class that is not loaded cannot be checked, so any line is accepted for it.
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

	@Test
	public void launchesWithArgumentsAndOptionsAndCopiesTheOutput() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// Program argument "4" and the system property change what Counter prints. The jdk12
			// engine copies the debuggee's output to this JVM's System.out.
			AbstractDebugSession s = r.launch(0, "Counter", "4", "-Dcounter.prop=yes");
			s.run(0, null);
			r.waitFor("quit");
			r.debugger.close();
		} finally {
			System.setOut(old);
		}
		assertTrue(bytes.toString(), bytes.toString().contains("sum 16 yes"));
	}

	@Test
	public void threadsAreSuspendedAndResumed() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Workers", "join");
		int worker = Recorder.indexOf(s, "worker");
		RemoteThread thread = (RemoteThread) s.getAbstractThread(worker);
		assertEquals(1, thread.suspendCount()); // the breakpoint stopped every thread
		s.suspend(worker);
		// Suspension counts stack: each suspend adds one and each resume removes one.
		assertEquals(2, thread.suspendCount());
		s.resume(thread);
		assertEquals(1, thread.suspendCount());
		s.suspend();
		assertEquals(2, thread.suspendCount());
		// Resuming everything only undoes the extra level, so the breakpoint's suspension stays
		// and main is still at the join line.
		s.resume();
		assertEquals(1, thread.suspendCount());
		assertEquals(Recorder.line("Workers", "join"), s.getCurrentLineNumber());
		r.debugger.close();
	}

	@Test
	public void steppingEndsInStepEvents() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "call");
		// stepIn from the call line enters sum at its first line, and next moves one line on.
		s.stepIn();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "sum"), s.getCurrentLineNumber());
		s.next();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "sum") + 1, s.getCurrentLineNumber());
		// stepOut returns to main's frame. step and stepi are only checked for ending in a step
		// event.
		s.stepOut();
		r.waitFor("step:main");
		assertEquals("main", s.getStopLocation(0)[1]);
		s.step();
		r.waitFor("step:main");
		s.stepi();
		r.waitFor("step:main");
		r.debugger.close();
	}

	@Test
	public void threadsAndGroupsAreListedAndDescribed() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Workers", "join");
		assertTrue(Recorder.names(s.getThreadGroups()).contains("pool"));
		AbstractRemoteThreadGroup pool = s.getRemoteThreadGroup("pool");
		assertEquals("[worker]", Recorder.names(pool.getThreads(false)).toString());
		// true counts threads of subgroups too, and pool has only worker.
		assertEquals(1, s.numberOfThreads(pool, true));
		// pool sits below the system group, so a recursive listing of system includes worker.
		assertTrue(Recorder.names(s.getRemoteThreadGroup("system").getThreads(true)).contains("worker"));
		AbstractRemoteThread main = s.getCurrentAbstractThread();
		assertEquals("main", main.getName());
		assertTrue(s.isCurrentThreadSameAs(main));
		assertTrue(s.isCurrentThreadSuspended());
		// The jdk12 status text for a thread stopped by a breakpoint is "at breakpoint".
		assertEquals("at breakpoint", main.getStatus());
		r.debugger.close();
	}

	@Test
	public void theStackIsWalked() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "sum");
		// up(1) moves one frame outward, to main at the call line. down(1) returns to sum.
		s.up(1);
		assertEquals(1, s.getCurrentFrameIndex());
		assertEquals(Recorder.line("Counter", "call"), s.getCurrentLineNumber());
		s.down(1);
		assertEquals("int sum(int n)", s.getCurrentMethodSignature().trim());
		assertEquals("debuggee.Counter", s.getCurrentClassName());
		// Passing true adds the program counter to each frame.
		assertTrue(s.getStackAsArray(true)[0].contains(", pc = "));
		r.debugger.close();
	}

	@Test
	public void variablesAndObjectsAreRead() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "return");
		assertEquals("13", s.getLocalVariable("result").description());
		// Counter's loop variable i is still listed but reported out of scope at the return line.
		assertFalse(((AbstractRemoteStackVariable) Recorder.named(s.getLocalVariables(), "i")).inScope());
		AbstractRemoteObject self = s.getLocalVariable("this");
		AbstractRemoteObject values = Recorder.named(self.getFields(), "values");
		assertEquals("int[]", values.getTypeString());
		// Array elements come back as fields, so index 1 is the array's second element.
		assertEquals("4", ((AbstractRemoteObject) values.getFields().get(1)).description());
		// Fields declared in the superclass are read through getSuperclass.
		assertEquals("7", Recorder.named(self.getSuperclass().getFields(), "baseValue").description());
		r.debugger.close();
	}

	@Test
	public void aCaughtExceptionStopsWhereItIsThrown() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "main");
		s.catchException("java.lang.IllegalStateException");
		assertArrayEquals(new String[] {"java.lang.IllegalStateException"}, s.getExceptionCatchList());
		s.cont();
		// The exception event names the class, and the thread is left at the throw line.
		assertEquals("exception:java.lang.IllegalStateException", r.waitFor("exception:"));
		assertEquals(Recorder.line("Counter", "throw"), s.getCurrentLineNumber());
		r.debugger.close();
	}

	@Test
	public void classesMethodsAndSourceAreListed() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "sum");
		assertTrue(s.listClasses().contains("debuggee.Counter"));
		// Listing under debuggee.Base also includes Counter.
		assertTrue(s.listClasses("debuggee.Base").contains("debuggee.Counter"));
		// The method map is keyed "name(parameter types)" and gives the line where each method
		// begins.
		assertEquals(Recorder.line("Counter", "sum"), s.getMethodMap("debuggee.Counter").get("sum(int)"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.listSource(new PrintStream(bytes, true));
		// Each listed line is its number, a tab, then the source's own indentation.
		assertTrue(bytes.toString().contains(Recorder.line("Counter", "sum") + "\t\t\tint result = n;"));
		r.debugger.close();
	}

	@Test
	public void tracingReportsMethodEntriesAndExitsWhileOn() throws Exception {
		AbstractDebugSession s = r.stopAt(0, "Counter", "call");
		s.trace(true);
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "print"));
		s.cont();
		r.waitFor("breakpoint:main");
		// With tracing on, method entries report trace:true and exits trace:false.
		assertTrue(r.count("trace:true") > 0 && r.count("trace:false") > 0);
		s.trace(false);
		int traced = r.count("trace:");
		s.cont();
		r.waitFor("quit");
		// The count taken after trace(false) must still hold at quit, so nothing was traced once
		// it was off.
		assertEquals(traced, r.count("trace:"));
		r.debugger.close();
	}

	@Test
	public void sessionsEndWithOrWithoutTheirDebuggee() throws Exception {
		AbstractDebugSession ended = r.stopAt(0, "Workers", "join");
		// Closing with true ends the debuggee too. The second session instead runs to its own quit
		// before closing without it.
		r.debugger.closeSession(ended, true);
		r.waitFor("closedSession:Workers");
		AbstractDebugSession quit = r.launch(0, "Counter", "", "");
		quit.run(0, null);
		r.waitFor("quit");
		r.debugger.closeSession(quit, false);
		r.waitFor("closedSession:Counter");
	}
}
