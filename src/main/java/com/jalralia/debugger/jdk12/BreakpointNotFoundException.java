/*
 * Exception carrying the BreakpointSpec that was not found; its message is that spec's toString
 * text.
 */
package com.jalralia.debugger.jdk12;

class BreakpointNotFoundException extends Exception {

    BreakpointSpec m_bpspec;

    public BreakpointNotFoundException(BreakpointSpec bpspec) {
        super(bpspec.toString());
        m_bpspec = bpspec;
    }

    public BreakpointSpec getBreakpointSpec() {
        return m_bpspec;
    }
}
