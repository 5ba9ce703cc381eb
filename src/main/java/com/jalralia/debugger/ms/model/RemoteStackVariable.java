/*
 * Wraps a debugger field that stands for a local variable or argument in a stack frame, and
 * answers questions about it for the debugger model: whether it is in scope, its kind, type name,
 * value, child fields or array elements, and superclass. The wrapped field is kept in the
 * inherited object slot, and its kind bits pick the branch each method takes. The container
 * supplies the live object for the field, and the session supplies the current program counter and
 * frame. printOn ties these together by checking scope first, then printing nested children
 * through getFields.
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
import com.ms.debug.IRemoteMethodFieldEx;
import com.ms.debug.IRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteValue;
import com.jalralia.debugger.ms.DebugSession;

import java.io.PrintStream;
import java.util.Vector;

public class RemoteStackVariable extends AbstractRemoteStackVariable {
  /**
   * Object the variable's live value is read from; description replaces it with the current
   * frame's method object.
   */
  IRemoteContainerObject container;
  DebugSession session;
  public RemoteStackVariable(DebugSession session, IRemoteField rsv, IRemoteContainerObject cntr) {
    super();
    this.session = session;
    object = rsv;
    this.container = cntr;
  }

  /**
   * True only when the current program counter lies inside the variable's scope range, with both
   * ends included: offset 10 and length 5 accept pc values 10 through 15.
   */
  public boolean inScope() {
    try {
      IRemoteField fld = (IRemoteField) getObject();
      IRemoteContainerField cntr = fld.GetContainer();
      // Only extended method containers report a scope, so any other container yields false.
      if (cntr instanceof IRemoteMethodFieldEx) {
        IRemoteMethodFieldEx meth = (IRemoteMethodFieldEx) cntr;
        int[] offset = new int[1];
        int[] length = new int[1];
        meth.GetScope(fld, offset, length);
        int startpc = offset[0];
        int endpc = offset[0] + length[0];
        int pc = session.getCurrentPC();
        if (startpc <= pc && endpc >= pc)
          return true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }


  /**
   * Builds the children of the variable, one wrapper per array element or per instance field of
   * the runtime object; returns null when the value can't be fetched, and an empty vector for
   * immediate values.
   */
  public Vector getFields() throws Exception {
    IRemoteField fld = (IRemoteField) getObject();
    IRemoteObject obj;
    try {
      obj = container.GetFieldObject(fld);
    } catch (ComFailException ex) {
      return null;
    }
    Vector v = new Vector();
    int kind = fld.GetKind();
    // kind bits: 1 = class, 2 = immediate, 4 = array
    if ((kind & 4) != 0) {
      IRemoteArrayObject arrayobj = (IRemoteArrayObject) obj;
      IJavaEnumRemoteObject elements = arrayobj.GetElementObjects();
      // GetNext is called once per counted item, so the enumeration is walked in step with the
      // count.
      for (int i = 0; i < elements.GetCount();i++) {
        IRemoteObject element = elements.GetNext();
        v.addElement(new RemoteObject(element));
      }
      return v;
    } else {
      if ((kind & 1) != 0) {
        IRemoteClassObject classobj = (IRemoteClassObject) obj;
        // Fields come from the most-derived runtime type, not the declared type, so a subclass
        // instance shows its own fields.
        IRemoteClassField classfld = classobj.GetDerivedMostType();
        int mask = 7;
        IJavaEnumRemoteField elements = classfld.GetFields(mask, 0, null);
        for (int i = 0; i < elements.GetCount();i++) {
          IRemoteField element = elements.GetNext();
          int mods = element.GetModifiers();
          // skip fields that are both static (8) and final (0x10)
          if ((mods & 8) == 0 ||
              (mods & 0x10) == 0) {
            v.addElement(new RemoteField(element, classobj));
          }
        }
        return v;
      }
    }
    return v;
  }

  public boolean isArray() {
    IRemoteField fld = (IRemoteField) getObject();
    if ((fld.GetKind() & 4) != 0)
      return true;
    else
      return false;
  }

  /**
   * Return the number of fields or array elements (0 in all other cases)
   */
  public int getNumFields() {
    // Class kinds count declared fields of the field's type; array kinds ask the live array for
    // its size.
    IRemoteField fld = (IRemoteField) getObject();
    int kind = fld.GetKind();
    if ((kind & 1) != 0) {
      IRemoteContainerField cf = (IRemoteContainerField) fld.GetType();
      IJavaEnumRemoteField elements = cf.GetFields(0, 0,null);
      return elements.GetCount();
    } else if ((kind & 4) != 0) {
      try {
        IRemoteObject obj = container.GetFieldObject(fld);
        IRemoteArrayObject arrayobj = (IRemoteArrayObject) obj;
        return arrayobj.GetSize();
      } catch (ComFailException cfe) {
        // An array whose value can't be fetched reports zero elements.
        return 0;
      }
    }
    return 0;
  }
  /**
   * Return a value for this variable
   */
  public AbstractRemoteValue getValue() {
    IRemoteField fld = (IRemoteField) getObject();
    try {
        // Returns null when the field object can't be fetched.
        return new RemoteValue(container.GetFieldObject(fld));
    } catch(ComFailException ex) {}
    return null;
  }

  public boolean isObject() {
    IRemoteField fld = (IRemoteField) getObject();
    // Any kind without the immediate bit, including arrays, counts as an object.
    if ((fld.GetKind() & 2) == 0)
      return true;
    else
      return false;
  }

  public boolean methodArgument() {
    IRemoteField fld = (IRemoteField) getObject();
    // 0x2000 marks a method argument
    if ((fld.GetKind() & 0x2000) == 0)
      return false;
    else
      return true;

  }

  /**
   * Return a string indicating the type of this variable
   */
  public String getTypeString() {
    IRemoteField fld = (IRemoteField) getObject();
    int kind = fld.GetKind();
    // For class kinds the name of the runtime type is preferred, falling back to the declared type
    // when the value can't be read.
    if ((kind & 1) != 0) {
      IRemoteObject obj;
      try {
        obj = container.GetFieldObject(fld);
      } catch (ComFailException ex) {
        return fld.GetType().GetName();
      }
      IRemoteClassObject classobj = (IRemoteClassObject) obj;
      return classobj.GetDerivedMostType().GetName();
    } else if ((kind & 2) != 0) {
      return fld.GetType().GetName();
    } else if ((kind & 4) != 0) {
      return fld.GetType().GetName();
    } else
      return null;
  }

  public String getName() throws Exception {
    return ((IRemoteField) getObject()).GetName();
  }


  /**
   * Print this variables contents
   */
  public void printOn(PrintStream stream) {
    IRemoteField fld = (IRemoteField) getObject();
    modifiersOn(fld.GetModifiers(),stream);
    stream.print(fld.GetName());
    // An out-of-scope variable prints only its modifiers, name and a note, without touching its
    // value.
    if (!inScope()) {
      stream.println(" is not in scope");
      return;
    }
    String type = fld.GetType().GetName();
    int kind = fld.GetKind();
    if ((kind & 4) != 0) {
      stream.println("[] = {");
      try {
        Vector v = getFields();
        for(int i = 0; i < v.size(); i++)
          ((RemoteObject)v.elementAt(i)).printOn(stream,1);
      } catch (Exception ex) {}
      stream.println("}");
    } else if ((kind & 1) != 0) {
      stream.println(" is "+type+" {");
      try {
        Vector v = getFields();
        for(int i = 0; i < v.size(); i++)
          ((RemoteField)v.elementAt(i)).printOn(stream,1);
      } catch (Exception ex) {}
      stream.println("}");
    } else if ((kind & 2) != 0)   {
     stream.print(" is "+type);
     try {
       stream.println(" (value = "+getValue().description()+")");
     } catch (Exception ex) {}
    }
  }

    /**
     * Prints each set modifier in a fixed order with a trailing space: 0x19 (public, static,
     * final) prints "final static public ".
     */
    public static void modifiersOn(int modifiers, PrintStream stream){
      if ((modifiers & java.lang.reflect.Modifier.ABSTRACT)     > 0) stream.print("abstract ");
      if ((modifiers & java.lang.reflect.Modifier.INTERFACE)    > 0) stream.print("interface ");
      if ((modifiers & java.lang.reflect.Modifier.NATIVE)       > 0) stream.print("native ");
      if ((modifiers & java.lang.reflect.Modifier.TRANSIENT)    > 0) stream.print("transient ");
      if ((modifiers & java.lang.reflect.Modifier.VOLATILE)     > 0) stream.print("volatile ");
      if ((modifiers & java.lang.reflect.Modifier.SYNCHRONIZED) > 0) stream.print("synchronized ");
      if ((modifiers & java.lang.reflect.Modifier.FINAL)        > 0) stream.print("final ");
      if ((modifiers & java.lang.reflect.Modifier.STATIC)       > 0) stream.print("static ");
      if ((modifiers & java.lang.reflect.Modifier.PROTECTED)    > 0) stream.print("protected ");
      if ((modifiers & java.lang.reflect.Modifier.PRIVATE)      > 0) stream.print("private ");
      if ((modifiers & java.lang.reflect.Modifier.PUBLIC)       > 0) stream.print("public ");
    }

    public AbstractRemoteObject getSuperclass() throws Exception {
      IRemoteField fld = (IRemoteField) getObject();
      int kind = fld.GetKind();
      if ((kind & 1) != 0) {
       IRemoteObject obj;
       try {
         obj = container.GetFieldObject(fld);
       } catch (ComFailException ex) {
         return null;
       }
       IRemoteClassObject classobj = (IRemoteClassObject) obj;
       IRemoteClassField classfld = classobj.GetDerivedMostType();
       classfld = classfld.GetSuperclass();
       if (classfld != null) {
         // The result pairs this field and container with the superclass type; null comes back for
         // non-class kinds, unreadable values, or a type with no superclass.
         return new RemoteField(fld, container, classfld);
       }
      }
        return null;
    }

    public String description() throws Exception {
      IRemoteField fld = (IRemoteField) getObject();
      // The value is always read from the current frame's method object, and that object stays
      // stored for later calls.
      container = session.getCurrentFrame().GetMethodObject();
      try {
          return new RemoteValue(container.GetFieldObject(fld)).description();
      } catch(ComFailException cfe) {
          // no field object available: report it as null
          return "null";
      }
   }

}
