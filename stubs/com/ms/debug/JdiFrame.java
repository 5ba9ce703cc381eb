/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Value;

/**
 * The frame at a depth of a thread, which is also its method object: its type is the method, read
 * from a running thread too, and it reads the method's this, arguments and locals, and its class's
 * static fields.
 */
class JdiFrame implements IRemoteStackFrame, IRemoteContainerObject {
	final JdiThread thread;
	final int depth;

	JdiFrame(JdiThread thread, int depth) {
		this.thread = thread;
		this.depth = depth;
	}

	private StackFrame frame() {
		try {
			return thread.tref.frame(depth);
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		}
	}

	private Location location() {
		return thread.read(() -> thread.tref.frame(depth).location());
	}

	public IRemoteContainerObject GetMethodObject() {
		return this;
	}

	public int GetPC() {
		return (int)location().codeIndex();
	}

	public IRemoteStackFrame GetCallingFrame() {
		return depth + 1 < thread.read(() -> thread.tref.frameCount()) ? new JdiFrame(thread, depth + 1) : null;
	}

	public IRemoteField GetType() {
		Location location = location();
		return new JdiMethodField(thread.process, location.method(),
				new JdiClassField(thread.process, location.declaringType()));
	}

	public IRemoteObject GetFieldObject(IRemoteField field) {
		JdiField variable = (JdiField)field;
		try {
			StackFrame frame = frame();
			Value value;
			if ((variable.kind & 0x4000) != 0)
				value = frame.thisObject();
			else if (variable.mirror instanceof LocalVariable)
				value = frame.getValue((LocalVariable)variable.mirror);
			else
				value = JdiObject.read((Field)variable.mirror, null);
			return thread.process.value(variable, value);
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		}
	}
}
