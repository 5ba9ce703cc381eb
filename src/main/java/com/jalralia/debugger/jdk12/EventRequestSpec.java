/*
 * Turns a request tied to one class name into JDI event requests, one per loaded reference type
 * that matches, and caches them in a synchronized map keyed by that type. Subclasses supply
 * resolveEventRequest to build the JDI request and notifyListener to report changes, while resolve
 * decides when to build one. setEnabled and delete then act on every cached request together.
 * After resolution fails with an IllegalArgumentException or a checked exception, m_errortext is
 * set and later resolve calls build nothing new.
 */
package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The specification of an event request, resolved into JDI event requests for
 * each matching reference type.
 */
abstract class EventRequestSpec {
	int m_suspendPolicy = EventRequest.SUSPEND_ALL;

	protected final ReferenceTypeSpec m_refspec;
	protected String m_errortext;
	private Map m_resolved; // ReferenceType --> EventRequest
	private boolean m_enabled = false;

	EventRequestSpec(ReferenceTypeSpec refSpec) {
		m_refspec = refSpec;
		m_resolved = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * @return the ReferenceTypeSpec for this EventRequestSpec
	 */
	ReferenceTypeSpec getReferenceTypeSpec() {
		return m_refspec;
	}

	abstract void notifyListener(AbstractDebugSession session,
			DebugListener listener);

	abstract EventRequest resolveEventRequest(ReferenceType refType)
			throws Exception;

	/**
	 * Returns null when the type does not match, or when an earlier failure set m_errortext and
	 * nothing is cached for it; otherwise returns the cached request or builds and caches a new
	 * one.
	 */
	EventRequest resolve(ReferenceType refType) throws Exception {
		EventRequest theRequest = null;

		if (m_refspec.matches(refType)) {
			if (!m_resolved.isEmpty()) {
				theRequest = (EventRequest) m_resolved.get(refType);
			}
			if (theRequest == null && m_errortext == null) {
				try {
					// resolveEventRequest implemented in subclass
					theRequest = resolveEventRequest(refType);
					m_resolved.put(refType, theRequest);
				} catch (Exception ex) {
					// Request not set, error reported to caller
					m_errortext = errorMessageFor(ex);
					// errorMessageFor throws any RuntimeException other than
					// IllegalArgumentException itself, so such exceptions leave before m_errortext
					// is set and this rethrow is not reached.
					throw ex;
				}
			}
		}
		return theRequest;
	}

	/**
	 * Cached requests change only when the state really flips, but the flag is stored even with
	 * nothing cached, so a request built later can copy it through isEnabled.
	 */
	void setEnabled(boolean value) {
		if ((m_enabled != value) && (m_resolved.size() > 0)) {
			// Iterating a view of a synchronizedMap needs the map's own lock held by hand, or a
			// concurrent resolve could break the iteration.
			synchronized (m_resolved) {
				Iterator eri = m_resolved.values().iterator();
				while (eri.hasNext()) {
					EventRequest er = (EventRequest) eri.next();
					er.setEnabled(value);
				}
			}
		}
		m_enabled = value;
	}

	boolean isEnabled() {
		return m_enabled;
	}

	void delete() {
		// You can't do anything with an EventRequest once it is deleted,
		// so change state to indicate we no longer manage it.
		if (m_resolved.size() > 0) {
			synchronized (m_resolved) {
				Iterator eri = m_resolved.values().iterator();
				// The request manager is taken from the first request's VM and used for all the
				// rest; clearing the map afterwards lets a later resolve build fresh requests.
				EventRequest er = (EventRequest) eri.next();
				EventRequestManager erm = er.virtualMachine()
						.eventRequestManager();
				erm.deleteEventRequest(er);
				while (eri.hasNext()) {
					er = (EventRequest) eri.next();
					erm.deleteEventRequest(er);
				}
				m_resolved.clear();
			}
		}
	}

	protected boolean isJavaIdentifier(String s) {
		if (s.length() == 0) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: an IllegalArgumentException gives "Invalid command syntax", a NullPointerException
	 * is rethrown, and an IOException gives the internal-error text followed by this spec's
	 * toString.
	 */
	String errorMessageFor(Exception e) {
		if (e instanceof IllegalArgumentException) {
			return "Invalid command syntax";
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		return "Internal error; unable to set" + this;
	}

}
