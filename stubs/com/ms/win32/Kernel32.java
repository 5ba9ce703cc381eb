/*
 * Stand-in for the Microsoft VM's Win32 calls (com.ms.win32.Kernel32), which cannot be had here;
 * see README.md.
 */
package com.ms.win32;

public class Kernel32 {
	public static boolean SetEnvironmentVariable(String name, String value) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public static boolean CreateProcess(String applicationName, String commandLine,
			Object processAttributes, Object threadAttributes, boolean inheritHandles,
			int creationFlags, int environment, String currentDirectory,
			STARTUPINFO startupInfo, PROCESS_INFORMATION processInformation) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public static int ResumeThread(int thread) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}

	public static boolean TerminateProcess(int process, int exitCode) {
		throw new UnsupportedOperationException("stand-in not written yet");
	}
}
