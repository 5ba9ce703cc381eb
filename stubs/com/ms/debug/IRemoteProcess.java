/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteProcess {
	void RegisterCallback(IRemoteProcessCallback callback);

	void Detach();

	/** 1 reports each method entry through TraceEvent, 0 stops that. */
	void TraceMethods(int flag);

	/** Throws ComFailException for a class the VM has not loaded. */
	IRemoteClassField FindClass(String name);

	IJavaEnumRemoteThreadGroup GetThreadGroups();

	/** Its type is a container field that holds the loaded classes. */
	IRemoteContainerObject GetGlobalContainerObject();
}
