/*
 * Stand-in for the Microsoft VM's Win32 structures (com.ms.win32), which cannot be had here; see
 * README.md. Kernel32.CreateProcess reads none of it.
 */
package com.ms.win32;

public class STARTUPINFO {
}
