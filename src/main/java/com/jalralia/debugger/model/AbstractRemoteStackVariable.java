package com.jalralia.debugger.model;

/**
 Abstract class to help track remote Stack Variables
*/

public abstract class AbstractRemoteStackVariable extends AbstractRemoteObject {

    /**
     Returns whether the variable is in scope
    */
    public abstract boolean inScope();

    /**
     Returns the status string of the variable
    */
	public String getStatus()
        throws Exception
    {
		// Returns an empty string rather than null.
		return "";
	}

    /**
     Returns an object that represents the value of the stack variable
    */
    public abstract AbstractRemoteValue getValue();

    /**
     Returns the value of the variable as a string
    */
	public String description()
        throws Exception
    {
		// Goes through printOn, so the text ends with the line separator.
		return this.toString ();
	}

    /**
     Returns whether the stack variable is a method argument
    */
    public abstract boolean methodArgument();
}
