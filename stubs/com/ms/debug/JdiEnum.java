/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComSuccessException;

import java.util.Vector;

/**
 * The stand-in's enumerations, one class a kind over a vector of items.
 */
class JdiEnum {
	private final Vector items;
	private int next;

	JdiEnum(Vector items) {
		this.items = items;
	}

	public int GetCount() {
		return items.size();
	}

	/** The next item, or null past the end. */
	Object nextItem() {
		return next < items.size() ? items.elementAt(next++) : null;
	}

	/**
	 * The fields that share a bit with kind and with modifiers, where those are non-zero, and
	 * carry the name, where it is non-null.
	 */
	static Fields fields(Vector all, int kind, int modifiers, String name) {
		Vector matching = new Vector();
		for (int i = 0; i < all.size(); i++) {
			IRemoteField field = (IRemoteField)all.elementAt(i);
			if ((kind == 0 || (field.GetKind() & kind) != 0)
					&& (modifiers == 0 || (field.GetModifiers() & modifiers) != 0)
					&& (name == null || name.equals(field.GetName())))
				matching.addElement(field);
		}
		return new Fields(matching);
	}

	static class Fields extends JdiEnum implements IJavaEnumRemoteField {
		Fields(Vector items) {
			super(items);
		}

		public IRemoteField GetNext() {
			return (IRemoteField)nextItem();
		}
	}

	static class Objects extends JdiEnum implements IJavaEnumRemoteObject {
		Objects(Vector items) {
			super(items);
		}

		public IRemoteObject GetNext() {
			return (IRemoteObject)nextItem();
		}
	}

	static class Processes extends JdiEnum implements IJavaEnumRemoteProcess {
		Processes(Vector items) {
			super(items);
		}

		public IRemoteProcess GetNext() {
			return (IRemoteProcess)nextItem();
		}
	}

	static class Threads extends JdiEnum implements IJavaEnumRemoteThread {
		Threads(Vector items) {
			super(items);
		}

		public IRemoteThread GetNext() {
			return (IRemoteThread)nextItem();
		}
	}

	static class ThreadGroups extends JdiEnum implements IJavaEnumRemoteThreadGroup {
		ThreadGroups(Vector items) {
			super(items);
		}

		public IRemoteThreadGroup GetNext() {
			return (IRemoteThreadGroup)nextItem();
		}
	}

	static class Lines extends JdiEnum implements IJavaEnumLINEINFO {
		Lines(Vector items) {
			super(items);
		}

		public void GetNext(LINEINFO info) {
			LINEINFO line = (LINEINFO)nextItem();
			if (line == null)
				throw new ComSuccessException();
			info.offPC = line.offPC;
			info.iLine = line.iLine;
		}
	}
}
