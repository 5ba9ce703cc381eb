/*
 * Stand-in for the Microsoft VM's COM support (com.ms.com), which cannot be had here; see
 * README.md.
 */
package com.ms.com;

public class ComLib {
	/**
	 * True when both references denote one remote thing. The stand-in's objects compare the JDI
	 * mirrors they wrap in equals.
	 */
	public static boolean isEqualUnknown(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
