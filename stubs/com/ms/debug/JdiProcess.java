/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.ms.com.ComSuccessException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A debuggee VM, driven through JDI. A thread reads its events and hands each to the callback;
 * a callback that returns normally leaves the event's thread stopped. For a launched VM, two more
 * threads hand each line it writes to DebugStringEvent.
 */
class JdiProcess implements IRemoteProcess, Runnable {
	private static final int GROUP_CREATE = 0;
	private static final int THREAD_CREATE = 1;
	private static final int THREAD_DESTROY = 2;
	private static final int CLASS_LOAD = 3;
	private static final int CLASS_UNLOAD = 4;
	private static final int LOAD_COMPLETE = 5;
	private static final int BREAKPOINT = 6;
	private static final int STEP = 7;
	private static final int TRACE = 8;
	private static final int CAUGHT = 9;
	private static final int UNCAUGHT = 10;
	private static final int DEBUG_STRING = 11;
	private static final int DESTROY = 12;

	final VirtualMachine vm;
	/** The launched child, or null when attached. */
	private final Process child;
	/** For a launched VM, the class whose loading completes the start. */
	private final String startClass;
	private volatile IRemoteProcessCallback callback;
	/** ThreadReference to JdiThread. */
	private final Hashtable threads = new Hashtable();
	/** The thread groups told of, by ThreadGroupReference. */
	private final Hashtable groups = new Hashtable();
	/** The classes told of, by signature, for ClassUnloadEvent. */
	private final Hashtable classes = new Hashtable();
	/** Location to its BreakpointRequest. */
	private final Hashtable breakpoints = new Hashtable();
	private EventRequest trace;
	private final Vector readers = new Vector();
	private boolean destroyed;

	/** Asks JDI for the events the callbacks tell of. */
	JdiProcess(VirtualMachine vm, Process child, String startClass) {
		this.vm = vm;
		this.child = child;
		this.startClass = startClass;
		EventRequestManager erm = vm.eventRequestManager();
		request(erm.createClassPrepareRequest());
		request(erm.createThreadStartRequest());
		request(erm.createThreadDeathRequest());
		request(erm.createExceptionRequest(null, true, true));
		EventRequest unload = erm.createClassUnloadRequest();
		unload.setSuspendPolicy(EventRequest.SUSPEND_NONE);
		unload.enable();
	}

	static void request(EventRequest request) {
		request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		request.enable();
	}

	static ComFailException fail(Exception e) {
		if (e instanceof ComFailException)
			return (ComFailException)e;
		return new ComFailException(e.toString());
	}

