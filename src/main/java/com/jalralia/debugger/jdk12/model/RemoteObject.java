/*
 * Base node for a remote object reference, with empty name, status and description defaults; the
 * wrapped reference may be null, as ArrayElement passes.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.sun.jdi.ObjectReference;

public class RemoteObject extends AbstractRemoteObject {
  public RemoteObject(ObjectReference obj) {
    object = obj;
  }

  public String getName() throws Exception {
    return "";
  }
  
	public String getStatus() throws Exception {
    return "";
	}

  public String description() throws Exception {
    return "";
  }

}
