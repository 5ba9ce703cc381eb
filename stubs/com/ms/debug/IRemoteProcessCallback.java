/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

/**
 * A callback that throws ComSuccessException lets the thread run on; one that returns normally
 * leaves it stopped until Go, a Step or Resume.
 */
public interface IRemoteProcessCallback {
	void DebugStringEvent(IRemoteThread thread, String debugString);

	void CodeBreakpointEvent(IRemoteThread thread);

	void StepEvent(IRemoteThread thread);

	void ThreadCreateEvent(IRemoteThread thread);

	void ThreadDestroyEvent(IRemoteThread thread);

	void ThreadGroupCreateEvent(IRemoteThread thread, IRemoteThreadGroup threadGroup);

	void ClassLoadEvent(IRemoteThread thread, IRemoteClassField classField);

	void ClassUnloadEvent(IRemoteThread thread, IRemoteClassField classField);

	void LoadCompleteEvent(IRemoteThread thread);

	/** exceptionKind: 1 caught, 2 uncaught. */
	void ExceptionEvent(IRemoteThread thread, IRemoteClassField exceptionClass, int exceptionKind);

	void TraceEvent(IRemoteThread thread);

	void ProcessDestroyEvent(IRemoteThread thread);
}
