/*
 * Presents one member of a remote container object to the debugger model. It keeps the member, the
 * object its value is read from and, optionally, a superclass view. Values are fetched on demand
 * through container.GetFieldObject, and the kind bits choose how children, counts and type names
 * are found: arrays yield element RemoteObjects, and class members yield further RemoteFields read
 * from the class object. getSuperclass returns a new RemoteField over the same member and
 * container, so getFields and getName then follow that class. printOn recurses through these
 * children to print an indented tree.
 */
package com.jalralia.debugger.ms.model;

import com.ms.com.ComFailException;
import com.ms.debug.IJavaEnumRemoteField;
import com.ms.debug.IJavaEnumRemoteObject;
import com.ms.debug.IRemoteArrayObject;
import com.ms.debug.IRemoteClassField;
import com.ms.debug.IRemoteClassObject;
import com.ms.debug.IRemoteContainerField;
import com.ms.debug.IRemoteContainerObject;
import com.ms.debug.IRemoteField;
import com.ms.debug.IRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

// Member kind bits used below: 1 = class, 2 = primitive, 4 = array
public class RemoteField extends AbstractRemoteField {
	public IRemoteObject        value;
	/**
	 * The remote object the member's value is read from. It must be set before description,
	 * getValue, getFields or getTypeString is called, since each of these reads through it.
	 */
	IRemoteContainerObject      container;
	/**
	 * When non-null, the class whose members and name this object reports, as set by
	 * getSuperclass. Null means the runtime type of the value is used.
	 */
	IRemoteClassField           superfld;

    public String description()
        throws Exception
    {
		IRemoteField fld = (IRemoteField)getObject();
		// A ComFailException from the value fetch is reported as the text null rather than thrown.
		try {
			RemoteValue value =
				new RemoteValue(container.GetFieldObject(fld));
			return value.description();
		} catch (ComFailException cfe) {
			return "null";
		}
	}

	/**
	 * Anything whose kind lacks the primitive bit counts as an object, so both arrays and class
	 * members return true.
	 */
	public boolean isObject() {
		IRemoteField fld = (IRemoteField)getObject();
		if ((fld.GetKind() & 2) == 0)
			return true;
		else
			return false;
	}

	public int getNumFields() {
		IRemoteField fld = (IRemoteField)getObject();
		int kind = fld.GetKind();

		// Class members count the fields declared on their declared type through GetFields(0, 0,
		// null). Arrays ask the live array object for its size. A failed fetch, or a primitive,
		// counts as zero.
		if ((kind & 1) != 0) {
			IRemoteContainerField cf =
					(IRemoteContainerField)fld.GetType();

			IJavaEnumRemoteField elements = cf.GetFields(0, 0, null);
			return elements.GetCount();
		} else if ((kind & 4) != 0) {
			try {
				IRemoteObject obj = container.GetFieldObject(fld);
				IRemoteArrayObject arrayobj = (IRemoteArrayObject)obj;
				return arrayobj.GetSize();
			} catch (ComFailException cfe) {
				return 0;
			}
		} else
			return 0;
	}

	/**
	 * Returns null rather than throwing when the value cannot be fetched, so callers must check
	 * the result.
	 */
	public AbstractRemoteValue getValue() {
		IRemoteField fld = (IRemoteField)getObject();
		try {
			RemoteValue value = new RemoteValue(container.GetFieldObject(fld));
			return value;
		} catch (ComFailException ex) {
			return null;
		}
	}

	/**
	 * sup selects a superclass view. The shorter constructors pass null for it and, in the
	 * one-argument form, also for the container.
	 */
	public RemoteField(IRemoteField rf, IRemoteContainerObject cntr,
	                   IRemoteClassField sup) {
		object    = rf;
		container = cntr;
		superfld  = sup;
	}

	public RemoteField(IRemoteField rf, IRemoteContainerObject cntr) {
		this(rf, cntr, null);
	}

	public RemoteField(IRemoteField rf) {
		this(rf, null);
	}

	/**
	 * The returned field is bound to this field's container but does not carry over the superclass
	 * view.
	 */
	public AbstractRemoteValue getFieldNamed(String id)
	    throws Exception {
		IRemoteField fld = (IRemoteField)object;
		IRemoteContainerField cntr = fld.GetContainer();

		IJavaEnumRemoteField fields = cntr.GetFields(0, 0, null);

		// A sibling member, read through the same container object; null if none has the name.
		int cnt = fields.GetCount();
		for (int i = 0; i < cnt; i++) {
			IRemoteField member = fields.GetNext();
			if (id.equals(member.GetName()))
				return new RemoteField(member, container);
		}
		return null;
	}


