package com.jalralia.debugger.model;

import java.util.Vector;

/**
 * Base for thread groups. Threads come back as an untyped Vector.
 */
public abstract class AbstractRemoteThreadGroup extends AbstractRemoteObject {

    /**
     Return a Vector of all the threads held in the thread group
    */
    public abstract Vector getThreads(boolean recursive)
        throws Exception;
}
