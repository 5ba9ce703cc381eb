/*
 * Wraps a remote thread together with a cached list of its JDI stack frames and the index of the
 * selected frame, where 0 is the top frame. The list is read from the thread reference on first
 * use and kept until invalidate drops it and resets the index to 0. up and down move the index
 * only while the thread is suspended and only within the cached stack's bounds.
 */
package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.jdk12.model.RemoteThread;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;

import java.util.List;

/**
 * Encapsulate JDI ThreadReference and keep track of some extra info, such as
 * the current frame and a cached stack.
 */
class ThreadInfo {
	private final RemoteThread m_thread;
	private int m_currentFrameIndex = 0;
	private List m_stack = null;

	ThreadInfo(RemoteThread thread) {
		m_thread = thread;
	}

	RemoteThread getThread() {
		return m_thread;
	}

	boolean isAtBreakpoint() {
		return m_thread.atBreakpoint();
	}

	void setAtBreakpoint(boolean flag) {
		m_thread.setAtBreakpoint(flag);
	}

	int getCurrentFrameIndex() {
		return m_currentFrameIndex;
	}

	Location getCurrentLocation() throws IncompatibleThreadStateException {
		StackFrame frame = getCurrentFrame();
		return frame.location();
	}

	/**
	 * An empty stack gives null; otherwise the selected index is looked up in the cached list.
	 */
	StackFrame getCurrentFrame() throws IncompatibleThreadStateException {
		if (getStack().size() == 0) {
			return null;
		}
		return (StackFrame) getStack().get(m_currentFrameIndex);
	}

	StackFrame getFrame(int index) throws IncompatibleThreadStateException {
		if (getStack().size() == 0) {
			return null;
		}
		return (StackFrame) getStack().get(index);
	}

	/**
	 * JDI's frames() throws IncompatibleThreadStateException when the thread is not suspended, and
	 * that exception propagates to every caller.
	 */
	List getStack() throws IncompatibleThreadStateException {
		if (m_stack == null) {
			m_stack = m_thread.getThreadReference().frames();
		}
		return m_stack;
	}

	void invalidate() {
		m_currentFrameIndex = 0;
		m_stack = null;
	}

	private void assureSuspended() throws IncompatibleThreadStateException {
		if (!m_thread.isSuspended()) {
			throw new IncompatibleThreadStateException();
		}
	}

	/**
	 * Moves toward callers. Example: with index 0 and 3 frames, up(2) gives 2, while up(3) throws
	 * because 3 >= 3.
	 */
	void up(int nFrames) throws IncompatibleThreadStateException {
		assureSuspended();
		if (m_currentFrameIndex + nFrames >= getStack().size()) {
			throw new ArrayIndexOutOfBoundsException();
		} else {
			m_currentFrameIndex += nFrames;
		}
	}

	/**
	 * Moves back toward the top frame. Example: from index 2, down(2) gives 0, while down(3)
	 * throws because -1 < 0.
	 */
	void down(int nFrames) throws IncompatibleThreadStateException {
		assureSuspended();
		if (m_currentFrameIndex - nFrames < 0) {
			throw new ArrayIndexOutOfBoundsException();
		} else {
			m_currentFrameIndex -= nFrames;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ThreadInfo) {
			return m_thread.equals(((ThreadInfo) obj).getThread());
		} else {
			return false;
		}

	}
}
