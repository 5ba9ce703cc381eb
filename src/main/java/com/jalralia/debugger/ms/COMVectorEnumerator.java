/*
 * Walks a COMVector's elements from index zero up to its elementCount, reading elementData
 * directly. nextElement holds the vector's lock and throws NoSuchElementException once past the
 * end.
 */
package com.jalralia.debugger.ms;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class COMVectorEnumerator implements Enumeration{
	COMVector vector;
	int count;


	public Object nextElement() {
		synchronized (vector) {
			if (count < vector.elementCount){
				return vector.elementData[count++];
			}
		}
		throw new NoSuchElementException("VectorEnumerator");
	}



	COMVectorEnumerator(COMVector v) {
		vector = v;
		count   = 0;
	}



	public boolean hasMoreElements() {
		if (count >= vector.elementCount)
			return false;
		else
			return true;
	}
}
