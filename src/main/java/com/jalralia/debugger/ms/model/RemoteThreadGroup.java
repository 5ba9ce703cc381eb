package com.jalralia.debugger.ms.model;

import com.ms.debug.IJavaEnumRemoteThread;
import com.ms.debug.IJavaEnumRemoteThreadGroup;
import com.ms.debug.IRemoteThread;
import com.ms.debug.IRemoteThreadGroup;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

import java.util.Vector;

/**
 * This class represents the ms indirection class
 */
public class RemoteThreadGroup extends AbstractRemoteThreadGroup {

    public boolean isObject() { return true;}
/**
 * Leaves object null, which getName and description report as "Default".
 */
public RemoteThreadGroup() {
    super();
}
public RemoteThreadGroup(IRemoteThreadGroup rtg) {
    super();

    object = rtg;
}
/**
 * returns the status of the thread group
 */
public String getStatus() throws Exception {
	return "";
}

public String getName() throws Exception {
    if (object == null)
        return "Default";
    return ((IRemoteThreadGroup) getObject()).GetName();
}
/**
 * returns a list of threads in this group
 *
 * NOTE: each RemoteThread gets the group's name as a string,
 * not the RemoteThreadGroup itself.
 *
 * @param recursive boolean (include contained groups)
 * @return Vector (of AbstractRemoteThreads)
 */
public Vector getThreads(boolean recursive) throws Exception {
    // the default group wraps no remote group, and holds no threads of its own
    if (object == null)
        return new Vector();
    IRemoteThreadGroup rtg = (IRemoteThreadGroup) getObject();
    IJavaEnumRemoteThread ret = rtg.GetThreads();
    Vector finalList = new Vector();

    try {
        // The enumeration ends at null. An exception stops the loop but keeps the threads gathered
        // so far.
        for (IRemoteThread t = ret.GetNext(); t != null; t = ret.GetNext()) {
            finalList.addElement(new RemoteThread(t,rtg.GetName(),false));
        }
    } catch (Exception e) {
    }

    if (recursive) {
        IJavaEnumRemoteThreadGroup groups = rtg.GetThreadGroups();

        try {
            IRemoteThreadGroup tg = groups.GetNext();

            while (tg != null) {
                RemoteThreadGroup rtg_new = new RemoteThreadGroup(tg);
                // Depth-first: a nested group's threads follow this group's own threads, each
                // tagged with its own group's name. A group that fails is passed over.
                try {
                    Vector v = rtg_new.getThreads(true);
                    for (int i = 0; i < v.size(); i++) {
                        finalList.addElement(v.elementAt(i));
                    }
                } catch (Exception e) {
                }
                tg = groups.GetNext();
            }
        } catch (Exception e) {
        }
    }
    return finalList;
}
public String description() throws Exception {
    if (object == null)
        return "Default";
    return "(com.ms.debug.IRemoteThreadGroup)" + getIDFrom(getObject().toString());
}
}
