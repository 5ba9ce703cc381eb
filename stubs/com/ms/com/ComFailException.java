/*
 * Stand-in for the Microsoft VM's COM support (com.ms.com), which cannot be had here; see
 * README.md. A failed COM call.
 */
package com.ms.com;

public class ComFailException extends RuntimeException {
	public ComFailException(String message) {
		super(message);
	}
}
