/*
 * Stand-in for the Microsoft VM's Win32 structures (com.ms.win32), which cannot be had here; see
 * README.md. Kernel32.CreateProcess fills it; the handles are the child's process id.
 */
package com.ms.win32;

public class PROCESS_INFORMATION {
	public int hProcess;
	public int hThread;
	public int dwProcessId;
}
