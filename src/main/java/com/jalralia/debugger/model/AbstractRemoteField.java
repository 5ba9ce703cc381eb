package com.jalralia.debugger.model;

/**
 * Base for fields: getTypedName gives the field's type name, getName gives its own name.
 */
public abstract class AbstractRemoteField extends AbstractRemoteObject {

    /** Returns the name of the field type
     */
    public abstract String getTypedName() throws Exception;

}
