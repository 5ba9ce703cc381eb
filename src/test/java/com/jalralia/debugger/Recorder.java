/*
 * Acts as the debugger's listener in tests: it turns each callback into a prefixed string in an
 * event list, and tests block on that list with waitFor. The object's monitor guards the list. add
 * appends and wakes waiters, and waitFor scans forward from a cursor, so successive waits for one
 * prefix return successive events. launch and stopAt start a debuggee class from the test classes
 * directory and drive it to a marked source line. startLooper starts a separate JVM that listens
 * for a debugger to attach.
 */
package com.jalralia.debugger;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A front end for the tests: it records the events it gets, can refuse changes, and knows where
 * the debuggees are.
 */
public class Recorder implements DebugListener {
	/**
	 * Both paths are resolved against the working directory, so the tests expect to run from the
	 * project root.
	 */
	public static final String CLASSES = new File("target/test-classes").getAbsolutePath();
	public static final String SOURCES = new File("src/test/java").getAbsolutePath();

	public final List<String> events = new ArrayList<String>();
	/**
	 * Index just past the last event waitFor returned; events before it are never matched again by
	 * waitFor.
	 */
	private int cursor;
	/**
	 * While true, okToChangeSession and okToCloseSession return false.
	 */
	public boolean refuse;
	public final Debugger debugger = new Debugger(this);

	/** The line of debuggee/NAME.java that carries "MARK:mark". */
	public static int line(String name, String mark) throws Exception {
		List<String> lines = Files.readAllLines(new File(SOURCES, "debuggee/" + name + ".java").toPath());
		for (int i = 0; i < lines.size(); i++)
			if (lines.get(i).endsWith("MARK:" + mark))
				return i + 1;
		throw new IllegalArgumentException(mark);
	}

	/** Launches debuggee.NAME on the engine and, on ms, waits until its class is loaded. */
	public AbstractDebugSession launch(int engine, String name, String args, String javaArgs) throws Exception {
		debugger.createLocalSession(engine, name, "debuggee." + name, args, "-cp " + CLASSES + " " + javaArgs,
				SOURCES, false);
		// On engine 1 the session is only usable after loadComplete, so setting a breakpoint right
		// after launch would come too early there.
		if (engine == 1)
			waitFor("loadComplete");
		return debugger.getSession(name);
	}

	/** Launches debuggee.NAME on the engine and runs it to the line marked mark. */
	public AbstractDebugSession stopAt(int engine, String name, String mark) throws Exception {
		AbstractDebugSession s = launch(engine, name, "", "");
		// The breakpoint is set before run, so the thread cannot pass the marked line first. The
		// event waited for names the thread, here main.
		s.setBreakpoint("debuggee." + name, line(name, mark));
		s.run(0, null);
		waitFor("breakpoint:main");
		return s;
	}

	/** The 1-based index of the thread with that name. */
	public static int indexOf(AbstractDebugSession s, String thread) throws Exception {
		// The search starts at 1 and has no upper bound, so it ends only when a thread of that
		// name is found.
		for (int i = 1;; i++)
			if (s.getAbstractThread(i).getName().equals(thread))
				return i;
	}

	public static Vector names(Vector objects) throws Exception {
		Vector names = new Vector();
		for (int i = 0; i < objects.size(); i++)
			names.add(((AbstractRemoteObject) objects.get(i)).getName());
		return names;
	}

	public static AbstractRemoteObject named(Vector objects, String name) throws Exception {
		for (int i = 0; i < objects.size(); i++)
			if (((AbstractRemoteObject) objects.get(i)).getName().equals(name))
				return (AbstractRemoteObject) objects.get(i);
		// The error lists the names that were present, to show what the lookup saw.
		throw new AssertionError(name + " not in " + names(objects));
	}

