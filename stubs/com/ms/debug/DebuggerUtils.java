/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;

public class DebuggerUtils {
	/**
	 * The debug manager of a host on which the setting com.ms.debug.processes lists a VM.
	 */
	public static IRemoteDebugManager ConnectToRemoteDebugManager(String host) {
		RemoteJavaDebugManager manager = new RemoteJavaDebugManager(host);
		if (manager.addresses().isEmpty())
			throw new ComFailException("No debug manager on " + host);
		return manager;
	}
}
