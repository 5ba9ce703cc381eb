/*
 * Signals that a method name matched several overloads and no argument list picked one.
 */
package com.jalralia.debugger.jdk12;

class AmbiguousMethodException extends Exception {

    public AmbiguousMethodException() {
        super();
    }

    public AmbiguousMethodException(String s) {
        super(s);
    }
}
