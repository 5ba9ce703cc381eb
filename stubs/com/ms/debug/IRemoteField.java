/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteField {
	String GetName();

	/** Kind bits: 1 class, 2 primitive, 4 array, 16 method, 0x1000 local, 0x2000 argument, 0x4000 this. */
	int GetKind();

	/** java.lang.reflect.Modifier bits. */
	int GetModifiers();

	/** The field naming this one's type. */
	IRemoteField GetType();

	IRemoteContainerField GetContainer();
}
