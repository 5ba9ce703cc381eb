/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteContainerField extends IRemoteField {
	/** Filters by kind bits and modifier bits when non-zero, and by name when non-null. */
	IJavaEnumRemoteField GetFields(int kind, int modifiers, String name);
}
