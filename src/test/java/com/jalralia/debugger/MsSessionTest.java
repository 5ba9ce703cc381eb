/*
 * Tests the ms engine (engine 1) through a Recorder, over launched and attached debuggees. Unlike
 * jdk12, the debuggee's output arrives as console events. Suspension is a flag rather than a
 * count. Breakpoints are listed as "class: :line" or "class:method:line", and frames name the
 * class instead of the source file. Each test ends with r.debugger.close() or by closing its
 * sessions.
 */
package com.jalralia.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.ms.debug.RemoteJavaDebugManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The ms engine on the stand-in, which drives a debuggee on this machine's JVM. */
public class MsSessionTest {
	final Recorder r = new Recorder();

	/**
	 * "source" lists the current source. Any other value is printed as a thread name, so a thread
	 * named "source" cannot be printed through this helper.
	 */
	static String printed(AbstractDebugSession s, String what) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true);
		if (what.equals("source"))
			s.listSource(out);
		else
			s.printThread(what, out);
		return bytes.toString();
	}

	@Test
	public void launchesWithArgumentsAndOptionsStoppedBeforeMain() throws Exception {
		AbstractDebugSession s = r.launch(1, "Counter", "4", "-Dcounter.prop=yes");
		// No console output yet: the launched debuggee waits for run before main starts.
		assertEquals(0, r.count("console:"));
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "main"));
		s.run(0, null);
		r.waitFor("breakpoint:main");
		s.cont();
		// The output comes as console events, not on System.out, and the program argument and
		// property are seen in it.
		assertEquals("console:sum 16 yes", r.waitFor("console:sum"));
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void attachesToARunningVm() throws Exception {
		Object[] looper = Recorder.startLooper();
		Process process = (Process) looper[0];
		try {
			// The ms engine finds the process to attach to through this property, given as host
			// and port. It is cleared in finally so later tests do not see it.
			System.setProperty(RemoteJavaDebugManager.PROCESSES, "localhost:" + looper[1]);
			// Here the address is only "localhost", and the main class is named.
			r.debugger.createRemoteSession(1, "looper", "localhost", "debuggee.Looper", Recorder.SOURCES, false);
			AbstractDebugSession s = r.debugger.getSession("looper");
			int loop = Recorder.line("Looper", "loop");
			s.setBreakpoint("debuggee.Looper", loop);
			r.waitFor("breakpoint:main");
			assertEquals(loop, s.getCurrentLineNumber());
			r.debugger.closeSession(s, false);
			r.waitFor("closedSession:looper");
			assertTrue(process.isAlive());
		} finally {
			System.clearProperty(RemoteJavaDebugManager.PROCESSES);
			process.destroy();
		}
	}

	@Test
	public void breakpointsAreSetListedValidatedAndCleared() throws Exception {
		AbstractDebugSession s = r.launch(1, "Counter", "", "");
		int sum = Recorder.line("Counter", "sum");
		s.setBreakpoint("debuggee.Counter", sum);
		s.setBreakpoint("debuggee.Counter", "fail");
		// Line breakpoints are listed with a blank method part. A method breakpoint gets the
		// method's first line, which for fail is the throw line.
		assertArrayEquals(new String[] {"debuggee.Counter: :" + sum,
				"debuggee.Counter:fail:" + Recorder.line("Counter", "throw")}, s.listBreakpoints());
		// The listed signature is accepted back by clearBreakpoint.
		s.clearBreakpoint(s.listBreakpoints()[1]);
		assertEquals(1, s.listBreakpoints().length);
		// Clears every remaining breakpoint of the class.
		s.clearBreakpoints("debuggee.Counter");
		assertEquals(0, s.listBreakpoints().length);
		try {
			s.isValidBreakpoint("debuggee.Counter", "nosuch");
			fail();
		} catch (NoSuchMethodException e) {
		}
		try {
			s.isValidBreakpoint("debuggee.Counter", 2);
			fail();
		} catch (Exception e) {
			assertEquals("No code at line /2/ or class is optimized", e.getMessage());
		}
		s.isValidBreakpoint("debuggee.Counter", sum);
		s.setBreakpoint("debuggee.Counter", "fail");
		s.setBreakpoint("debuggee.Counter", sum);
		s.run(0, null);
		r.waitFor("breakpoint:main");
		// The first stop is at sum. clearAllBreakpoints then drops fail's breakpoint, so only one
		// breakpoint event occurs.
		assertEquals(sum, s.getCurrentLineNumber());
		s.clearAllBreakpoints();
		assertEquals(0, s.listBreakpoints().length);
		s.cont();
		r.waitFor("quit");
		assertEquals(1, r.count("breakpoint:"));
		r.debugger.close();
	}

	@Test
	public void disabledBreakpointsRunOnAndContinueToLineStopsOnce() throws Exception {
		AbstractDebugSession s = r.launch(1, "Counter", "", "");
		s.setBreakpoint("debuggee.Counter:sum:0");
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "loop"));
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "return"));
		s.disableAllBreakpoints();
		// Only the return-line breakpoint is enabled, so the run stops first there.
		s.enableBreakpoint("debuggee.Counter: :" + Recorder.line("Counter", "return"));
		s.run(0, null);
		r.waitFor("breakpoint:main");
		assertEquals(Recorder.line("Counter", "return"), s.getCurrentLineNumber());
		int run = Recorder.line("Counter", "run");
		// continueToLine stops at the given line with a breakpoint event. Afterwards no breakpoint
		// stays at that line, as checked after quit.
		s.continueToLine("debuggee.Counter", run);
		r.waitFor("breakpoint:main");
		assertEquals(run, s.getCurrentLineNumber());
		s.cont();
		r.waitFor("quit");
		assertFalse(s.isBreakpointSet("debuggee.Counter: :" + run));
		r.debugger.close();
	}

	@Test
	public void threadsAreSuspendedResumedSelectedAndKilled() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Workers", "join");
		int worker = Recorder.indexOf(s, "worker");
		s.suspend();
		// Suspension is a flag here. resume() and resume(thread) each clear it, whatever the
		// number of suspends.
		assertTrue(s.getAbstractThread(worker).isSuspended());
		s.resume();
		assertFalse(s.getAbstractThread(worker).isSuspended());
		s.suspend(worker);
		assertTrue(s.getAbstractThread(worker).isSuspended());
		s.resume(worker);
		AbstractRemoteThread thread = s.getAbstractThread(worker);
		s.suspend(thread);
		assertTrue(thread.isSuspended());
		s.resume(thread);
		assertFalse(thread.isSuspended());
		s.setThread(worker);
		assertEquals("worker", s.getCurrentThreadName());
		s.kill(worker);
		// main is made current again before cont, after the worker is killed.
		s.setThread(Recorder.indexOf(s, "main"));
		s.cont();
		r.waitFor("threadDeath:worker");
		// main's join completes once the killed worker has ended, and main prints "joined".
		r.waitFor("console:joined");
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void killingAThreadGroupEndsItsThreads() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Workers", "join");
		s.killThreadGroup("pool");
		s.cont();
		r.waitFor("threadDeath:worker");
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void steppingEndsInStepEvents() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "call");
		s.stepIn();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "sum"), s.getCurrentLineNumber());
		s.next();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "sum") + 1, s.getCurrentLineNumber());
		s.stepOut();
		r.waitFor("step:main");
		assertEquals("main", s.getStopLocation(0)[1]);
		s.next();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "print"), s.getCurrentLineNumber());
		s.step();
		r.waitFor("step:main");
		s.stepi();
		r.waitFor("step:main");
		assertEquals(Recorder.line("Counter", "print"), s.getCurrentLineNumber());
		r.debugger.close();
	}

	@Test
	public void threadsAndGroupsAreListedAndDescribed() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Workers", "join");
		Vector names = Recorder.names(s.getThreads());
		assertTrue(names.contains("main") && names.contains("worker"));
		// A null group with true counts every thread, the same count as getThreads lists.
		assertEquals(names.size(), s.numberOfThreads(null, true));
		assertTrue(Recorder.names(s.getThreadGroups()).contains("pool"));
		assertEquals("[worker]", Recorder.names(s.getRemoteThreadGroup("pool").getThreads(false)).toString());
		// A group that is not tied to a debuggee has no threads.
		assertEquals(0, new com.jalralia.debugger.ms.model.RemoteThreadGroup().getThreads(true).size());
		assertTrue(Recorder.names(s.getRemoteThreadGroup("system").getThreads(true)).contains("worker"));
		AbstractRemoteThread main = s.getCurrentAbstractThread();
		assertEquals("main", main.getName());
		assertTrue(s.isCurrentThreadSameAs(main));
		assertFalse(s.isCurrentThreadSameAs(s.getAbstractThread(Recorder.indexOf(s, "worker"))));
		assertTrue(s.isCurrentThreadSuspended());
		// The ms status text for a thread stopped at a breakpoint is "break".
		assertEquals("break", s.getAbstractThread(Recorder.indexOf(s, "main")).getStatus());
		// Expected form: name, hexadecimal thread id in parentheses, then the state, here running.
		assertTrue(printed(s, "worker"), printed(s, "worker").matches("worker \\(TID:0x[0-9a-f]+\\)   running\\s+"));
		r.debugger.close();
	}

	@Test
	public void theStackIsListedAndWalked() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "sum");
		s.up(1);
		assertEquals(1, s.getCurrentFrameIndex());
		assertEquals(Recorder.line("Counter", "call"), s.getCurrentLineNumber());
		s.down(1);
		int sum = Recorder.line("Counter", "sum");
		String[] stack = s.getStackAsArray();
		// Frames name the class where jdk12 names the source file: "class.method (class:line)".
		assertEquals("debuggee.Counter.sum (debuggee.Counter:" + sum + ")", stack[0]);
		assertEquals("debuggee.Counter.main (debuggee.Counter:" + Recorder.line("Counter", "call") + ")", stack[1]);
		assertTrue(s.getStackAsArray(true)[0].startsWith(stack[0] + ", pc = "));
		// Asking for main's stack by thread index gives the same frames as the current-thread
		// call.
		assertArrayEquals(stack, s.getStackAsArray(Recorder.indexOf(s, "main"), false));
		// The stop location of frame 0 is class, method and line, the line as a string.
		assertArrayEquals(new String[] {"debuggee.Counter", "sum", "" + sum}, s.getStopLocation(0));
		assertEquals("debuggee.Counter", s.getCurrentClassName());
		r.debugger.close();
	}

	@Test
	public void theStackOfAnotherThreadIsItsOwn() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Workers", "join");
		String[] stack = s.getStackAsArray(Recorder.indexOf(s, "worker"), false);
		// Another thread's stack holds its own frames, here worker inside run at the work line,
		// while the current thread stays main.
		assertTrue(java.util.Arrays.asList(stack).contains("debuggee.Workers.run (debuggee.Workers:" + Recorder.line("Workers", "work") + ")"));
		assertEquals("debuggee.Workers.main (debuggee.Workers:" + Recorder.line("Workers", "join") + ")", s.getStackAsVector(false).get(0));
		r.debugger.close();
	}

	@Test
	public void aCaughtExceptionStopsWhereItIsThrown() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "main");
		s.ignoreException("java.lang.IllegalStateException");
		// Catching after ignoring moves the class from the ignore list to the catch list. Deleting
		// Error removes it again, leaving one entry.
		s.catchException("java.lang.IllegalStateException");
		s.catchException("java.lang.Error");
		s.deleteException("java.lang.Error");
		assertArrayEquals(new String[] {"java.lang.IllegalStateException"}, s.getExceptionCatchList());
		s.cont();
		assertEquals("exception:java.lang.IllegalStateException", r.waitFor("exception:"));
		assertEquals(Recorder.line("Counter", "throw"), s.getCurrentLineNumber());
		// After the stop, the class can be switched back to ignored.
		s.ignoreException("java.lang.IllegalStateException");
		assertTrue(s.isIgnoredException("java.lang.IllegalStateException"));
		r.debugger.close();
	}

	@Test
	public void catchAllStopsAtTheNextExceptionAndIgnoreAllRunsOn() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "call");
		s.catchAllExceptions();
		s.cont();
		r.waitFor("exception:java.lang.IllegalStateException");
		assertEquals(Recorder.line("Counter", "throw"), s.getCurrentLineNumber());
		s.ignoreAllExceptions();
		s.cont();
		r.waitFor("quit");
		// After ignoreAllExceptions the same exception runs on, so only the first stop's event is
		// counted.
		assertEquals(1, r.count("exception:"));
		r.debugger.close();
	}

	@Test
	public void classesAndMethodsAreListed() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "sum");
		Vector classes = Recorder.names(s.listClasses());
		assertTrue(classes.contains("debuggee.Counter") && classes.contains("java.lang.String"));
		Vector methods = new Vector();
		// Methods come back as AbstractRemoteField entries read by getName.
		AbstractRemoteField[] fields = s.getMethods("debuggee.Counter");
		for (int i = 0; i < fields.length; i++)
			methods.add(fields[i].getName());
		assertTrue(methods.containsAll(java.util.Arrays.asList("main", "sum", "fail", "run")));
		assertEquals(Recorder.line("Counter", "sum"), s.getMethodLineNumber("sum"));
		assertEquals("debuggee.Counter", s.loadClass("debuggee.Counter"));
		// loadClass gives the class name when the class is loaded and null when it is not.
		assertNull(s.loadClass("debuggee.NotLoaded"));
		r.debugger.close();
	}

	@Test
	public void sourceIsFoundAlongTheSourcePath() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "sum");
		String source = printed(s, "source");
		int sum = Recorder.line("Counter", "sum");
		assertTrue(source, source.contains(sum + "\t\t\tint result = n; // MARK:sum"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The range is inclusive, so sum to sum prints exactly that one line with its number and a
		// tab.
		s.listSource("debuggee.Counter", new PrintStream(bytes, true), sum, sum);
		assertEquals(sum + "\t\t\tint result = n; // MARK:sum" + System.lineSeparator(), bytes.toString());
		r.debugger.close();
	}

	@Test
	public void tracingReportsMethodEntriesWhileOn() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "call");
		s.trace(true);
		s.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		s.cont();
		r.waitFor("breakpoint:main");
		int traced = r.count("trace:");
		assertTrue(traced > 0);
		s.trace(false);
		s.cont();
		r.waitFor("quit");
		// No trace events arrive once tracing is off.
		assertEquals(traced, r.count("trace:"));
		r.debugger.close();
	}

	@Test
	public void theDebuggeesOutputGoesToTheConsole() throws Exception {
		AbstractDebugSession s = r.launch(1, "Counter", "", "");
		s.run(0, null);
		// Each waitFor consumes one console event, so the three calls get the debuggee's lines in
		// the order printed.
		assertEquals("console:sum 13 null", r.waitFor("console:"));
		assertEquals("console:caught boom", r.waitFor("console:"));
		assertEquals("console:done", r.waitFor("console:"));
		r.waitFor("quit");
		r.debugger.close();
	}

	@Test
	public void sessionsEndWithOrWithoutTheirDebuggee() throws Exception {
		AbstractDebugSession ended = r.launch(1, "Workers", "", "");
		AbstractDebugSession left = r.launch(1, "Counter", "", "");
		// The process ids from the ms DebugSession let the test wait for each debuggee's end on
		// its own.
		ProcessHandle endedProcess = ProcessHandle.of(((com.jalralia.debugger.ms.DebugSession) ended).GetProcessID()).get();
		ProcessHandle leftProcess = ProcessHandle.of(((com.jalralia.debugger.ms.DebugSession) left).GetProcessID()).get();
		left.setBreakpoint("debuggee.Counter", Recorder.line("Counter", "sum"));
		left.run(0, null);
		r.waitFor("breakpoint:main");
		ended.run(0, null);
		r.debugger.closeSession(ended, true);
		r.waitFor("closedSession:Workers");
		// Closing with true ends the Workers debuggee, which must exit within ten seconds.
		endedProcess.onExit().get(10, TimeUnit.SECONDS);
		r.debugger.closeSession(left, false);
		r.waitFor("closedSession:Counter");
		// Counter is left stopped at sum when its session closes without ending it, and its
		// process must still exit within ten seconds.
		leftProcess.onExit().get(10, TimeUnit.SECONDS);
		// Neither session may report quit.
		assertEquals(0, r.count("quit"));
	}
}
