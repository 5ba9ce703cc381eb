/*
 * Wraps a live remote value (an array, a class instance or a primitive) for the debugger model,
 * deriving its kind, name and modifiers from the object's type field. getFields turns array
 * elements into further RemoteObjects and instance members into RemoteFields read from this same
 * object. printOn walks those children recursively to print an indented tree. description hands
 * the object to RemoteValue for its text.
 */
package com.jalralia.debugger.ms.model;

import com.ms.debug.IJavaEnumRemoteField;
import com.ms.debug.IJavaEnumRemoteObject;
import com.ms.debug.IRemoteArrayObject;
import com.ms.debug.IRemoteClassField;
import com.ms.debug.IRemoteClassObject;
import com.ms.debug.IRemoteContainerField;
import com.ms.debug.IRemoteField;
import com.ms.debug.IRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteValue;

import java.io.PrintStream;
import java.util.Vector;

// Member kind bits used below: 1 = class, 2 = primitive, 4 = array
public class RemoteObject extends AbstractRemoteObject {
    /**
     * Any type lacking the primitive bit is treated as an object.
     */
    public boolean isObject() {
        IRemoteObject obj = (IRemoteObject)getObject();
        if ((obj.GetType().GetKind() & 2) == 0)
            return true;
        else
            return false;
    }

    public int getNumFields() {
        IRemoteObject obj = (IRemoteObject)getObject();
        int kind = obj.GetType().GetKind();

        // Class instances count the fields listed by GetFields(0, 0, null) on their type field,
        // while arrays report their live size; anything else has zero fields. The count can differ
        // from getFields, which lists the derived-most type's members with a different mask and
        // filter.
        if ((kind & 1) != 0) {
            IRemoteContainerField cf =
                    (IRemoteContainerField)obj.GetType();

            IJavaEnumRemoteField elements = cf.GetFields(0, 0, null);
            return elements.GetCount();
        } else if ((kind & 4) != 0) {
            IRemoteArrayObject arrayobj = (IRemoteArrayObject)obj;
            return arrayobj.GetSize();
        } else
            return 0;
    }

	/**
	 * Leaves object null; it must be assigned before any other method is called, since each of
	 * them casts and dereferences it.
	 */
	public RemoteObject(){}

	/**
	 * Returns RemoteObject initialized with given object
	 */
	public RemoteObject(IRemoteObject obj) {
			object = obj;
	}

	public Vector getFields() {
		IRemoteObject obj = (IRemoteObject)object;
		IRemoteField  fld;

		fld = obj.GetType();

		Vector                children = new Vector();

		int                   kind = fld.GetKind();

		// Array elements become RemoteObjects in order. Class members come from the derived-most
		// type and are bound to this object, so each resulting RemoteField reads its value from
		// here. Primitives fall through both branches and get an empty Vector.
		if ((kind & 4) != 0) {
			IRemoteArrayObject arrayobj = (IRemoteArrayObject)obj;
			IJavaEnumRemoteObject elements = arrayobj.GetElementObjects();

			for(int i = 0; i < elements.GetCount(); i++) {
				IRemoteObject element = elements.GetNext();
				children.addElement (
					new RemoteObject(element));
			}
		} else if ((kind & 1) != 0) {
			IRemoteClassObject classobj = (IRemoteClassObject)obj;
			IRemoteClassField  classfld;

			classfld = classobj.GetDerivedMostType();

			int mask = 7;

			IJavaEnumRemoteField elements =
					classfld.GetFields(mask, 0, null);


			for(int i = 0; i < elements.GetCount(); i++) {
				IRemoteField element = elements.GetNext();

				int mods = element.GetModifiers();

				// A member is skipped only when both modifier bits 8 and 0x10 are set.
				if (((mods & 8) == 0) ||
					((mods & 0x10) == 0))
					children.addElement(new RemoteField(element, classobj));
			}
		}

		return children;
	}

	public String getStatus()
        throws Exception
    {
		return "";
	}

	public String getName()
        throws Exception
    {
		// The name is the type field's name, taken from the object's type.
		IRemoteObject obj = (IRemoteObject)object;
		IRemoteField fld = obj.GetType();
		return fld.GetName();
	}

	public boolean isArray() {
		IRemoteObject obj = (IRemoteObject)getObject();
		if ((obj.GetType().GetKind() & 4) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Indents by three spaces per depth level, so depth 2 starts with six spaces, then prints the
	 * modifiers and name of the type field. Arrays and class instances print their children at
	 * depth+1 between braces, swallowing any exception so the closing brace still appears.
	 */
	public void printOn(PrintStream out, int depth) {
		IRemoteObject obj = (IRemoteObject)object;
		IRemoteField fld = obj.GetType();
		Vector       children;
		String       spaces = "";
		int          i, kind;

		for (i = 0; i < depth; i++)
			spaces = spaces + "   ";

		out.print(spaces);
		RemoteStackVariable.modifiersOn(fld.GetModifiers(), out);
		out.print(fld.GetName());
		// type is the name of the type field's own type and is shown for class instances and
		// primitives.
		String type = fld.GetType().GetName();

		kind = fld.GetKind();
		if ((kind & 4) != 0) {
			out.print("[] = {");
			out.println();
			try {
			children = getFields();
			for (i = 0; i < children.size(); i++) {
				// Array children are always RemoteObjects here, and class children are
				// RemoteFields, as built by getFields.
				RemoteObject field =
				    (RemoteObject)children.elementAt(i);
				field.printOn(out, depth+1);
			}
			} catch (Exception ex) {
			}
			out.println(spaces + "}");
		} else if ((kind & 1) != 0) {
			out.println(" is " + type + " {");
			try {
			children = getFields();
			for (i = 0; i < children.size(); i++) {
				RemoteField field = (RemoteField)children.elementAt(i);
				field.printOn(out, depth+1);
			}
			} catch (Exception ex) {
			}
			out.println(spaces + "}");
		} else if ((kind & 2) != 0) {
			out.print(" is " + type);
			out.print (" (value = ");
			// A primitive's value text comes from RemoteValue, and if description throws, not in
			// scope) is printed instead.
			AbstractRemoteValue value = new RemoteValue(obj);
			try {
				out.println(value.description() + ")");
			} catch (Exception ex) {
				out.println("not in scope)");
			}
		}
	}

    public String description()
        throws Exception
    {
        // All of the text comes from RemoteValue.description, so any exception it throws reaches
        // the caller.
        IRemoteObject obj = (IRemoteObject)object;
        RemoteValue value = new RemoteValue(obj);
        return value.description();
    }

}
