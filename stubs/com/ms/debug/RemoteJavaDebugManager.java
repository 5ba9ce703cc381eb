/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public class RemoteJavaDebugManager implements IRemoteDebugManager {
	public void RegisterCallback(IRemoteDebugManagerCallback callback) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public void RequestCreateEvent(String startClass, int pid) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public IJavaEnumRemoteProcess GetActiveProcesses() {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public void Detach() {
		throw new UnsupportedOperationException("stand-in not written yet");
	}
}
