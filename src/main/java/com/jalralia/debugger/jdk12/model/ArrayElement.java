/*
 * Presents one slot of a remote array as a browsable node, reading the slot again from the parent
 * array by index on every query. An object in the slot expands through getFields into RemoteField
 * children, or into further ArrayElement children for a nested array. getSuperclass opens a
 * RemoteClass view named "super". When the slot is null, isObject and isArray decide from the
 * array's component signature.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteValue;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArrayElement extends RemoteObject {
  private ArrayReference m_parentobj;
  private int m_index;

  public ArrayElement(ArrayReference parent, int index) {
    // No reference is stored in the base, because this class reads the element only through
    // m_parentobj and m_index.
    super(null);
    m_parentobj = parent;
    m_index = index;
  }

  public boolean isObject() {
    Value val = m_parentobj.getValue(m_index);
    if ((val != null) && (val instanceof ObjectReference))
      return true;
    // A null slot has no runtime type, so the declared component signature decides: 'L' (class) or
    // '[' (array) marks a reference slot. A null in a String[] therefore still counts as an
    // object.
    if (val == null) {
      ArrayType atype = (ArrayType)m_parentobj.referenceType();
      char sigchar = (atype.componentSignature()).charAt(0);
      if ((sigchar == 'L') || (sigchar == '['))
        return true;
    }
    return false;
  }   

  public AbstractRemoteValue getValue() {
    Value val = m_parentobj.getValue(m_index);
    return new RemoteValue(val);
  }        

  public String description() throws Exception {
    return getValue().description();
  }

  public Vector getFields() throws Exception {
    Vector v = new Vector();
    if (isObject()) {
      Value val = m_parentobj.getValue(m_index);
      // A null element passes isObject but matches neither branch below, so the vector stays
      // empty.
      ObjectReference objref = (ObjectReference)val;
      if (objref instanceof ArrayReference)
        getArrayFields((ArrayReference)objref, v);
      else if (objref != null)
        getClassFields(objref, v);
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
    if (isObject() && !isArray()) {
      Value val = m_parentobj.getValue(m_index);
      ObjectReference objref = (ObjectReference)val;
      if (objref != null) {
        // This is reached only for non-array objects, whose reference type is a class type, so the
        // cast holds.
        ClassType clstype = (ClassType)objref.referenceType();
        ClassType supertype = clstype.superclass();
        if (supertype != null)
          return new RemoteClass(objref, supertype, "super");
      }
    }  
    return null;
  }

  public String getTypeString() {
    Value val = m_parentobj.getValue(m_index);
    if (val != null) 
      return val.type().name();
    // A non-null slot gives its runtime type, so a String stored in an Object[] reports
    // java.lang.String. A null slot gives the declared component type name instead.
    ArrayType atype = (ArrayType)m_parentobj.referenceType();
    return atype.componentTypeName();
  }

  public boolean isArray() {
    Value val = m_parentobj.getValue(m_index);
    if ((val != null) && (val instanceof ArrayReference))
      return true;
    if (val == null) {
      ArrayType atype = (ArrayType)m_parentobj.referenceType();
      if ((atype.componentSignature()).charAt(0) == '[')
        return true;  
    }  
    return false;
  }

  /**
   * Counts the children getFields would create: the array length or the filtered field count, and
   * 0 for primitives or null.
   */
  public int getNumFields() {
    if (isObject()) {
      Value val = m_parentobj.getValue(m_index);
      if (val != null) {
        ObjectReference objref = (ObjectReference)val;
        if (objref instanceof ArrayReference)
          return ((ArrayReference)objref).length();
        else
          return getFieldList(objref.referenceType()).size();
      }  
    }
    return 0;
  }

  private List getFieldList(ReferenceType reftype) {
    List ret = new ArrayList();
    List fl = reftype.fields();
    Iterator fi = fl.iterator();
    while (fi.hasNext()) {
      Field field = (Field)fi.next();
      // Fields that are both static and final are skipped; instance fields and non-final statics
      // are kept.
      if (!(field.isStatic() && field.isFinal()))
        ret.add(field);
    }
    return ret;
  }

  public String getName() throws Exception {
    // Index 3 gives the label "[3]".
    return "["+Integer.toString(m_index)+"]";
  }

}
