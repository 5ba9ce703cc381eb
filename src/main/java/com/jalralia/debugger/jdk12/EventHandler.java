package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.DebugListener;
import com.jalralia.debugger.jdk12.model.RemoteObject;
import com.jalralia.debugger.jdk12.model.RemoteThread;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;

/**
 * This class processes incoming JDI events and dispatches them to the debug
 * listener.
 */
class EventHandler implements Runnable {
	DebugSession m_session;
	DebugListener m_listener;
	Thread m_thread;
    /**
     * Volatile because shutdown() clears it from another thread while run() polls it.
     */
    volatile boolean m_connected = true; // Connected to VM
    /**
     * Guarded by this object's monitor; set only at the end of run() and waited on by shutdown().
     */
    boolean m_completed = false; // Completed the processing of events

	EventHandler(DebugSession session) {
		m_session = session;
		m_listener = m_session.getListener();
		// The handler thread starts during construction, so the session must already supply its VM
		// and listener.
		m_thread = new Thread(this, "DebuggerEventHandler");
		m_thread.start();
	}

	synchronized void shutdown() {
		// Clearing the flag ends the loop in run(); the interrupt unblocks a pending
		// queue.remove().
		m_connected = false;
		m_thread.interrupt();

		// Make sure event handler is finished before we shutdown
		while (!m_completed)
			try {
				// Waits until run() sets m_completed; interrupts are swallowed and the wait
				// repeats.
				wait();
			} catch (InterruptedException ie) {
			}

		try {
			// The listener hears of the close only after event processing has stopped; its
			// failures are printed, not propagated.
			m_listener.closedSession(m_session);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Run the event handling thread. As long as we are connected, get event
	 * sets off the queue and dispatch the events within them.
	 */
	@Override
	public void run() {
		EventQueue queue = m_session.getVM().eventQueue();
		EventSet eventset = null;
		EventIterator it = null;
		Event event = null;

		// While we are connected, allow the VM to run
		while (m_connected) {
			try {
				// If necessary, get the next EventSet
				if (eventset == null) {
					// Blocks until one or more events arrive
					eventset = queue.remove();
					it = eventset.eventIterator();
				}

				// One handler returning true keeps the whole set suspended. For example, a
				// ClassPrepare (false) and a Breakpoint (true) in one set leave the VM stopped.
				boolean resumeStoppedApp = true;

				// Pick up next event; don't re-fetch current event.
				while (it.hasNext()) {
					event = it.nextEvent();

					// Dispatch event and enable any suspend policy
					resumeStoppedApp &= !handleEvent(event);
				}

				// Done processing the EventSet
				eventset = null;
				event = null;

				// Resume the VM as needed
				if (resumeStoppedApp) {
					m_session.getVM().resume();
				}
			} catch (InterruptedException exc) {
				/* out of queue.remove() */
			} catch (VMDisconnectedException discExc) {
				// Drains the queue until a disconnect clears m_connected.
				handleDisconnectedException();
			} catch (Exception ex) {
				System.out
						.println("Unexpected exception handling debugger event: "
								+ event);
				ex.printStackTrace();
			} catch (Error err) {
				System.out.println("Unexpected error handling debugger event: "
						+ event);
				err.printStackTrace();
			}
		}
		
		synchronized(this) {
			m_completed = true;
			notifyAll();
		}
	}

	/**
	 * Handle an incoming JDI event.
	 */
	private boolean handleEvent(Event event) {
		boolean suspend;

		if (event instanceof ExceptionEvent) {
			suspend = exceptionEvent((ExceptionEvent) event);
		} else if (event instanceof BreakpointEvent) {
			suspend = breakpointEvent((BreakpointEvent) event);
		} else if (event instanceof WatchpointEvent) {
			suspend = fieldWatchEvent((WatchpointEvent) event);
		} else if (event instanceof StepEvent) {
			suspend = stepEvent((StepEvent) event);
		} else if (event instanceof MethodEntryEvent) {
			suspend = methodEntryEvent((MethodEntryEvent) event);
		} else if (event instanceof MethodExitEvent) {
			suspend = methodExitEvent((MethodExitEvent) event);
		} else if (event instanceof ClassPrepareEvent) {
			suspend = classPrepareEvent((ClassPrepareEvent) event);
		} else if (event instanceof ClassUnloadEvent) {
			suspend = classUnloadEvent((ClassUnloadEvent) event);
		} else if (event instanceof ThreadStartEvent) {
			suspend = threadStartEvent((ThreadStartEvent) event);
		} else if (event instanceof ThreadDeathEvent) {
			suspend = threadDeathEvent((ThreadDeathEvent) event);
		} else if (event instanceof VMStartEvent) {
			suspend = vmStartEvent((VMStartEvent) event);
		} else {
			// Everything not matched above, including VMDeath and VMDisconnect, ends up here.
			suspend = handleExitEvent(event);
		}
		return suspend;
	}

	/**
	 * A VMDeathEvent is usually followed by a VMDisconnectEvent. In such a case
	 * we only want to report the death and not the disconnect, so we remember
	 * whether the machine has died.
	 */
	private boolean vmDied = false;

	/**
	 * Handle an Exit Event
	 * 
	 */
	private boolean handleExitEvent(Event event) {
		if (event instanceof VMDeathEvent) {
			vmDied = true;
			return vmDeathEvent(event);
		} else if (event instanceof VMDisconnectEvent) {
			// A disconnect always ends the run loop, and the VM is not resumed.
			m_connected = false;
			if (!vmDied) {
				vmDisconnectEvent(event);
			}
			return false;

		}
		// Unrecognised events never ask for suspension.
		return false;
	}

	/**
	 * Loops until a VMDisconnectEvent clears m_connected. Only exit events are acted on; all other
	 * events in these sets are dropped.
	 */
	synchronized void handleDisconnectedException() {
		/*
		 * A VMDisconnectedException has happened while dealing with another
		 * event. We need to flush the event queue, dealing only with exit
		 * events (VMDeath, VMDisconnect) so that we terminate correctly.
		 */
		EventQueue queue = m_session.getVM().eventQueue();
		while (m_connected) {
			try {
				EventSet eventSet = queue.remove();
				EventIterator iter = eventSet.eventIterator();
				while (iter.hasNext()) {
					handleExitEvent(iter.next());
				}
			} catch (InterruptedException exc) {
				// ignore
			}
		}
	}

	private ThreadInfo setCurrentThread(ThreadReference tr, boolean invalidate) {
		if (invalidate) {
			// Drops the cached stacks of all threads before switching.
			m_session.invalidateThreads();
		}
		return m_session.setCurrentThread(tr);
	}

	/***
	 * The VM has started. Make its thread current and report the new process;
	 * the VM stays suspended.
	 */
	private boolean vmStartEvent(VMStartEvent event) {
		setCurrentThread(event.thread(), true);
		m_listener.processCreateEvent(m_session);
		// Returning true leaves the VM suspended after start until something resumes it.
		return true;
	}

	private boolean breakpointEvent(BreakpointEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		// Records which thread stopped; returning true keeps the VM suspended.
		m_session.setBreakpointThread(tinfo);
		m_session.breakpointEvent(event);
		m_listener.breakpointEvent(m_session, tinfo.getThread());
		return true;
	}

	private boolean methodEntryEvent(MethodEntryEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		m_listener.traceEvent(m_session, tinfo.getThread(), true);
		// Trace events are reported but never stop the VM.
		return false;
	}

	private boolean methodExitEvent(MethodExitEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		m_listener.traceEvent(m_session, tinfo.getThread(), false);
		return false;
	}

	private boolean fieldWatchEvent(WatchpointEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		RemoteObject obj = new RemoteObject(event.object());
		m_listener.dataBreakpointEvent(m_session, tinfo.getThread(), obj);
		return true;
	}

	private boolean stepEvent(StepEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		m_session.setBreakpointThread(tinfo);

		// Listener failures are ignored; the VM stays suspended either way.
		try {
			m_listener.stepEvent(m_session, tinfo.getThread());
		} catch (Exception ex) {
		}
		return true;
	}

	/***
	 * A new class has been loaded. Set all requested breakpoints before we let
	 * any thread run.
	 */
	private boolean classPrepareEvent(ClassPrepareEvent event) {
		ReferenceType reftype = event.referenceType();

		// Resolve event requests
		m_session.resolve(reftype, true);

		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		m_session.handleClassPrepareEvent(event);
		m_listener.classLoadEvent(m_session, tinfo.getThread(), reftype.name());

		return false;
	}

	private boolean classUnloadEvent(ClassUnloadEvent event) {
		// A class unload carries no thread, so the listener gets a wrapper around null.
		RemoteThread thread = new RemoteThread(null);
		m_listener.classUnloadEvent(m_session, thread, event.className());
		return false;
	}

	private boolean exceptionEvent(ExceptionEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		boolean suspend = false;
		try {
			String type = event.exception().referenceType().name();
			// Only registered exception types suspend; all others let the VM run on.
			boolean notify = m_session.isRegisteredException(type);
			if (notify) {
				m_session.setBreakpointThread(tinfo);
				m_listener.exceptionEvent(m_session, tinfo.getThread(), type);
				suspend = true;
			}
		} catch (Exception ex) {
			// If the exception type cannot be read, no thread is marked and the VM resumes.
			m_session.setBreakpointThread(null);
			suspend = false;
		}
		return suspend;
	}

	private boolean threadStartEvent(ThreadStartEvent event) {
		ThreadInfo tinfo = setCurrentThread(event.thread(), false);
		m_listener.threadCreateEvent(m_session, tinfo.getThread());
		return false;
	}

	private boolean threadDeathEvent(ThreadDeathEvent event) {
		ThreadReference tref = event.thread();
		ThreadInfo tinfo = null;
		try {
			// getThreadInfo may throw NullPointerException during shutdown; tinfo then stays null.
			tinfo = m_session.getThreadInfo(tref);
		}
		catch(NullPointerException npe) {
			// might get threadDeath during shutdown
		}

		ThreadInfo current = m_session.getCurrentThreadInfo();
		if (current != null && current.getThread().equals(tref)) {
			// A dying thread cannot stay current; clear it and drop the cached stacks.
			setCurrentThread((ThreadReference) null, true);
		}

		RemoteThread thread;
		// Prefer the existing wrapper so the listener gets the same object it saw before.
		if (tinfo != null)
			thread = tinfo.getThread();
		else
			thread = new RemoteThread(tref);

		try {
			m_listener.threadDeathEvent(m_session, thread);
		} catch (Exception ex) {
			System.out.println("Unexpected exception handling debugger event: "
					+ event);
			ex.printStackTrace();
		}

		// Runs after the listener, even if the listener threw.
		m_session.invalidateThreads();
		return false;
	}

	/**
	 * Process the event. Notify the listener that the VM has quit.
	 */
	public boolean vmDeathEvent(Event event) {
		m_listener.quitEvent(m_session);
		return false;
	}

	/**
	 * Process the event. Notify the listener that the process is gone.
	 */
	public boolean vmDisconnectEvent(Event event) {
		try {
			m_listener.processDestroyEvent(m_session, null);
		} catch (Exception ex) {
		}
		return false;
	}
}
