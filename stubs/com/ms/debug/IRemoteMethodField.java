/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteMethodField extends IRemoteContainerField {
	/** LINEINFO entries in pc order. */
	IJavaEnumLINEINFO GetLineInfo();

	void SetBreakpoint(int pc);

	/** Throws ComFailException where no breakpoint is set. */
	void ClearBreakpoint(int pc);
}
