/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It declares what the ms engine calls and hands the work on to JDI; see README.md.
 */
package com.ms.debug;

public interface IRemoteThread {
	String GetName();

	IRemoteThreadGroup GetThreadGroup();

	IRemoteStackFrame GetCurrentFrame();

	/** How often Suspend was called more than Resume. */
	int GetSuspendCount();

	void Suspend();

	void Resume();

	/** Lets a thread that a callback left stopped run on. */
	void Go();

	void Step();

	void StepIn();

	void StepOut();

	/** Runs until the pc leaves startPC to endPC, over calls. */
	void RangeStep(int startPC, int endPC);

	/** Runs until the pc leaves startPC to endPC, into calls. */
	void RangeStepIn(int startPC, int endPC);

	void Destroy();
}
