package com.jalralia.debugger.jdk12;

/**
 * Encapsulate an exception from JDI indicating that a source line number is
 * invalid.
 */
@SuppressWarnings("serial")
public class LineNotFoundException extends Exception {
	/**
	 * No-message form; the detail message stays null.
	 */
	public LineNotFoundException() {
		super();
	}

	public LineNotFoundException(String s) {
		super(s);
	}

}
