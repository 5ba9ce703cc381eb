/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteContainerObject extends IRemoteObject {
	/** Throws ComFailException when the value can not be read, or is a null reference. */
	IRemoteObject GetFieldObject(IRemoteField field);
}
