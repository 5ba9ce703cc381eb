package com.jalralia.debugger.model;

/**
 Abstract class to help track Remote Threads
*/
public abstract class AbstractRemoteThread extends AbstractRemoteObject {

    /**
     The Name of the group that this thread is in
    */
	public String          groupName;
	/**
	 * Reported by debugSuspendCount. It stays 0 unless a subclass assigns it.
	 */
	protected int          debugSuspend;

	/**
	 * Returns the name of the thread's group.
	 */
	public String groupName() {
		// May return null. getGroupName substitutes a placeholder instead.
		return groupName;
	}

	/**
	 * Returns the name of the thread's group.
	 */
	public String getGroupName() {
        // Never returns null: a missing group name becomes "<No group name>".
        if (groupName == null)
            return "<No group name>";
            
		return groupName;
	}

    /**
    Returns the current signature of the thread	
    */
	public String currentSignature() {
		return ("");
	}

    /**
     Returns whether the thread is suspended
    */
	public abstract boolean isSuspended()
        throws Exception;

	/**
	 * Returns how many times the thread has been suspended.
	 */
	public int debugSuspendCount()
        throws Exception
    {
		return debugSuspend;
	}

    /**
     Returns the status string of the threads.
    */
    public abstract String getStatus()
        throws Exception;

    /**
     Returns whether the thread is at a breakpoint
    */
	public abstract boolean atBreakpoint()
        throws Exception;

    /**
     Returns the _current_method_name of the thread
    */
	public String currentMethodName() {
		return "";
	}

    /**
     Returns the _current_class_name of the thread
    */
	public String currentClassName() {
		return "";
	}

    /**
     Returns whether the thread is waiting
    */
	public abstract boolean isWaiting()
    throws Exception;

}
