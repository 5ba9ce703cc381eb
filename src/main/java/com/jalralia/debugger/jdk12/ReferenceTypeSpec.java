/*
 * Holds a fully qualified class name and matches JDI reference types, or plain names, against it
 * by exact string equality; equality and hashing use that name alone. The String constructor
 * checks each dot-separated segment as a Java identifier and throws ClassNotFoundException if one
 * fails, while the ReferenceType constructor takes the name without checking it.
 */
package com.jalralia.debugger.jdk12;

import com.sun.jdi.ReferenceType;

import java.util.StringTokenizer;

/**
 * The types to which a specification might be resolved.
 * 
 */
class ReferenceTypeSpec {
	final String m_classname;

	ReferenceTypeSpec(String classname) throws ClassNotFoundException {
		checkClassName(classname);
		m_classname = classname;
	}

	ReferenceTypeSpec(ReferenceType reftype) {
		m_classname = reftype.name();
	}

	String getClassName() {
		return m_classname;
	}

	/**
	 * There is no pattern matching: "a.B" matches only a type named exactly "a.B".
	 */
	public boolean matches(ReferenceType refType) {
		return refType.name().equals(m_classname);
	}

	public boolean matches(String classname) {
		return classname.equals(m_classname);
	}

	public int hashCode() {
		return m_classname.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof ReferenceTypeSpec) {
			ReferenceTypeSpec spec = (ReferenceTypeSpec) obj;
			return m_classname.equals(spec.m_classname);
		} else {
			return false;
		}
	}

	/**
	 * StringTokenizer skips empty segments, so "a..b" is checked as "a" and "b"; "a.1b" fails at
	 * "1b".
	 */
	private void checkClassName(String classname) throws ClassNotFoundException {
		StringTokenizer tokenizer = new StringTokenizer(classname, ".");
		while (tokenizer.hasMoreTokens()) {
			String ident = tokenizer.nextToken();
			if (!isJavaIdentifier(ident)) {
				throw new ClassNotFoundException();
			}
		}
	}

	/**
	 * Example: "x1" passes; "1x" fails on its first character, and an empty segment fails at once.
	 */
	private boolean isJavaIdentifier(String s) {
		if (s.length() == 0) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(s.charAt(0))) {
			return false;
		}
		for (int i = 1; i < s.length(); i++) {
			if (!Character.isJavaIdentifierPart(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return m_classname;
	}
}
