package com.jalralia.debugger.model;

import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract class to help track remote objects
 */

public abstract class AbstractRemoteObject extends AbstractRemoteValue {

    /**
     * Return the name of the object
     */
    public abstract String getName()
    throws Exception;

    /**
     Return the status of the object
    */
    public abstract String getStatus()
    throws Exception;

    /**
     PrettyPrints the object on the given PrintWriter
     */
    public void printOn(PrintWriter out) {
		out.write(object == null ? "null" : object.toString());
		out.write(System.getProperty("line.separator"));
	}

    /**
     * Extracts an ID from the toString() of an object.  Good for generating
     * quick-n-dirty uniqueid's from regular Java objects for ID's.
     *
     * This will not work for packages that don't produce the @id at the
     * end of the toString() string.
     */
    public String getIDFrom(String quickId) {
		// Returns the text between the first and second runs of '@', prefixed with "0xe". For
		// "Foo@1a2b" the result is "0xe1a2b". A string with no '@' throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(quickId, "@");
		st.nextToken ();
		return ("0xe" + st.nextToken());
    }

    /**
     Return the array of fields that belong to the object.
    */
	public Vector getFields()
        throws Exception {
			// By default there are no children. A new empty Vector is returned on each call, never
			// null.
			return new Vector();
		}

    /**
     Returns the superclass of the object or null if there is no superclass
    */
	public AbstractRemoteObject getSuperclass()
        throws Exception {
			return null;
		}

    /**
     Returns true if the object is in scope
    */
	public boolean inScope() {
		return true;
	}

    /**
     Returns a type string for the object
    */
	public String getTypeString() {
		return null;
	}

    /**
     Returns whether the object is an array type
    */
	public boolean isArray() {
		return false;
	}

    /**  Returns the number of fields present in the object
    */
	public int getNumFields() {
		return 0;
	}

	/**
	* Compares two objects that both extend AbstractRemoteObject.
	* Since it would be a tough task to actually compare everything
	* about two objects, this just compares their names.  If the names
	* are the same, then equals returns true.
	*/
	public boolean equals (Object o) {
		// Equality is by getName alone. A null name, or getName throwing, makes the objects
		// unequal.
		if (o instanceof AbstractRemoteObject) {
			AbstractRemoteObject objCompare = (AbstractRemoteObject)o;
			try {
				String strName = this.getName();
				if (strName != null && strName.equals(objCompare.getName())) 
					return true;
			} 
			catch (Exception ex) {}
			return false;
		} 
		else 
			return false;
	}
}
