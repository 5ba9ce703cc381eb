/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.StackFrame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A method. Its members are this (kind 0x4000), its arguments (0x2000) and its locals (0x1000).
 */
class JdiMethodField extends JdiField implements IRemoteMethodFieldEx {
	final Method method;

	JdiMethodField(JdiProcess process, Method method, IRemoteContainerField container) {
		super(process, method.name(),
				method.signature().substring(method.signature().indexOf(')') + 1),
				method.returnTypeName(), 16, method.modifiers(), method, container);
		this.method = method;
	}

	public IJavaEnumRemoteField GetFields(int kind, int modifiers, String name) {
		Vector members = new Vector();
		if (!method.isStatic())
			members.addElement(new JdiField(process, "this", method.declaringType().signature(),
					method.declaringType().name(), 0x4000 | 1, 0, null, this));
		try {
			for (Iterator i = method.variables().iterator(); i.hasNext();) {
				LocalVariable variable = (LocalVariable)i.next();
				members.addElement(new JdiField(process, variable.name(), variable.signature(),
						variable.typeName(), (variable.isArgument() ? 0x2000 : 0x1000)
						| kindOf(variable.signature()), 0, variable, this));
			}
		} catch (AbsentInformationException e) {
			// compiled without local variable information: this alone
		}
		return JdiEnum.fields(members, kind, modifiers, name);
	}

	public IJavaEnumLINEINFO GetLineInfo() {
		List locations;
		try {
			locations = new ArrayList(method.allLineLocations());
		} catch (AbsentInformationException e) {
			throw new ComFailException("No line information for " + name);
		}
		Collections.sort(locations, new Comparator() {
			public int compare(Object a, Object b) {
				return Long.compare(((Location)a).codeIndex(), ((Location)b).codeIndex());
			}
		});
		Vector lines = new Vector();
		for (Iterator i = locations.iterator(); i.hasNext();) {
			Location location = (Location)i.next();
			LINEINFO line = new LINEINFO();
			line.offPC = (int)location.codeIndex();
			line.iLine = location.lineNumber();
			lines.addElement(line);
		}
		return new JdiEnum.Lines(lines);
	}

	private Location location(int pc) {
		Location location = method.locationOfCodeIndex(pc);
		if (location == null)
			throw new ComFailException("No code at pc " + pc + " in " + name);
		return location;
	}

	public void SetBreakpoint(int pc) {
		process.setBreakpoint(location(pc));
	}

	public void ClearBreakpoint(int pc) {
		process.clearBreakpoint(location(pc));
	}

	/**
	 * The pcs where JDI finds the variable visible: each pc of the method is tried in a frame
	 * that stands at that pc.
	 */
	public void GetScope(IRemoteField field, int[] offset, int[] length) {
		Object variable = ((JdiField)field).mirror;
		int first = -1;
		int last = -1;
		byte[] code = method.bytecodes();
		for (int pc = 0; pc < code.length; pc++) {
			Location location = method.locationOfCodeIndex(pc);
			if (location != null && (variable == null
					|| ((LocalVariable)variable).isVisible(frameAt(location)))) {
				if (first < 0)
					first = pc;
				last = pc;
			}
		}
		offset[0] = first;
		// If no pc is visible, first and last stay -1, giving offset -1 and length 0; otherwise
		// the length is last minus first, so a variable visible at pcs 4 to 9 gives offset 4 and
		// length 5.
		length[0] = last - first;
	}

	/**
	 * A proxy StackFrame that answers only location and virtualMachine, which is what
	 * LocalVariable.isVisible reads to check the pc against the variable's scope; any other call
	 * throws UnsupportedOperationException.
	 */
	private static StackFrame frameAt(final Location location) {
		return (StackFrame)Proxy.newProxyInstance(StackFrame.class.getClassLoader(),
				new Class[] {StackFrame.class}, new InvocationHandler() {
			public Object invoke(Object proxy, java.lang.reflect.Method called, Object[] args) {
				if (called.getName().equals("location"))
					return location;
				if (called.getName().equals("virtualMachine"))
					return location.virtualMachine();
				throw new UnsupportedOperationException(called.getName());
			}
		});
	}
}
