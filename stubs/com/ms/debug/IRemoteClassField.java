/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteClassField extends IRemoteContainerField {
	/** Null at the top of the hierarchy. */
	IRemoteClassField GetSuperclass();

	IJavaEnumRemoteField GetInterfaces();

	/** The dotted name of the source file without its extension, such as a.b.C. */
	String GetFileName();

	String GetSourceFileName();
}
