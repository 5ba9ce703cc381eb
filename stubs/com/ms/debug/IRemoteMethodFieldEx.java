/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteMethodFieldEx extends IRemoteMethodField {
	/** The code range, offset[0] to offset[0] + length[0], where the variable is live. */
	void GetScope(IRemoteField field, int[] offset, int[] length);
}
