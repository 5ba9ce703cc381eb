/*
 * Exposes a local variable of a stack frame as a browsable node, stored as a LocalVariable plus a
 * frame index. Each query asks the session for that frame again before reading, so the results
 * follow the current frame contents. Objects expand into RemoteField children, arrays into
 * ArrayElement children, and getSuperclass yields a RemoteClass named "super". An out-of-scope
 * variable gives null from getValue and description and an empty vector from getFields.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.jdk12.DebugSession;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteValue;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RemoteStackVariable extends AbstractRemoteStackVariable {
  /**
   * Session that resolves m_frameindex to a StackFrame on each call.
   */
  DebugSession m_session;
  /**
   * Index of the frame the variable is read from.
   */
  int m_frameindex;

  public RemoteStackVariable(LocalVariable lv, DebugSession session, int index) {
    object = lv;
    m_session = session;
    m_frameindex = index;
  }

  public String getName() throws Exception {
    LocalVariable lv = (LocalVariable)getObject();
    return lv.name();
  }

  public boolean inScope() {
    // Any failure in fetching the frame or checking visibility reports the variable as out of
    // scope.
    try {
      LocalVariable lv = (LocalVariable)getObject();
      StackFrame frame = m_session.getFrame(m_frameindex);
      return lv.isVisible(frame);
    }
    catch (Exception ex) {}
    return false;
  }   

  public boolean isObject() {
    LocalVariable lv = (LocalVariable)getObject();

    try {
      StackFrame frame = m_session.getFrame(m_frameindex);
      Value val = frame.getValue(lv);
      if (val instanceof ObjectReference)
        return true;
    }  
    catch (Exception ex) {}  

    // A failed read falls through to the declared signature, where 'L' or '[' marks a reference
    // type. A null or unreadable object variable therefore still counts as an object.
    char sigchar = (lv.signature()).charAt(0);
    if ((sigchar == 'L') || (sigchar == '['))
      return true;
    return false;
  }   

  public AbstractRemoteValue getValue() {
    // An out-of-scope or failed read returns null rather than a RemoteValue, and description
    // passes that null on.
    if (inScope()) {
      try {
        LocalVariable lv = (LocalVariable)getObject();
        StackFrame frame = m_session.getFrame(m_frameindex);
        return new RemoteValue(frame.getValue(lv));
      }
      catch (Exception ex) {
        return null;
      }  
    }
    return null;
  }        

  public String description() throws Exception {
    AbstractRemoteValue val = getValue();
    if (val != null)
      return val.description();
    return null;
  }

  /**
   * True when the local is a parameter of its method.
   */
  public boolean methodArgument() {
    LocalVariable lv = (LocalVariable)getObject();
    return lv.isArgument();
  }   

  public Vector getFields() throws Exception {
    Vector v = new Vector();

    // Both checks are needed, because isObject can succeed from the signature alone when the
    // variable is not visible.
    if (isObject() && inScope()) {
      LocalVariable lv = (LocalVariable)getObject();
      StackFrame frame = m_session.getFrame(m_frameindex);
      ObjectReference objref = (ObjectReference)frame.getValue(lv);
      if (objref != null) {
        if (objref instanceof ArrayReference)
          getArrayFields((ArrayReference)objref, v);
        else if (objref != null)
          getClassFields(objref, v);
      }
    }  
    return v;
  }

  private void getClassFields(ObjectReference objref, Vector v) {
    List fl = getFieldList(objref.referenceType());
    Iterator fi = fl.iterator();
    while (fi.hasNext())
      v.add(new RemoteField((Field)fi.next(), objref));
  }

  private void getArrayFields(ArrayReference aref, Vector v) {
    for (int i=0; i < aref.length(); i++)
      v.add(new ArrayElement(aref, i));
  }

  public AbstractRemoteObject getSuperclass() throws Exception {
    // No scope check is made here; failures in reading the frame reach the caller through the
    // throws clause.
    if (isObject() && !isArray()) {
      LocalVariable lv = (LocalVariable)getObject();
      StackFrame frame = m_session.getFrame(m_frameindex);
      ObjectReference objref = (ObjectReference)frame.getValue(lv);
      if (objref != null) {
        ClassType clstype = (ClassType)objref.referenceType();
        ClassType supertype = clstype.superclass();
        if (supertype != null)
          return new RemoteClass(objref, supertype, "super");
      }
    }  
    return null;
  }

  public String getTypeString() {
    LocalVariable lv = (LocalVariable)getObject();
    try {
      StackFrame frame = m_session.getFrame(m_frameindex);
      Value val = frame.getValue(lv);
      // A non-null value gives its runtime type name, such as int for a primitive; otherwise the
      // declared type name is used.
      if (val != null)
        return val.type().name();
    }
    catch (Exception ex) {}
    return lv.typeName();
  }

  public boolean isArray() {
    LocalVariable lv = (LocalVariable)getObject();
    try {
      StackFrame frame = m_session.getFrame(m_frameindex);
      Value val = frame.getValue(lv);
      if ((val != null) && (val instanceof ArrayReference))
        return true;
    }
    catch (Exception ex) {}    
    if ((lv.signature()).charAt(0) == '[')
      return true;
    return false;
  }

  public int getNumFields() {
    if (isObject()) {
      // Any exception yields 0, so the count can be asked for a variable that is no longer
      // readable.
      try {
        LocalVariable lv = (LocalVariable)getObject();
        StackFrame frame = m_session.getFrame(m_frameindex);
        ObjectReference objref = (ObjectReference)frame.getValue(lv);
        if (objref != null) {
          if (objref instanceof ArrayReference)
            return ((ArrayReference)objref).length();
          else
            return getFieldList(objref.referenceType()).size();
        }
      }
      catch (Exception ex) {}
    }  
    return 0;
  }

  private List getFieldList(ReferenceType reftype) {
    List ret = new ArrayList();
    List fl = reftype.fields();
    Iterator fi = fl.iterator();
    while (fi.hasNext()) {
      Field field = (Field)fi.next();
      // Static final fields are excluded from both the child list and the count.
      if (!(field.isStatic() && field.isFinal()))
        ret.add(field);
    }
    return ret;
  }

}
