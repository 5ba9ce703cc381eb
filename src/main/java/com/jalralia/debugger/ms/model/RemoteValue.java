/*
 * Wraps a remote debugger object and renders its value as text. The kind bits of the object's type
 * field choose between immediate and reference values; for immediates, the name of the type picks
 * a type code, and the code picks the matching remote interface to read the value from. Class and
 * array values are described as an empty string.
 */
package com.jalralia.debugger.ms.model;

import com.ms.debug.IRemoteByteObject;
import com.ms.debug.IRemoteCharObject;
import com.ms.debug.IRemoteDoubleObject;
import com.ms.debug.IRemoteField;
import com.ms.debug.IRemoteFloatObject;
import com.ms.debug.IRemoteIntObject;
import com.ms.debug.IRemoteLongObject;
import com.ms.debug.IRemoteObject;
import com.ms.debug.IRemoteShortObject;
import com.jalralia.debugger.model.AbstractRemoteValue;

public class RemoteValue extends AbstractRemoteValue {
  public Object object;
  public static final int TC_OBJECT  = 0;

  public static final int TC_BOOLEAN = 1;
  public static final int TC_BYTE    = 2;
  public static final int TC_CHAR    = 3;
  public static final int TC_DOUBLE  = 4;
  public static final int TC_FLOAT   = 5;
  public static final int TC_INT     = 6;
  public static final int TC_LONG    = 7;
  public static final int TC_SHORT   = 8;

  /**
   * Order must match the codes TC_BOOLEAN through TC_SHORT, since getTypeCode adds the index to
   * TC_BOOLEAN.
   */
  private static final String[] primitive_types = {
    "boolean",
    "byte",
    "char",
    "double",
    "float",
    "int",
    "long",
    "short"
  };
  public RemoteValue(IRemoteObject obj) {
    object = obj;
  }

  /**
   * Maps a primitive name to its code: "int" sits at index 5, giving 1 + 5 = 6 = TC_INT; any other
   * name gives TC_OBJECT.
   */
  private int getTypeCode(String type) {
    for (int i=0; i < primitive_types.length; i++) {
      if (primitive_types[i].equals(type))
        return TC_BOOLEAN + i;
    }
    return TC_OBJECT;
  }

  public String description() throws Exception {
    IRemoteObject obj= (IRemoteObject) getObject();
    IRemoteField fld = obj.GetType();
    IRemoteField fldtype = fld.GetType();
    String ret = null;
    int kind = fld.GetKind();
    // kind bits: 1 = class, 2 = immediate, 4 = array
    if ((kind & 2) != 0) {
      String typename = fldtype.GetName();
      // TC_OBJECT matches no case, so an unrecognised immediate type leaves the result null.
      switch(getTypeCode(typename)) {
        case TC_BYTE:
          ret = Byte.toString(((IRemoteByteObject)obj).GetValue()); break;
        case TC_SHORT:
          ret = Short.toString(((IRemoteShortObject)obj).GetValue()); break;
        case TC_INT:
          ret = Integer.toString(((IRemoteIntObject)obj).GetValue()); break;
        case TC_LONG:
          ret = Long.toString(((IRemoteLongObject)obj).GetValue()); break;
        case TC_FLOAT:
          ret = Float.toString(((IRemoteFloatObject)obj).GetValue()); break;
        case TC_DOUBLE:
          ret = Double.toString(((IRemoteDoubleObject)obj).GetValue()); break;
        case TC_BOOLEAN:
          // The boolean is read as an int, with zero meaning false and any other value true.
          Boolean b = (((IRemoteIntObject)obj).GetValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
          ret = b.toString(); break;
        case TC_CHAR:
          Character c = new Character(((IRemoteCharObject)obj).GetValue());
          // Char values are wrapped in single quotes, so 'a' is shown with its quotes.
          ret = "\'" + c.toString() + "\'"; break;
      }
    } else if ((kind & 1) != 0 ||
               (kind & 4) != 0) {
      // Class and array values describe as an empty string; any other kind returns null.
      ret = "";
    }
    return ret;
  }
  public Object getObject() {
    return object;
  }
  public boolean isObject() {
    IRemoteObject obj = (IRemoteObject) getObject();
    IRemoteField fld = obj.GetType();
    if ((fld.GetKind() & 2) == 0)
      return true;
    else
      return false;
  }
  /**
   * Every index gives back this same value.
   */
  public AbstractRemoteValue getElement(int i) throws Exception {
    return this;
  }

}
