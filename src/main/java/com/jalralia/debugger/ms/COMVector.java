package com.jalralia.debugger.ms;

import com.ms.com.ComLib;

import java.util.Enumeration;

/**
 * A growable vector of COM references. Elements are matched with ComLib.isEqualUnknown, since two
 * interface references can denote the same remote object.
 */
public class COMVector {
	Object[] elementData;
	int elementCount;

	public COMVector(int initialCapacity) {
		elementData = new Object[initialCapacity];
	}

	public synchronized void addElement(Object obj) {
		if (elementCount == elementData.length) {
			Object[] larger = new Object[elementCount * 2 + 1];
			System.arraycopy(elementData, 0, larger, 0, elementCount);
			elementData = larger;
		}
		elementData[elementCount++] = obj;
	}

	private synchronized int indexOf(Object obj) {
		for (int i = 0; i < elementCount; i++) {
			if (ComLib.isEqualUnknown(obj, elementData[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Removes the first matching element and reports whether there was one.
	 */
	public synchronized boolean removeElement(Object obj) {
		int i = indexOf(obj);
		if (i < 0)
			return false;
		System.arraycopy(elementData, i + 1, elementData, i, elementCount - i - 1);
		elementData[--elementCount] = null;
		return true;
	}

	public boolean contains(Object obj) {
		return indexOf(obj) >= 0;
	}

	public synchronized Object elementAt(int index) {
		if (index >= elementCount)
			throw new ArrayIndexOutOfBoundsException(index);
		return elementData[index];
	}

	public int size() {
		return elementCount;
	}

	public Enumeration elements() {
		return new COMVectorEnumerator(this);
	}
}
