/*
 * Type questions first look at the live value, then fall back on the field's declared signature or
 * type name when the read fails or gives null. Object-valued fields expand into child RemoteField
 * nodes and array-valued ones into ArrayElement nodes. getSuperclass offers a RemoteClass view
 * named "super" of the referenced object.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteValue;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A field of a particular remote object. Its value is read again on every call: from m_parentobj,
 * or from the declaring type for a static field.
 */
public class RemoteField extends AbstractRemoteField {
  /**
   * The object that holds an instance field; it is not consulted for static fields.
   */
  protected ObjectReference m_parentobj;

  public RemoteField(Field field, ObjectReference objref) {
    object = field;
    m_parentobj = objref;
  }

	public String description() throws Exception {
    return getValue().description();
	}
  
	public String getStatus() throws Exception {
    return "";
	}

	public String getName() throws Exception {
    Field field = (Field)getObject();
    return field.name();
  }

  public String getTypedName() throws Exception {
    Field field = (Field)getObject();
    return field.typeName();
  }

  public AbstractRemoteValue getValue() {
    return new RemoteValue(value());
  }

  private Value value() {
    Field field = (Field)getObject();
    // Static fields are read from their declaring type, so no parent object is needed for them.
    if (field.isStatic())
      return field.declaringType().getValue(field);
    return m_parentobj.getValue(field);
  }

  public boolean isObject() {
    Field field = (Field)getObject();

    try {
      // Any failure in reading the value is swallowed, so that the signature check below can still
      // answer.
      Value val = value();
      if (val instanceof ObjectReference)
        return true;
    }  
    catch (Exception ex) {}  

    // Signatures starting with 'L' or '[' denote class or array types, so a field holding null
    // still counts as an object.
    char sigchar = (field.signature()).charAt(0);
    if ((sigchar == 'L') || (sigchar == '['))
      return true;
    return false;
  }

  public Vector getFields() throws Exception {
    Vector v = new Vector();

    if (isObject()) {
      // isObject can pass on the signature alone while the value is null, which is why null is
      // checked here.
      ObjectReference objref = (ObjectReference)value();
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
    if (isObject() && !isArray()) {
      ObjectReference objref = (ObjectReference)value();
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
    Field field = (Field)getObject();
    try {
      // For a primitive field this cast throws, and the catch turns that into the declared type
      // name. A non-null reference gives its runtime type, such as java.util.ArrayList for a field
      // declared as List.
      ObjectReference objref = (ObjectReference)value();
      if (objref != null)
        return objref.referenceType().name();
    }
    catch (Exception ex) {}  
    return field.typeName();
  }

  public boolean isArray() {
    Field field = (Field)getObject();
    try {
      Value val = value();
      if ((val != null) && (val instanceof ArrayReference))
        return true;
    }
    catch (Exception ex) {}    
    if ((field.signature()).charAt(0) == '[')
      return true;
    return false;
  }

  /**
   * Matches what getFields produces: the array length, the filtered field count, or 0 for
   * primitives and null.
   */
  public int getNumFields() {
    if (isObject()) {
      ObjectReference objref = (ObjectReference)value();
      if (objref != null) {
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
      // Static final fields are left out of the children; instance fields and non-final statics
      // remain.
      if (!(field.isStatic() && field.isFinal()))
        ret.add(field);
    }
    return ret;
  }

}
