package com.jalralia.debugger.ms.model;

import com.ms.com.ComLib;
import com.ms.debug.IRemoteMethodField;
import com.ms.debug.IRemoteThread;
import com.ms.debug.IRemoteThreadEx;
import com.jalralia.debugger.model.AbstractRemoteThread;

/**
 * The atBreakpoint flag is held locally and set by callers; it is never read from the remote
 * thread.
 */
public class RemoteThread extends AbstractRemoteThread {
    private boolean atBreakpoint=false;
public RemoteThread(IRemoteThread thread, boolean atBreakpoint) {
    super();
    this.atBreakpoint = atBreakpoint;
    object = thread;
}
public RemoteThread(IRemoteThread thread, String groupName, boolean atBreakpoint) {
    super();
    this.atBreakpoint = atBreakpoint;
    object = thread;
    this.groupName = groupName;
}

/**
 * returns the atBreakpoint state of the thread
 */
public boolean atBreakpoint() throws Exception {
    return atBreakpoint;
}
public void atBreakpoint(boolean state) throws Exception {
     atBreakpoint = state;
}
/**
 * returns "class>method" for the current frame
 */
public String currentSignature() {
    IRemoteThread t = (IRemoteThread)this.getObject();
    // Built from the current frame's method, e.g. class Foo and method bar give "Foo>bar".
    IRemoteMethodField m = (IRemoteMethodField)t.GetCurrentFrame().GetMethodObject().GetType();
	return m.GetContainer().GetName()+">"+m.GetName();
}
/**
 * returns the suspended state of the thread
 * @return bool
 */
public boolean isSuspended() throws Exception {
    IRemoteThread t = (IRemoteThread)this.getObject();
    // Only a positive suspend count counts as suspended.
    if (t.GetSuspendCount() <= 0)
        return false;
    else
        return true;
}
/**
 * compares two AbstractRemoteThreads
 * @return boolean
 * @param t AbstractRemoteThread
 */
public boolean equals(AbstractRemoteThread t) {
    // Overloads rather than overrides equals(Object). Equality is COM identity of the two remote
    // threads, not Java reference identity.
    return ComLib.isEqualUnknown(t.getObject(),this.getObject());

}
/**
 * returns the status of the thread
 */
public String getStatus() throws Exception {
    IRemoteThread t = (IRemoteThread)this.getObject();
    int count = t.GetSuspendCount();

    // Breakpoint state wins over suspension. isWaiting is always false, so the fallback is
    // "running".
    if (atBreakpoint())
        return "break";
    else if (isSuspended())
        return  "suspended("+count+")";
    else if (isWaiting())
        return "wait";
    else return "running";
}
/**
 * returns the name of the thread
 */
public String getName() throws Exception {
    return ((IRemoteThread) getObject()).GetName();
}
/**
 * returns the name of the class the thread is currently in
 */
public String currentClassName() {
	IRemoteMethodField m = (IRemoteMethodField)((IRemoteThread)this.getObject()).GetCurrentFrame().GetMethodObject().GetType();
	return m.GetContainer().GetName();
}
/**
 * returns the name of the method the thread is currently in
 */
public String currentMethodName() {
	return ((IRemoteMethodField)((IRemoteThread)this.getObject()).GetCurrentFrame().GetMethodObject().GetType()).GetName();
}
/**
 * returns the description of the thread.
 * @return String
 */
public String description() throws Exception {
    IRemoteThread t = (IRemoteThread)getObject();
    String tid;
    if (t instanceof IRemoteThreadEx) {
        IRemoteThreadEx te = (IRemoteThreadEx)t;
        // A thread ID is only available through IRemoteThreadEx, e.g. ID 255 gives "TID:0xff".
        tid = "TID:0x" + Integer.toHexString(te.GetThreadId());
    } else {
         tid = "TID:Unknown";
    }
	return getName() + " (" + tid + ")   " + getStatus();
}
public boolean isWaiting() throws Exception {
    return false;
}
}
