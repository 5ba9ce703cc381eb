/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

import java.util.Iterator;
import java.util.Vector;

class JdiThreadGroup implements IRemoteThreadGroup {
	final JdiProcess process;
	final ThreadGroupReference group;

	JdiThreadGroup(JdiProcess process, ThreadGroupReference group) {
		this.process = process;
		this.group = group;
	}

	public String GetName() {
		return group.name();
	}

	public IJavaEnumRemoteThread GetThreads() {
		Vector threads = new Vector();
		for (Iterator i = group.threads().iterator(); i.hasNext();)
			threads.addElement(process.thread((ThreadReference)i.next()));
		return new JdiEnum.Threads(threads);
	}

	public IJavaEnumRemoteThreadGroup GetThreadGroups() {
		Vector groups = new Vector();
		for (Iterator i = group.threadGroups().iterator(); i.hasNext();)
			groups.addElement(new JdiThreadGroup(process, (ThreadGroupReference)i.next()));
		return new JdiEnum.ThreadGroups(groups);
	}

	public boolean equals(Object o) {
		return o instanceof JdiThreadGroup && group.equals(((JdiThreadGroup)o).group);
	}

	public int hashCode() {
		return group.hashCode();
	}
}
