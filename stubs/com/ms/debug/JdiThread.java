/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A thread of the debuggee. Besides the Suspend calls, it counts the events that left it stopped;
 * Go, a Step or Resume lets it run on.
 */
class JdiThread implements IRemoteThreadEx {
	final JdiProcess process;
	final ThreadReference tref;
	/** Suspend calls not yet resumed. */
	private int suspends;
	/** Events that stopped the thread and that it has not run on from. */
	private int stops;
	/** Whether ThreadCreateEvent has told of it. */
	boolean announced;
	/** A range step runs while the pc stays from rangeStart to rangeEnd in this method and depth. */
	private Method rangeMethod;
	private int rangeDepth;
	private int rangeStart;
	private int rangeEnd;

	JdiThread(JdiProcess process, ThreadReference tref) {
		this.process = process;
		this.tref = tref;
	}

	public String GetName() {
		return tref.name();
	}

	public IRemoteThreadGroup GetThreadGroup() {
		return tref.threadGroup() == null ? null : new JdiThreadGroup(process, tref.threadGroup());
	}

	public IRemoteStackFrame GetCurrentFrame() {
		return read(() -> tref.frameCount()) > 0 ? new JdiFrame(this, 0) : null;
	}

	/** Reads the stack; a running thread is held while it is read. */
	<T> T read(Callable<T> reading) {
		boolean running = !tref.isSuspended();
		try {
			if (running)
				tref.suspend();
			return reading.call();
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		} finally {
			if (running)
				tref.resume();
		}
	}

	public synchronized int GetSuspendCount() {
		return suspends;
	}

	public synchronized void Suspend() {
		tref.suspend();
		suspends++;
	}

	public synchronized void Resume() {
		if (suspends > 0) {
			suspends--;
			tref.resume();
		}
	}

	/** An event stopped the thread. */
	synchronized void stop() {
		stops++;
	}

	synchronized boolean isStopped() {
		return stops > 0;
	}

	public synchronized void Go() {
		if (stops > 0) {
			stops--;
			tref.resume();
		}
	}

	public void Step() {
		step(StepRequest.STEP_MIN, StepRequest.STEP_OVER, 0, -1);
	}

	public void StepIn() {
		step(StepRequest.STEP_MIN, StepRequest.STEP_INTO, 0, -1);
	}

	public void StepOut() {
		step(StepRequest.STEP_LINE, StepRequest.STEP_OUT, 0, -1);
	}

	public void RangeStep(int startPC, int endPC) {
		step(StepRequest.STEP_MIN, StepRequest.STEP_OVER, startPC, endPC);
	}

	public void RangeStepIn(int startPC, int endPC) {
		step(StepRequest.STEP_MIN, StepRequest.STEP_INTO, startPC, endPC);
	}

	private void step(int size, int depth, int startPC, int endPC) {
		try {
			rangeMethod = tref.frame(0).location().method();
			rangeDepth = tref.frameCount();
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		}
		rangeStart = startPC;
		rangeEnd = endPC;
		EventRequestManager erm = process.vm.eventRequestManager();
		for (Iterator i = new ArrayList(erm.stepRequests()).iterator(); i.hasNext();) {
			StepRequest request = (StepRequest)i.next();
			if (request.thread().equals(tref))
				erm.deleteEventRequest(request);
		}
		JdiProcess.request(erm.createStepRequest(tref, size, depth));
		Go();
	}

	/** Whether a step that stopped at location has to go on. */
	boolean inRange(Location location) {
		try {
			return location.method().equals(rangeMethod) && tref.frameCount() == rangeDepth
					&& location.codeIndex() >= rangeStart && location.codeIndex() <= rangeEnd;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Throws a ThreadDeath into the thread. A thread that an event stopped, this one or another,
	 * makes it in the debuggee.
	 */
	public void Destroy() {
		JdiThread invoker = isStopped() ? this : process.stoppedThread();
		if (invoker == null)
			throw new ComFailException("No thread is stopped by an event to make a ThreadDeath");
		try {
			VirtualMachine vm = process.vm;
			ClassType classType = (ClassType)vm.classesByName("java.lang.Class").get(0);
			List args = new ArrayList();
			args.add(vm.mirrorOf("java.lang.ThreadDeath"));
			args.add(vm.mirrorOf(true));
			args.add(null);
			ClassObjectReference deathClass = (ClassObjectReference)classType.invokeMethod(
					invoker.tref, classType.concreteMethodByName("forName",
					"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"), args,
					ClassType.INVOKE_SINGLE_THREADED);
			ClassType deathType = (ClassType)deathClass.reflectedType();
			ObjectReference death = deathType.newInstance(invoker.tref,
					deathType.concreteMethodByName("<init>", "()V"), new ArrayList(),
					ClassType.INVOKE_SINGLE_THREADED);
			tref.stop(death);
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		}
	}

	public int GetThreadId() {
		return (int)tref.uniqueID();
	}

	public boolean equals(Object o) {
		return o instanceof JdiThread && tref.equals(((JdiThread)o).tref);
	}

	public int hashCode() {
		return tref.hashCode();
	}
}