	/** Starts debuggee.Looper listening for a debugger and returns it with its port. */
	public static Object[] startLooper() throws Exception {
		// Address port 0 lets the JDWP agent pick a free port. Stderr is merged into stdout so
		// that the agent's listening line can be read from one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:0", "-cp", CLASSES,
				"debuggee.Looper").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// The agent's first line ends with the chosen port after its last colon; that text is
		// returned as a String beside the Process.
		String first = out.readLine();
		out.readLine(); // looping: its class is loaded
		return new Object[] {p, first.substring(first.lastIndexOf(':') + 1).trim()};
	}

	/**
	 * notifyAll wakes any waitFor blocked on this monitor so it can rescan the new event.
	 */
	synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	/** Waits for the next event, after the last one waited for, that starts with prefix. */
	public synchronized String waitFor(String prefix) throws InterruptedException {
		// The deadline is fixed once, and each pass waits only for the time left. Wakeups without
		// a match, including spurious ones, simply loop and rescan from the cursor.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (int i = cursor; i < events.size(); i++)
				if (events.get(i).startsWith(prefix)) {
					cursor = i + 1;
					return events.get(i);
				}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("no " + prefix + " after " + events.subList(cursor, events.size()));
			wait(left);
		}
	}

	/**
	 * Counts across the whole list, ignoring the cursor, so events that waitFor already consumed
	 * are counted too.
	 */
	public synchronized int count(String prefix) {
		int n = 0;
		for (String e : events)
			if (e.startsWith(prefix))
				n++;
		return n;
	}

	/**
	 * Gives an empty name when the object or its wrapped object is null, or when reading the name
	 * throws, so a callback still records its event.
	 */
	static String name(AbstractRemoteObject o) {
		try {
			return o == null || o.getObject() == null ? "" : o.getName();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Each callback records one event as a fixed prefix plus a name or text. The two okTo methods
	 * answer from refuse instead of recording.
	 */
	public void addSession(AbstractDebugSession session) { add("addSession:" + session.getTitle()); }
	public void changedSession(AbstractDebugSession session) { add("changedSession:" + session.getTitle()); }
	public boolean okToChangeSession(AbstractDebugSession session) { return !refuse; }
	public void closedSession(AbstractDebugSession session) { add("closedSession:" + session.getTitle()); }
	public boolean okToCloseSession(AbstractDebugSession session) { return !refuse; }
	public void quitEvent(AbstractDebugSession session) { add("quit"); }
	public void processCreateEvent(AbstractDebugSession session) { add("processCreate"); }
	public void processDestroyEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("processDestroy"); }
	public void loadCompleteEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("loadComplete"); }
	public void classLoadEvent(AbstractDebugSession session, AbstractRemoteThread thread, String className) { add("classLoad:" + className); }
	public void classUnloadEvent(AbstractDebugSession session, AbstractRemoteThread thread, String className) { add("classUnload:" + className); }
	public void threadCreateGroupEvent(AbstractDebugSession session, AbstractRemoteThreadGroup group) { add("threadGroup:" + name(group)); }
	public void threadGroupDestroyEvent(AbstractDebugSession session, AbstractRemoteThreadGroup group) { add("threadGroupDestroy:" + name(group)); }
	public void threadCreateEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("threadCreate:" + name(thread)); }
	public void threadDeathEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("threadDeath:" + name(thread)); }
	public void threadStateEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("threadState:" + name(thread)); }
	public void breakpointEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("breakpoint:" + name(thread)); }
	public void dataBreakpointEvent(AbstractDebugSession session, AbstractRemoteThread thread, AbstractRemoteObject object) { add("dataBreakpoint"); }
	public void stepEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("step:" + name(thread)); }
	public void canStopEvent(AbstractDebugSession session, AbstractRemoteThread thread) { add("canStop"); }
	public void breakpointChange(AbstractDebugSession session) { add("breakpointChange"); }
	public void exceptionEvent(AbstractDebugSession session, AbstractRemoteThread thread, String exceptionName) { add("exception:" + exceptionName); }
	public void exceptionListChange(AbstractDebugSession session) { add("exceptionListChange"); }
	public void traceEvent(AbstractDebugSession session, AbstractRemoteThread thread, boolean traceOn) { add("trace:" + traceOn); }
	public void printToOutput(AbstractDebugSession session, String text) { add("output:" + text); }
	public void printToConsole(AbstractDebugSession session, String text) { add("console:" + text); }
	public void debugStringEvent(AbstractDebugSession session, AbstractRemoteThread thread, String text) { add("debugString:" + text); }
}
