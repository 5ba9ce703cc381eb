/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A loaded class or interface. Its members are the fields and methods it declares.
 */
class JdiClassField extends JdiField implements IRemoteClassField {
	final ReferenceType type;

	JdiClassField(JdiProcess process, ReferenceType type) {
		super(process, type.name(), type.signature(), type.name(), 1, type.modifiers(), type, null);
		this.type = type;
	}

	public IRemoteField GetType() {
		return this;
	}

	public IJavaEnumRemoteField GetFields(int kind, int modifiers, String name) {
		Vector members = new Vector();
		// JDI's fields() and methods() list only what this type declares, so inherited members are
		// left out here; GetSuperclass and GetInterfaces lead to those.
		for (Iterator i = type.fields().iterator(); i.hasNext();) {
			Field field = (Field)i.next();
			members.addElement(new JdiField(process, field.name(), field.signature(),
					field.typeName(), kindOf(field.signature()), field.modifiers(), field, this));
		}
		for (Iterator i = type.methods().iterator(); i.hasNext();)
			members.addElement(new JdiMethodField(process, (Method)i.next(), this));
		return JdiEnum.fields(members, kind, modifiers, name);
	}

	public IRemoteClassField GetSuperclass() {
		ClassType superclass = type instanceof ClassType ? ((ClassType)type).superclass() : null;
		return superclass == null ? null : new JdiClassField(process, superclass);
	}

	public IJavaEnumRemoteField GetInterfaces() {
		List interfaces = type instanceof ClassType ? ((ClassType)type).interfaces()
				: ((InterfaceType)type).superinterfaces();
		Vector fields = new Vector();
		for (Iterator i = interfaces.iterator(); i.hasNext();)
			fields.addElement(new JdiClassField(process, (ReferenceType)i.next()));
		return new JdiEnum.Fields(fields);
	}

	public String GetFileName() {
		String source = GetSourceFileName();
		int dot = name.lastIndexOf('.');
		return name.substring(0, dot + 1) + source.substring(0, source.lastIndexOf('.'));
	}

	public String GetSourceFileName() {
		try {
			return type.sourceName();
		} catch (AbsentInformationException e) {
			throw new ComFailException("No source file name for " + name);
		}
	}

	public String toString() {
		return name;
	}
}
