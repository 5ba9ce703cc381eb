/*
 * Callbacks through which a debug session reports events on the target VM and asks its host before
 * closing. Each method takes the session as its first argument, so one listener can serve several
 * sessions. In AbstractDebugSession, breakpointChange and exceptionListChange are called after the
 * session's own fields have been updated, and okToCloseSession answers okToClose directly.
 */
package com.jalralia.debugger;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

public interface DebugListener {

	public void addSession(AbstractDebugSession session) throws Exception;

	public void changedSession(AbstractDebugSession session);

	public boolean okToChangeSession(AbstractDebugSession session);

	public void closedSession(AbstractDebugSession session) throws Exception;


	/**
	 * Its result is exactly what AbstractDebugSession.okToClose returns.
	 */
	public boolean okToCloseSession(AbstractDebugSession session);

	public void quitEvent(AbstractDebugSession session);

	public void processCreateEvent(AbstractDebugSession session);

	public void processDestroyEvent(AbstractDebugSession session,
								 AbstractRemoteThread thread) throws Exception;

	public void loadCompleteEvent(AbstractDebugSession session,
								AbstractRemoteThread thread);

	public void classLoadEvent(AbstractDebugSession session,
							   AbstractRemoteThread thread, String className);

	public void classUnloadEvent(AbstractDebugSession session,
								 AbstractRemoteThread thread, String className);

	public void threadCreateGroupEvent(AbstractDebugSession session,
									   AbstractRemoteThreadGroup group) throws Exception;

	public void threadGroupDestroyEvent(AbstractDebugSession session,
									 AbstractRemoteThreadGroup group);

	public void threadCreateEvent(AbstractDebugSession session,
								  AbstractRemoteThread thread);

	public void threadDeathEvent(AbstractDebugSession session,
								 AbstractRemoteThread thread) throws Exception;

	public void threadStateEvent(AbstractDebugSession session,
								AbstractRemoteThread thread) throws Exception;


	public void breakpointEvent(AbstractDebugSession session,
								AbstractRemoteThread thread);

	public void dataBreakpointEvent(AbstractDebugSession session,
								   AbstractRemoteThread thread,
								   AbstractRemoteObject object);

	public void stepEvent(AbstractDebugSession session,
						  AbstractRemoteThread thread) throws Exception;

	public void canStopEvent(AbstractDebugSession session,
							AbstractRemoteThread thread);

	/**
	 * Sent once after a bulk change such as clearAllBreakpoints or disableAllBreakpoints, and
	 * after each enable or disable that changed the disabled list. enableBreakpoint and
	 * disableBreakpoint skip it when nothing changed.
	 */
	public void breakpointChange(AbstractDebugSession session);


	public void exceptionEvent(AbstractDebugSession session,
							   AbstractRemoteThread thread, String exceptionName) throws Exception;

	/**
	 * Sent once per bulk catch or ignore call, but catchAllExceptions sends one per known
	 * exception plus one more at the end.
	 */
	public void exceptionListChange(AbstractDebugSession session);

	public void traceEvent(AbstractDebugSession session, AbstractRemoteThread thread, boolean traceOn);

	public void printToOutput(AbstractDebugSession session,
							  String text);

	public void printToConsole(AbstractDebugSession session,
							   String text);

	public void debugStringEvent(AbstractDebugSession session,
								 AbstractRemoteThread thread, String text) throws Exception;

}
