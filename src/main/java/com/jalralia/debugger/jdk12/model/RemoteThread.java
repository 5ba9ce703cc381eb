/*
 * Wraps a JDI thread for display and control. It adds a breakpoint flag that callers set and an
 * inherited suspend counter kept by suspend and resume, and getStatus combines both with the
 * thread's own state.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteThread;
import com.sun.jdi.ThreadReference;

public class RemoteThread extends AbstractRemoteThread {
  /**
   * Set from outside through setAtBreakpoint. atBreakpoint also reports true whenever the VM says
   * the thread is at a breakpoint.
   */
  private boolean m_atbreakpoint;

  public RemoteThread(ThreadReference thread) {
    object = thread;
  }

  public ThreadReference getThreadReference() {
    return (ThreadReference)getObject();
  }

  public String getName() {
    return getThreadReference().name();
  }

  public String description() {
    // A thread named main with unique ID 255 is shown as "main (ff)".
    String tid = Long.toHexString(getThreadReference().uniqueID());
    return getName()+" ("+tid+")";
  }

  public boolean isSuspended() {
    return getThreadReference().isSuspended();
  }

  public int suspendCount() throws Exception {
    return getThreadReference().suspendCount();
  }

  public void suspend() {
    getThreadReference().suspend();
    debugSuspend++;
  }

  public void resume() {
    getThreadReference().resume();
    // The counter never goes below zero, even if resume is called more often than suspend.
    if (debugSuspend > 0)
      debugSuspend--;
  }

  public String getStatus() {
    ThreadReference tref = getThreadReference();
    // A breakpoint takes precedence over suspension, which takes precedence over the raw status
    // code. Codes outside 0 to 4 give "unknown".
    if (atBreakpoint())
      return "at breakpoint";
    if (tref.suspendCount() > 0)
      return "suspended";
    int status = tref.status();
    switch (status) {
      case 0:
        return "zombie";
      case 1:
        return "running";
      case 2:
        return "sleeping";
      case 3:
        return "wait monitor";
      case 4:
        return "waiting";
      default:
        return "unknown";
    }
  }

  public boolean atBreakpoint() {
    if (getThreadReference().isAtBreakpoint())
      return true;
    return m_atbreakpoint;
  }

  public void setAtBreakpoint(boolean flag) {
    m_atbreakpoint = flag;
  }

  public boolean isWaiting() {
    int status = getThreadReference().status();
    if (status == ThreadReference.THREAD_STATUS_WAIT)
      return true;
    if (status == ThreadReference.THREAD_STATUS_MONITOR)
      return true;
    return false;
  }

  public boolean equals(Object obj) {
    ThreadReference tref = getThreadReference();
    // Equal to another wrapper, or to a bare ThreadReference, for the same thread.
    if (obj instanceof RemoteThread)
      return tref.equals(((RemoteThread)obj).getThreadReference());
    if (obj instanceof ThreadReference)
      return tref.equals(obj);
    return false;
  }

}
