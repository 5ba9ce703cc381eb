/*
 * Wraps a remote thread group and lists its threads as new RemoteThread wrappers on each call.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.jdk12.ThreadIterator;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

import java.util.Iterator;
import java.util.Vector;

public class RemoteThreadGroup extends AbstractRemoteThreadGroup {
  public RemoteThreadGroup(ThreadGroupReference tgref) {
    object = tgref;
  }

	public String getName() throws Exception {
    ThreadGroupReference tgref = (ThreadGroupReference)getObject();
    return tgref.name();
	}

	public String getStatus() throws Exception {
    return "";
	}

	public String description() throws Exception {
    ThreadGroupReference tgref = (ThreadGroupReference)getObject();
    return tgref.toString();
	}

  public Vector getThreads(boolean recurse) throws Exception {
    ThreadGroupReference tgref = (ThreadGroupReference)getObject();
    Vector threads = new Vector();
    Iterator ti;

    // Without recurse, only the threads directly in this group are returned.
    if (recurse)
      ti = new ThreadIterator(tgref);
    else
      ti = tgref.threads().iterator();

    // Fresh wrappers start with the breakpoint flag cleared, so a flag set on a wrapper from an
    // earlier call does not carry over.
    while (ti.hasNext())
      threads.add(new RemoteThread((ThreadReference)ti.next()));
    return threads;
	}


}
