/*
 * Describes a breakpoint either by line number or by method name with an optional list of argument
 * type names, and turns it into a JDI breakpoint request once the target ReferenceType is known.
 * resolveEventRequest gets a Location from getLocation, which uses findMatchingMethod and
 * compareArgTypes for method breakpoints or the class's line table for line breakpoints. It then
 * creates the request with the suspend policy and enabled state held by EventRequestSpec.
 * Resolution failures surface as exceptions that errorMessageFor turns into user text. equals and
 * hashCode use the same four fields, so specs can serve as hash keys.
 */
package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.Iterator;
import java.util.List;

class BreakpointSpec
    extends EventRequestSpec {
    private final boolean debug = false;

    /**
     * A non-null method name is what makes this a method breakpoint; line breakpoints leave it
     * null.
     */
    private String m_methodname = null;
    /**
     * Null means no argument list was given, which differs from an empty list: an empty list
     * matches only a no-argument overload.
     */
    private List m_methodargs = null;
    /**
     * Zero for method breakpoints.
     */
    private int m_linenumber;

    BreakpointSpec( ReferenceTypeSpec refspec, int linenumber) {
        super(refspec);
        m_linenumber = linenumber;
    }

    BreakpointSpec(ReferenceTypeSpec refspec, String method, List methodargs)
        throws MalformedMemberNameException {
        super(refspec);
        m_methodname = method;
        m_methodargs = methodargs;
        m_linenumber = 0;
        // Plain identifiers plus <init> and <clinit> are accepted; anything else throws
        // MalformedMemberNameException.
        if (!isValidMethodName(method)) {
            throw new MalformedMemberNameException(method);
        }
    }

    void notifyListener(AbstractDebugSession session, DebugListener listener) {
        listener.breakpointChange(session);
    }

    EventRequest resolveEventRequest(ReferenceType refType)
        throws AmbiguousMethodException,
        InvalidTypeException,
        NoSuchMethodException,
        LineNotFoundException {
        // Interfaces and arrays are not ClassType, so they are rejected here, and errorMessageFor
        // has a message for this case.
        if (!(refType instanceof ClassType)) {
            throw new InvalidTypeException();
        }
        Location location = getLocation((ClassType) refType);
        EventRequestManager erm =
            refType.virtualMachine().eventRequestManager();
        EventRequest bp = erm.createBreakpointRequest(location);
        // The request is configured before it is returned and is enabled only if this spec is
        // enabled.
        bp.setSuspendPolicy(m_suspendPolicy);
        bp.setEnabled(isEnabled());
        return bp;
    }

    String getMethodName() {
        return m_methodname;
    }

    int getLineNumber() {
        return m_linenumber;
    }

    List getMethodArgs() {
        return m_methodargs;
    }

    boolean isMethodBreakpoint() {
        return m_methodname != null;
    }

    public int hashCode() {
        return (m_refspec.hashCode() + m_linenumber +
                ( (m_methodname != null) ?
                 m_methodname.hashCode() : 0) +
                ( (m_methodargs != null) ?
                 m_methodargs.hashCode() : 0));
    }

    public boolean equals(Object obj) {
        if (obj instanceof BreakpointSpec) {
            BreakpointSpec breakpoint = (BreakpointSpec) obj;
            // A null method name or argument list is equal only to null.
            return ( ( (m_methodname != null) ?
                      m_methodname.equals(breakpoint.getMethodName()) :
                      m_methodname == breakpoint.getMethodName()) &&
                    ( (m_methodargs != null) ?
                     m_methodargs.equals(breakpoint.getMethodArgs()) :
                     m_methodargs == breakpoint.getMethodArgs()) &&
                    m_refspec.equals(breakpoint.getReferenceTypeSpec()) &&
                    m_linenumber == breakpoint.getLineNumber());
        }
        return false;
    }

    String errorMessageFor(Exception e) {
        // Each resolution failure maps to its own message; any other exception falls back to the
        // base class text.
        if (e instanceof AmbiguousMethodException) {
            return new StringBuffer().append("Method ").append(m_methodname).
                append(
                " is overloaded; specify arguments").toString();
        }
        else if (e instanceof NoSuchMethodException) {
            return new StringBuffer().append("No method ").append(m_methodname).
                append(" in ").append(m_refspec).toString();
        }
        else if (e instanceof LineNotFoundException) {
            return new StringBuffer().append("No code at line ").append(
                m_linenumber).append(" in ")
                .append(m_refspec).toString();
        }
        else if (e instanceof InvalidTypeException) {
            return new StringBuffer().append("Breakpoints can be located only in classes. ").
                append(m_refspec).
                append(" is an interface or array").toString();
        }
        else {
            return super.errorMessageFor(e);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(m_refspec.toString());
        // Method breakpoints print as type.name, or type.name(a,b) when argument names were given;
        // line breakpoints print as type:line, e.g. type:42. Error text from the base class is
        // appended after that.
        if (isMethodBreakpoint()) {
            buffer.append('.');
            buffer.append(m_methodname);
            if (m_methodargs != null) {
                Iterator iter = m_methodargs.iterator();
                boolean first = true;
                buffer.append('(');
                while (iter.hasNext()) {
                    if (!first) {
                        buffer.append(',');
                    }
                    buffer.append( (String) iter.next());
                    first = false;
                }
                buffer.append(")");
            }
        }
        else {
            buffer.append(':');
            buffer.append(m_linenumber);
        }
        if (m_errortext != null) {
            buffer.append(" Error. ");
            buffer.append(m_errortext);
        }
        return buffer.toString();
    }

    private Location getLocation(ClassType classtype) throws
        AmbiguousMethodException,
        NoSuchMethodException, LineNotFoundException {
        Location location = null;
        if (isMethodBreakpoint()) {
            Method method = findMatchingMethod(classtype);
            // A method breakpoint is placed at the location JDI reports for the method itself.
            location = method.location();
        }
        else {
            try {
                // Only the first location JDI reports for the line is used. A line with no code, a
                // location without a method, or a class without line number information each
                // becomes a LineNotFoundException.
                List locs = classtype.locationsOfLine(m_linenumber);
                if (locs.isEmpty()) {
                    throw new LineNotFoundException();
                }
                location = (Location) locs.get(0);
                if (location.method() == null) {
                    throw new LineNotFoundException();
                }
            }
            catch (AbsentInformationException e) { // no line number information available
                throw new LineNotFoundException();
            }
        }

        return location;
    }

    private boolean isValidMethodName(String s) {
        return isJavaIdentifier(s) || // Covered general method name case
            s.equals("<init>") || // Constructor case
            s.equals("<clinit>"); // Static initializer case
    }

    private boolean compareArgTypes(Method method, List nameList) {
        // Check for same number of args.
        List argTypeNames = method.argumentTypeNames();
        if (argTypeNames.size() != nameList.size()) {
            return false;
        }

        // Check arg types, in order.  If any aren't equal, the signatures differ.
        for (int i = 0; i < argTypeNames.size(); i++) {
            String comp1 = (String) argTypeNames.get(i);
            String comp2 = (String) nameList.get(i);
            if (!comp1.equals(comp2)) {
                return false;
            }
        }
        return true;
    }

    private Method findMatchingMethod(ClassType classtype) throws
        AmbiguousMethodException, NoSuchMethodException {
        // Counts the methods JDI lists for this class whose name matches; when an argument list
        // was given, the first overload whose argument types match ends the loop.
        Iterator iter = classtype.methods().iterator();
        Method firstMatch = null;
        Method exactMatch = null;
        int matchCount = 0;

        while (iter.hasNext()) {
            Method candidate = (Method) iter.next();
            if (candidate.name().equals(m_methodname)) {
                if (++matchCount == 1) {
                    firstMatch = candidate;
                }

                // If an argument list was specified, try to match it.
                if ( (m_methodargs != null) &&
                    (compareArgTypes(candidate, m_methodargs))) {
                    //Ok, found an exact match
                    exactMatch = candidate;
                    break;
                }
            }
        }

        // An exact argument match wins. With no argument list, a single method of that name is
        // used and two or more throw AmbiguousMethodException. With an argument list but no exact
        // match, NoSuchMethodException is thrown even when the name matched. So foo(int) and
        // foo(String) with no list given is ambiguous, while the list [long] matches neither and
        // reports no such method.
        Method method = null;

        if (exactMatch != null) {
            // Found exactly matching method.
            method = exactMatch;
        }
        else if ( (m_methodargs == null) && (matchCount > 0)) {
            // Without an argument list, only a single method of that name is unambiguous.
            if (matchCount == 1) {
                method = firstMatch;
            }
            else {
                throw new AmbiguousMethodException();
            }
        }
        else {
            // We never found a methodname match.
            throw new NoSuchMethodException(m_methodname);
        }
        return method;
    }
}
