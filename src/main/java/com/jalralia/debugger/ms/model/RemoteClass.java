/*
 * Wraps a remote class field for the debugger model, taking its name and description from that
 * field and finding members by name. The static dumpOn pair writes a text listing of a class: its
 * superclass, its interfaces, then one line per member through RemoteField.dumpOn, closed by a
 * brace. The PrintStream form renders into a string buffer first and prints it in one call.
 */
package com.jalralia.debugger.ms.model;

import com.ms.debug.IJavaEnumRemoteField;
import com.ms.debug.IRemoteClassField;
import com.ms.debug.IRemoteField;
import com.jalralia.debugger.model.AbstractRemoteValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class RemoteClass extends RemoteObject {
    public RemoteClass (IRemoteClassField obj) {
		object = obj;
	}

    /**
     * Fetches the members with GetFields(15, 0, null) and counts down from the enumerator's
     * reported count, comparing each name to id. The first match is wrapped in a bare RemoteObject
     * whose object is the member field itself. Null means no member has that name.
     */
    public AbstractRemoteValue getFieldNamed(String id)
    throws Exception
    {
        IRemoteClassField classfield = (IRemoteClassField)object;
        IJavaEnumRemoteField fields = classfield.GetFields(15, 0, null);
        int i = fields.GetCount();

        while (i > 0) {
            IRemoteField member = fields.GetNext();

            if (id.equals(member.GetName())) {
                RemoteObject obj = new RemoteObject();
                obj.object = member;
                return obj;
            }
            i--;
        }

        return null;
    }

    /**
     Returns the name of the object
    */
	public String getName()
    throws Exception
    {
        IRemoteField classField = (IRemoteField)getObject();
		return classField.GetName();
	}

    /**
     Pretty print out the object to out
    */
    public void printOn(PrintStream out) {
        out.println(object == null ? "null" : object.toString());
    }

    /**
    Dump the object on out
    */
    public static void dumpOn(IRemoteClassField object, PrintStream out)
        throws Exception
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		dumpOn(object, pw);
		out.print(sw.toString());
	}

    public static void dumpOn(IRemoteClassField object, PrintWriter out)
        throws Exception
    {
        IRemoteClassField superfld;
        IJavaEnumRemoteField children;

        out.write("    superclass = ");
        superfld = object.GetSuperclass();
        // A class with no superclass gets the literal text null in place of a name.
        out.write(superfld == null ? "null" : superfld.GetName());
        out.write(System.getProperty("line.separator"));

        children = object.GetInterfaces();
        if (children.GetCount() > 0) {
            out.write("    interfaces:");
            // All interface names go on a single line, each prefixed by eight spaces, with one
            // line break after the last.
            for (int i = 0; i < children.GetCount(); i++) {
                IRemoteField intfc = children.GetNext();
                out.write("        " + intfc.GetName());
            }
            out.write(System.getProperty("line.separator"));
        }

        children = object.GetFields(15, 0, null);
        // A blank line separates the header from the member list, but only when there are members.
        if (children.GetCount() > 0) {
            out.write(System.getProperty("line.separator"));
        }

        for( int i = 0; i < children.GetCount(); i++) {
            IRemoteField obj = children.GetNext();
            out.write("    ");
            RemoteField.dumpOn(obj, out);
        }

        out.write("}");
        out.write(System.getProperty("line.separator"));
    }

    public String description()
        throws Exception
    {
        IRemoteField fld = (IRemoteField)getObject();
        return fld.GetName();
    }

}