	/**
	 * Starts handing on events. With replay, the threads and classes the VM has already are told
	 * of first, as a VM that is only starting has them.
	 */
	void start(boolean replay) {
		if (replay) {
			for (Iterator i = vm.allThreads().iterator(); i.hasNext();)
				announce(thread((ThreadReference)i.next()));
			for (Iterator i = vm.allClasses().iterator(); i.hasNext();) {
				ReferenceType type = (ReferenceType)i.next();
				if (type.isPrepared() && !(type instanceof ArrayType))
					call(CLASS_LOAD, null, loaded(type));
			}
		}
		daemon(this, "JDI events");
		if (child != null) {
			read(child.getInputStream());
			read(child.getErrorStream());
		}
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void read(final InputStream stream) {
		readers.addElement(daemon(new Runnable() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(stream));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine())
						call(DEBUG_STRING, null, line);
				} catch (IOException e) {
					// the child is gone
				}
			}
		}, "debuggee output"));
	}

	public void run() {
		try {
			while (true)
				handle(vm.eventQueue().remove());
		} catch (InterruptedException e) {
			// ends the events
		} catch (VMDisconnectedException e) {
			// ends the events
		}
		destroy();
	}

	/** Hands on each event of the set; its thread runs on unless a callback left it stopped. */
	private void handle(EventSet set) {
		JdiThread thread = null;
		boolean stop = false;
		for (EventIterator i = set.eventIterator(); i.hasNext();) {
			Event event = i.nextEvent();
			if (event instanceof VMStartEvent)
				continue; // the VM stays suspended until ResumeThread
			if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) {
				destroy();
				continue;
			}
			if (event instanceof ClassUnloadEvent) {
				Object type = classes.remove(((ClassUnloadEvent)event).classSignature());
				if (type != null)
					call(CLASS_UNLOAD, null, type);
				continue;
			}
			ThreadReference tref = event instanceof LocatableEvent ? ((LocatableEvent)event).thread()
					: event instanceof ThreadStartEvent ? ((ThreadStartEvent)event).thread()
					: event instanceof ThreadDeathEvent ? ((ThreadDeathEvent)event).thread()
					: ((ClassPrepareEvent)event).thread();
			if (thread == null) {
				thread = thread(tref);
				thread.stop();
			}
			if (event instanceof ThreadDeathEvent) {
				if (thread.announced)
					stop |= call(THREAD_DESTROY, thread, null);
				threads.remove(tref);
				continue;
			}
			if (event instanceof StepEvent) {
				if (thread.inRange(((StepEvent)event).location()))
					continue;
				vm.eventRequestManager().deleteEventRequest(event.request());
			}
			stop |= announce(thread);
			if (event instanceof ClassPrepareEvent) {
				ReferenceType type = ((ClassPrepareEvent)event).referenceType();
				stop |= call(CLASS_LOAD, thread, loaded(type));
				if (type.name().equals(startClass))
					stop |= call(LOAD_COMPLETE, thread, null);
			} else if (event instanceof BreakpointEvent) {
				stop |= call(BREAKPOINT, thread, null);
			} else if (event instanceof StepEvent) {
				stop |= call(STEP, thread, null);
			} else if (event instanceof MethodEntryEvent) {
				stop |= call(TRACE, thread, null);
			} else if (event instanceof ExceptionEvent) {
				ExceptionEvent exception = (ExceptionEvent)event;
				stop |= call(exception.catchLocation() != null ? CAUGHT : UNCAUGHT, thread,
						new JdiClassField(this, exception.exception().referenceType()));
			}
		}
		if (thread != null && !stop)
			thread.Go();
	}

	/**
	 * Tells of a thread the first time it is seen, and of its group the first time one of the
	 * group's threads is. Returns whether a callback left the thread stopped.
	 */
	private boolean announce(JdiThread thread) {
		ThreadGroupReference group = thread.tref.threadGroup();
		if (thread.announced || callback == null || group == null)
			return false;
		thread.announced = true;
		boolean stop = false;
		if (!groups.containsKey(group)) {
			JdiThreadGroup created = new JdiThreadGroup(this, group);
			groups.put(group, created);
			stop = call(GROUP_CREATE, thread, created);
		}
		return call(THREAD_CREATE, thread, null) | stop;
	}

	private JdiClassField loaded(ReferenceType type) {
		JdiClassField field = new JdiClassField(this, type);
		classes.put(type.signature(), field);
		return field;
	}

	/** Calls one callback. Returns true when it returned normally, leaving the thread stopped. */
	private boolean call(int event, JdiThread thread, Object arg) {
		IRemoteProcessCallback cb = callback;
		if (cb == null)
			return false;
		try {
			switch (event) {
			case GROUP_CREATE:
				cb.ThreadGroupCreateEvent(thread, (IRemoteThreadGroup)arg);
				break;
			case THREAD_CREATE:
				cb.ThreadCreateEvent(thread);
				break;
			case THREAD_DESTROY:
				cb.ThreadDestroyEvent(thread);
				break;
			case CLASS_LOAD:
				cb.ClassLoadEvent(thread, (IRemoteClassField)arg);
				break;
			case CLASS_UNLOAD:
				cb.ClassUnloadEvent(thread, (IRemoteClassField)arg);
				break;
			case LOAD_COMPLETE:
				cb.LoadCompleteEvent(thread);
				break;
			case BREAKPOINT:
				cb.CodeBreakpointEvent(thread);
				break;
			case STEP:
				cb.StepEvent(thread);
				break;
			case TRACE:
				cb.TraceEvent(thread);
				break;
			case CAUGHT:
			case UNCAUGHT:
				cb.ExceptionEvent(thread, (IRemoteClassField)arg, event - CAUGHT + 1);
				break;
			case DEBUG_STRING:
				cb.DebugStringEvent(thread, (String)arg);
				break;
			case DESTROY:
				cb.ProcessDestroyEvent(thread);
				break;
			}
			return true;
		} catch (ComSuccessException e) {
			return false;
		} catch (RuntimeException e) {
			e.printStackTrace(); // a failing callback lets the thread run on
			return false;
		}
	}

	/** Tells once that the VM is gone, after the last line it wrote. */
	private void destroy() {
		synchronized (this) {
			if (destroyed)
				return;
			destroyed = true;
		}
		for (int i = 0; i < readers.size(); i++) {
			try {
				((Thread)readers.elementAt(i)).join(5000);
			} catch (InterruptedException e) {
				break;
			}
		}
		call(DESTROY, null, null);
	}

	synchronized JdiThread thread(ThreadReference tref) {
		JdiThread thread = (JdiThread)threads.get(tref);
		if (thread == null) {
			thread = new JdiThread(this, tref);
			threads.put(tref, thread);
		}
		return thread;
	}

	/** A thread that an event left stopped, or null. */
	synchronized JdiThread stoppedThread() {
		for (Iterator i = threads.values().iterator(); i.hasNext();) {
			JdiThread thread = (JdiThread)i.next();
			if (thread.isStopped())
				return thread;
		}
		return null;
	}

	/** The field that names a type: the class, when it is loaded. */
	IRemoteField type(String signature, String typeName) {
		if (signature.charAt(0) == 'L') {
			List types = vm.classesByName(typeName);
			if (!types.isEmpty())
				return new JdiClassField(this, (ReferenceType)types.get(0));
		}
		return new JdiField(this, typeName, signature, typeName, JdiField.kindOf(signature), 0, null,
				null);
	}

	/** The value read through slot; a null reference can not be read. */
	IRemoteObject value(JdiField slot, Value value) {
		if (value == null)
			throw new ComFailException(slot.name + " is null");
		return JdiObject.of(this, slot, value);
	}

	synchronized void setBreakpoint(Location location) {
		if (breakpoints.containsKey(location))
			return;
		EventRequest request = vm.eventRequestManager().createBreakpointRequest(location);
		request(request);
		breakpoints.put(location, request);
	}

	synchronized void clearBreakpoint(Location location) {
		EventRequest request = (EventRequest)breakpoints.remove(location);
		if (request == null)
			throw new ComFailException("No breakpoint at " + location);
		vm.eventRequestManager().deleteEventRequest(request);
	}

	public void RegisterCallback(IRemoteProcessCallback callback) {
		this.callback = callback;
	}

	/** Ends the connection; the VM runs on without a debugger. */
	public void Detach() {
		callback = null;
		try {
			vm.dispose();
		} catch (VMDisconnectedException e) {
			// already gone
		}
	}

	public synchronized void TraceMethods(int flag) {
		if (trace != null)
			vm.eventRequestManager().deleteEventRequest(trace);
		trace = null;
		if (flag != 0) {
			trace = vm.eventRequestManager().createMethodEntryRequest();
			request(trace);
		}
	}

	public IRemoteClassField FindClass(String name) {
		List types = vm.classesByName(name);
		if (types.isEmpty() || !((ReferenceType)types.get(0)).isPrepared())
			throw new ComFailException("Class " + name + " is not loaded");
		return new JdiClassField(this, (ReferenceType)types.get(0));
	}

	/** Every thread group of the VM, each before its subgroups. */
	public IJavaEnumRemoteThreadGroup GetThreadGroups() {
		Vector all = new Vector();
		addGroups(vm.topLevelThreadGroups(), all);
		return new JdiEnum.ThreadGroups(all);
	}

	private void addGroups(List list, Vector all) {
		for (Iterator i = list.iterator(); i.hasNext();) {
			ThreadGroupReference group = (ThreadGroupReference)i.next();
			all.addElement(new JdiThreadGroup(this, group));
			addGroups(group.threadGroups(), all);
		}
	}

	/** An object whose type holds the loaded classes as its fields. */
	public IRemoteContainerObject GetGlobalContainerObject() {
		final JdiField globals = new JdiField(this, "<globals>", null, null, 0, 0, null, null) {
			public IJavaEnumRemoteField GetFields(int kind, int modifiers, String name) {
				List types = name == null ? vm.allClasses() : vm.classesByName(name);
				Vector loaded = new Vector();
				for (Iterator i = types.iterator(); i.hasNext();) {
					ReferenceType type = (ReferenceType)i.next();
					if (!(type instanceof ArrayType))
						loaded.addElement(new JdiClassField(JdiProcess.this, type));
				}
				return JdiEnum.fields(loaded, kind, modifiers, null);
			}
		};
		return new IRemoteContainerObject() {
			public IRemoteField GetType() {
				return globals;
			}

			public IRemoteObject GetFieldObject(IRemoteField field) {
				throw new ComFailException("A class has no value");
			}
		};
	}
}
