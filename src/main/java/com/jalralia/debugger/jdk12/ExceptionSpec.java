/*
 * Asks JDI to report throws of one exception class, both caught and uncaught, with one request per
 * matching loaded type; two specs are equal when they name the same class.
 */
package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;

/**
 * Specification for an exception event.
 * 
 */
class ExceptionSpec extends EventRequestSpec {
	ExceptionSpec(ReferenceTypeSpec refspec) {
		super(refspec);
	}

	@Override
	void notifyListener(AbstractDebugSession session, DebugListener listener) {
		listener.exceptionListChange(session);
	}

	@Override
	EventRequest resolveEventRequest(ReferenceType refType) {
		EventRequestManager erm = refType.virtualMachine()
				.eventRequestManager();
		ExceptionRequest exreq = erm.createExceptionRequest(refType, true, true);
		// A new request copies the spec's current enabled state, because setEnabled only reaches
		// requests that are already cached.
		exreq.setEnabled(isEnabled());
		return exreq;
	}

	/**
	 * Hashing agrees with equals, since both depend only on the class name in the reference type
	 * spec.
	 */
	public int hashCode() {
		return m_refspec.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof ExceptionSpec) {
			ExceptionSpec es = (ExceptionSpec) obj;
			return m_refspec.equals(es.getReferenceTypeSpec());
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return this.m_refspec.toString();
	}
}