	public Vector getFields() {
		IRemoteField fld = (IRemoteField)getObject();
		IRemoteObject obj;

		// A value that cannot be fetched gives null, while a primitive member falls through both
		// branches and gives an empty Vector.
		try {
			obj = container.GetFieldObject(fld);
		} catch (ComFailException ex) {
			return null;
		}

		Vector                 children = new Vector();
		int                    kind = fld.GetKind();

		// Each array element becomes a RemoteObject, in element order.
		if ((kind & 4) != 0) {
			IRemoteArrayObject     arrayobj = (IRemoteArrayObject)obj;
			IJavaEnumRemoteObject  elements = arrayobj.GetElementObjects();

			for(int i = 0; i < elements.GetCount(); i++) {
				IRemoteObject element = elements.GetNext();
				children.addElement(new RemoteObject(element));
			}
		} else if ((kind & 1) != 0) {
			IRemoteClassObject classobj = (IRemoteClassObject)obj;
			IRemoteClassField  classfld;

			// Without a superclass view, the members come from the value's runtime type. With one,
			// they come from the chosen superclass.
			if (superfld == null)
				classfld = classobj.GetDerivedMostType();
			else
				classfld = superfld;

			int mask = 7;

			IJavaEnumRemoteField elements =
					classfld.GetFields(mask, 0, null);

			for(int i = 0; i < elements.GetCount(); i++) {
				IRemoteField element = elements.GetNext();

				int mods = element.GetModifiers();

				// A member is dropped only when both modifier bits 8 and 0x10 are set; either bit
				// alone keeps it. Kept members read their values from the class object itself.
				if (((mods & 8) == 0) ||
					((mods & 0x10) == 0))
					children.addElement(new RemoteField(element, classobj));
			}
		}

		return children;
	}

	public String getTypeString() {
		IRemoteField fld = (IRemoteField)getObject();
		int kind = fld.GetKind();

		// For class members, the runtime type's name is preferred, falling back to the declared
		// type when the value cannot be fetched. Primitives and arrays report their declared type,
		// and a kind with none of the three bits gives null.
		if ((kind & 1) != 0) {
			IRemoteObject obj;

			try {
				obj = container.GetFieldObject(fld);
			} catch (ComFailException ex) {
				return fld.GetType().GetName();
			}
			IRemoteClassObject classobj = (IRemoteClassObject)obj;
			return classobj.GetDerivedMostType().GetName();
		} else if ((kind & 2) != 0) {
			return fld.GetType().GetName();
		} else if ((kind & 4) != 0) {
			return fld.GetType().GetName();
		} else {
			return null;
		}
	}

	public String getStatus()
        throws Exception
    {
		return "";
	}

	public String getName()
        throws Exception
    {
		// With a superclass view, this returns that class's name rather than the member's name.
		if (superfld != null)
			return superfld.GetName();
		else
			return ((IRemoteField)getObject()).GetName();
	}

	public boolean isArray() {
		IRemoteField fld = (IRemoteField)getObject();
		if ((fld.GetKind() & 4) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Indents by three spaces per depth level, so depth 2 starts with six spaces, then prints the
	 * modifiers and the member name. Arrays and classes print their children at depth+1 between
	 * braces, swallowing any exception so the closing brace still appears. Primitives print their
	 * value instead.
	 */
	public void printOn(PrintStream out, int depth) {
		IRemoteField fld = (IRemoteField)getObject();
		Vector       children;
		String       spaces = "";
		int          i, kind;

		for (i = 0; i < depth; i++)
			spaces = spaces + "   ";

		out.print(spaces);
		RemoteStackVariable.modifiersOn(fld.GetModifiers(), out);
		out.print(fld.GetName());
		String type = fld.GetType().GetName();

		kind = fld.GetKind();
		if ((kind & 4) != 0) {
			out.print("[] = {");
			out.println();
			try {
				children = getFields();
				for (i = 0; i < children.size(); i++) {
					// Array children are RemoteObjects and class children are RemoteFields,
					// matching what getFields builds for each kind.
					RemoteObject field =
					    (RemoteObject)children.elementAt(i);
					field.printOn(out, depth+1);
				}
			} catch (Exception ex) {
			}
			out.println(spaces + "}");
		} else if ((kind & 1) != 0) {
			out.print(" is " + type + " {");
			out.println();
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
			// A null result from getValue makes the description call throw, which prints not in
			// scope) in place of a value.
			AbstractRemoteValue value = getValue();
			try {
				out.println(value.description() + ")");
			} catch (Exception ex) {
				out.println("not in scope)");
			}
		}
	}

	public static void dumpOn(IRemoteField field, PrintStream out)
        throws Exception
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		dumpOn(field, pw);
		out.print(sw.toString());
	}

	public static void dumpOn(IRemoteField field, PrintWriter out)
        throws Exception
    {
		// Array members print a placeholder rather than the field's own text, and a null field
		// prints null.
		if (field != null && (field.GetKind() & 4) > 0)
			out.write("{ ... }");
		else
			out.write(field == null ? "null" : field.toString());

		out.write(System.getProperty("line.separator"));
	}


	public AbstractRemoteObject getSuperclass()
        throws Exception
    {
	    IRemoteField        fld;
		int                 kind;

		fld = (IRemoteField)getObject();
		kind = fld.GetKind();

		// Only class members have a superclass. The next class up is taken from the current view,
		// or from the value's runtime type when there is none, so repeated calls walk the chain
		// one level at a time. At the top of the chain, or when the value cannot be fetched, this
		// returns null.
		if ((kind & 1) != 0) {
			IRemoteClassField classfld;

			if (superfld != null) {
				classfld = superfld;
			} else {
				IRemoteObject obj;

				try {
					obj = container.GetFieldObject(fld);
				} catch (ComFailException ex) {
					return null;
				}
				IRemoteClassObject classobj = (IRemoteClassObject)obj;
				classfld = classobj.GetDerivedMostType();
			}
			classfld = classfld.GetSuperclass();
			if (classfld != null)
				return new RemoteField(fld, container, classfld);
		}

		return null;
	}

	/**
	 * Returns the type name of the field.
	 */
	public String getTypedName()
	    throws Exception
	{
		// Unlike getTypeString, this reports the declared type in every case, never the runtime
		// type.
		IRemoteField fld = (IRemoteField)object;
		return fld.GetType().GetName();
	}
}
