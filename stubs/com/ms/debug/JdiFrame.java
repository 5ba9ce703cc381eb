/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Value;

/**
 * The frame at a depth of a suspended thread, which is also its method object: its type is the
 * method, and it reads the method's this, arguments and locals, and its class's static fields.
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

	public IRemoteContainerObject GetMethodObject() {
		return this;
	}

	public int GetPC() {
		return (int)frame().location().codeIndex();
	}

	public IRemoteStackFrame GetCallingFrame() {
		try {
			return depth + 1 < thread.tref.frameCount() ? new JdiFrame(thread, depth + 1) : null;
		} catch (Exception e) {
			throw JdiProcess.fail(e);
		}
	}

	public IRemoteField GetType() {
		StackFrame frame = frame();
		return new JdiMethodField(thread.process, frame.location().method(),
				new JdiClassField(thread.process, frame.location().declaringType()));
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
