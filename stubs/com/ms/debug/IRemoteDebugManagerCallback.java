/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

/**
 * A callback that throws ComSuccessException lets the thread run on; one that returns normally
 * leaves it stopped until Go, a Step or Resume.
 */
public interface IRemoteDebugManagerCallback {
	void ProcessCreateEvent(IRemoteProcess processNew, IRemoteProcess processParent);
}
