/*
 * Stand-in for the Microsoft VM's COM support (com.ms.com), which cannot be had here; see
 * README.md. A success code other than S_OK: a debugger callback throws it to let the thread run
 * on, and an enumeration throws it past its end.
 */
package com.ms.com;

public class ComSuccessException extends RuntimeException {
	public ComSuccessException() {
		super();
	}
}
