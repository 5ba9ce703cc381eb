/*
 * Launches one debuggee, stops it once at a line, prints its stack and locals, then lets it
 * finish. Example serves as its own DebugListener. Each callback becomes a text that event()
 * prints, appends to a shared Vector and announces with notifyAll. main blocks in waitFor on those
 * texts between steps. The steps must go in order: create the session, wait for "load complete" on
 * engine 1, set the breakpoint, run, wait for "breakpoint", read the stack and locals while
 * stopped, clear the breakpoint, continue, wait for "quit", close.
 */
package com.jalralia.debugger.example;

import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.jalralia.debugger.Debugger;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

import java.util.Vector;

/**
 * A console front end. It launches Hello on the engine given as its argument (0 jdk12, 1 ms),
 * stops at line 11, prints the stack and the local variables, and lets Hello run to its end.
 * It prints the events it gets, but for class loads, which are many.
 */
public class Example implements DebugListener {
	/**
	 * Event texts, shared between the listener callbacks and main, and also the monitor that wait
	 * and notifyAll use. Texts are never removed, so waitFor returns at once for any text that
	 * arrived earlier.
	 */
	private final Vector events = new Vector();

	public static void main(String[] args) throws Exception {
		// A non-numeric argument ends main with NumberFormatException.
		int engine = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Example frontEnd = new Example();
		Debugger debugger = new Debugger(frontEnd);
		// The title "hello" is how getSession finds the session below. The argument "2" makes
		// Hello loop twice. The "-cp" option passes this JVM's class path so the debuggee can load
		// Hello.
		debugger.createLocalSession(engine, "hello", Hello.class.getName(), "2",
				"-cp " + System.getProperty("java.class.path"), "example", false);
		AbstractDebugSession session = debugger.getSession("hello");
		if (engine == 1)
			frontEnd.waitFor("load complete"); // the ms engine sets breakpoints in loaded classes
		session.setBreakpoint(Hello.class.getName(), 11);
		session.run(0, null);
		// Waits on the main thread until the breakpoint callback has recorded "breakpoint". The
		// stack and locals are read only after that, while the debuggee is stopped.
		frontEnd.waitFor("breakpoint");
		System.out.println("stack:");
		String[] stack = session.getStackAsArray();
		for (int i = 0; i < stack.length; i++)
			System.out.println("  " + stack[i]);
		System.out.println("locals:");
		Vector locals = session.getLocalVariables();
		for (int i = 0; i < locals.size(); i++) {
			// Each element of the returned Vector is cast to AbstractRemoteStackVariable.
			AbstractRemoteStackVariable local = (AbstractRemoteStackVariable) locals.elementAt(i);
			System.out.println("  " + local.getName() + " = " + local.description());
		}
		// Hello runs its loop twice, so the breakpoint must be cleared before cont. Left set, it
		// would stop the second pass, nothing would continue it, and "quit" would never come.
		session.clearBreakpoint(Hello.class.getName(), 11);
		session.cont();
		frontEnd.waitFor("quit");
		debugger.closeSession(session);
	}

	/**
	 * Prints and records the text, then wakes every thread blocked in waitFor on the events
	 * monitor.
	 */
	private void event(String text) {
		System.out.println("event: " + text);
		synchronized (events) {
			events.addElement(text);
			events.notifyAll();
		}
	}

	/**
	 * The loop re-checks after each wakeup, because notifyAll fires for every text, not just the
	 * awaited one.
	 */
	private void waitFor(String text) throws InterruptedException {
		synchronized (events) {
			while (!events.contains(text))
				events.wait();
		}
	}

	/**
	 * Any exception while reading a remote name becomes "?", so the thread callbacks below never
	 * throw out of the listener.
	 */
	private static String name(AbstractRemoteObject object) {
		try {
			return object.getName();
		} catch (Exception e) {
			return "?";
		}
	}

	/**
	 * Both okTo callbacks return true, so every session change and close is allowed.
	 */
	public void addSession(AbstractDebugSession session) { event("session " + session.getTitle()); }
	public void changedSession(AbstractDebugSession session) { event("current session " + session.getTitle()); }
	public boolean okToChangeSession(AbstractDebugSession session) { return true; }
	public void closedSession(AbstractDebugSession session) { event("closed " + session.getTitle()); }
	public boolean okToCloseSession(AbstractDebugSession session) { return true; }
	public void quitEvent(AbstractDebugSession session) { event("quit"); }
	public void processCreateEvent(AbstractDebugSession session) { event("process created"); }
	public void processDestroyEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("process destroyed"); }
	public void loadCompleteEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("load complete"); }
	/**
	 * Class loads and unloads are left unrecorded.
	 */
	public void classLoadEvent(AbstractDebugSession session, AbstractRemoteThread thread, String className) {}
	public void classUnloadEvent(AbstractDebugSession session, AbstractRemoteThread thread, String className) {}
	public void threadCreateGroupEvent(AbstractDebugSession session, AbstractRemoteThreadGroup group) { event("thread group " + name(group)); }
	public void threadGroupDestroyEvent(AbstractDebugSession session, AbstractRemoteThreadGroup group) { event("thread group gone " + name(group)); }
	public void threadCreateEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("thread " + name(thread)); }
	public void threadDeathEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("thread gone " + name(thread)); }
	public void threadStateEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("thread state " + name(thread)); }
	public void breakpointEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("breakpoint"); }
	public void dataBreakpointEvent(AbstractDebugSession session, AbstractRemoteThread thread, AbstractRemoteObject object) { event("data breakpoint"); }
	public void stepEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("step"); }
	public void canStopEvent(AbstractDebugSession session, AbstractRemoteThread thread) { event("can stop"); }
	public void breakpointChange(AbstractDebugSession session) { event("breakpoints changed"); }
	public void exceptionEvent(AbstractDebugSession session, AbstractRemoteThread thread, String exceptionName) { event("exception " + exceptionName); }
	public void exceptionListChange(AbstractDebugSession session) { event("exception list changed"); }
	public void traceEvent(AbstractDebugSession session, AbstractRemoteThread thread, boolean traceOn) { event("trace"); }
	public void printToOutput(AbstractDebugSession session, String text) { event("output " + text); }
	public void printToConsole(AbstractDebugSession session, String text) { event("console " + text); }
	public void debugStringEvent(AbstractDebugSession session, AbstractRemoteThread thread, String text) { event("debug string " + text); }
}
