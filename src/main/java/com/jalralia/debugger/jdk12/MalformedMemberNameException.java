package com.jalralia.debugger.jdk12;

/**
 * Signals that a member name is malformed.
 */
@SuppressWarnings("serial")
class MalformedMemberNameException extends Exception {
	/**
	 * No-message form; the detail message stays null.
	 */
	public MalformedMemberNameException() {
		super();
	}

	public MalformedMemberNameException(String s) {
		super(s);
	}
}
