/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteDebugManager {
	void RegisterCallback(IRemoteDebugManagerCallback callback);

	/** Delivers ProcessCreateEvent for the process pid, which runs startClass. */
	void RequestCreateEvent(String startClass, int pid);

	IJavaEnumRemoteProcess GetActiveProcesses();

	void Detach();
}
