/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * A field, local variable, argument, this, array slot or type. The mirror is the JDI Field,
 * LocalVariable, Method or ReferenceType it stands for, or an array slot's index; this and a type
 * have none.
 */
class JdiField implements IRemoteContainerField {
	final JdiProcess process;
	final String name;
	final String signature;
	final String typeName;
	final int kind;
	final int modifiers;
	final Object mirror;
	final IRemoteContainerField container;

	JdiField(JdiProcess process, String name, String signature, String typeName, int kind,
			int modifiers, Object mirror, IRemoteContainerField container) {
		this.process = process;
		this.name = name;
		this.signature = signature;
		this.typeName = typeName;
		this.kind = kind;
		this.modifiers = modifiers;
		this.mirror = mirror;
		this.container = container;
	}

	/** The kind bit of a type signature: 4 array, 1 class, 2 primitive. */
	static int kindOf(String signature) {
		switch (signature.charAt(0)) {
		case '[':
			return 4;
		case 'L':
			return 1;
		default:
			return 2;
		}
	}

	public String GetName() {
		return name;
	}

	public int GetKind() {
		return kind;
	}

	public int GetModifiers() {
		return modifiers;
	}

	public IRemoteContainerField GetContainer() {
		return container;
	}

	public IRemoteField GetType() {
		return process.type(signature, typeName);
	}

	/** A field of a class type holds the members of its class. */
	public IJavaEnumRemoteField GetFields(int kind, int modifiers, String name) {
		IRemoteField type = GetType();
		if (type instanceof IRemoteClassField)
			return ((IRemoteClassField)type).GetFields(kind, modifiers, name);
		return new JdiEnum.Fields(new Vector());
	}

	public String toString() {
		String mods = Modifier.toString(modifiers);
		return (mods.length() > 0 ? mods + " " : "") + typeName + " " + name;
	}

	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		JdiField other = (JdiField)o;
		if (mirror != null)
			return mirror.equals(other.mirror);
		return name.equals(other.name) && (container == null ?
				other.container == null : container.equals(other.container));
	}

	public int hashCode() {
		return mirror != null ? mirror.hashCode() : name.hashCode();
	}
}
