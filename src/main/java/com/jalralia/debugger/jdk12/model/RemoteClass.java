/*
 * Provides the per-class views that the other nodes return from getSuperclass under the label
 * "super". getFields and getNumFields share one filter, so the count always matches the children
 * produced.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One object viewed through a single class of its hierarchy. fields() lists only fields declared
 * in that class, so each "super" level shows its own fields and getSuperclass walks upward.
 * Without an object, the view shows the class's static fields alone.
 */
public class RemoteClass extends RemoteObject {
  ClassType m_classtype;
  /**
   * Label returned by getName; when it is null, the class name is used instead.
   */
  String m_name;

  public RemoteClass(ObjectReference objref, ClassType classtype, String name) {
    super(objref);
    m_classtype = classtype;
    m_name = name;
  }

	public String getName() throws Exception {
    if (m_name != null)
      return m_name;
    return m_classtype.name();
	}

	public String getTypedName() throws Exception {
    return m_classtype.name();
	}

	public String getTypeString() {
    return m_classtype.name();
	}

	public boolean isObject() {
    return true;
	}

	public Vector getFields() throws Exception {
    Vector v = new Vector();
    // May be null when the view has no object. The filter then admits only static fields, which
    // RemoteField reads from the declaring type, so the null parent is not dereferenced.
    ObjectReference objref = (ObjectReference)getObject();
    List fl = getFieldList(m_classtype);
    Iterator fi = fl.iterator();
    while (fi.hasNext())
      v.add(new RemoteField((Field)fi.next(), objref));
    return v;
	}

	public AbstractRemoteObject getSuperclass() throws Exception {
    ClassType supertype = m_classtype.superclass();
    if (supertype != null) {
      ObjectReference objref = (ObjectReference)getObject();
      // The same object is carried upward, so every level views one instance until superclass()
      // returns null.
      return new RemoteClass(objref, supertype, "super");
    }
    return null;
	}

	public int getNumFields() {
    return getFieldList(m_classtype).size();
	}

  private List getFieldList(ReferenceType reftype) {
    List ret = new ArrayList();
    List fl = reftype.fields();
    Iterator fi = fl.iterator();
    while (fi.hasNext()) {
      Field field = (Field)fi.next();
      // Static final fields are always dropped, and instance fields are kept only when there is an
      // object to read them from.
      if (!(field.isStatic() && field.isFinal()) && (field.isStatic() || getObject() != null))
        ret.add(field);
    }
    return ret;
  }

  public boolean equals(Object obj) {
    if (obj instanceof RemoteClass) {
      RemoteClass rc = (RemoteClass)obj;
      try {
        // Only the class type is compared. Views of two different objects of the same class are
        // therefore equal, as are views with different labels.
        if (!m_classtype.equals(rc.m_classtype))
          return false;
        return true;
      }
      catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

}
