package com.jalralia.debugger.model;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 Abstract class to help manage RemoteValues
*/
public abstract class AbstractRemoteValue {
    /**
    Variable to hold the value of the object
    */
	public Object object;

    /**
     Return the object
    */
	public Object getObject() {
		return object;
	}

    /**
     Return a description of the object
    */
	public abstract String description()
        throws Exception;

    /**
     Return whether the object is an object
    */
	public boolean isObject() {
		// True for any non-null wrapped object, whatever its kind.
		if (object == null)
			return false;
		else
			return true;
	}

    /**
     Returns the given element
    */
	public AbstractRemoteValue getElement(int index)
        throws Exception
    {
		// By default the index is ignored and this value itself is returned.
		return this;
	}

    /**
     Returns the field that has the given id as a name, or null
    */
	public AbstractRemoteValue getFieldNamed(String id)
        throws Exception
    {
		return null;
	}

    /**
     Dumps detailed information on the given PrintWriter
    */
	public void dumpOn(PrintWriter out)
        throws Exception
    {
		out.write(System.getProperty("line.separator"));
	}

    /**
     Similar to description.  Shows better info.
    */
	public void printOn(PrintStream out) {
		// Renders through printOn(PrintWriter), so subclass overrides of that method decide the
		// output.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		printOn(pw);
		out.print(sw.toString());
	}

    /**
     Dumps detailed information onto the stream
    */
	public void dumpOn(PrintStream out)
		throws Exception
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		dumpOn(pw);
		out.print(sw.toString());
	}

    /**
     Pretty print on the given PrintWriter
    */
	public void printOn(PrintWriter out) {
		out.write(object == null ? "null" : object.toString());
		out.write(System.getProperty("line.separator"));
	}

    /**
     Returns a string representation of this object
    */
	public String toString() {
		// Built from printOn(PrintWriter), so an override of that method must not call
		// this.toString() or it recurses. Any exception yields an empty string.
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			printOn(pw);
			return sw.toString();
		} catch (Exception ex) {
			return "";
		}
	}
}
