/*
 * Turns one JDI value into the display text used by the variable views. Null becomes "null",
 * primitives use their Java string form, chars and strings are quoted, and any other object gives
 * an empty string.
 */
package com.jalralia.debugger.jdk12.model;

import com.jalralia.debugger.model.AbstractRemoteValue;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;

public class RemoteValue extends AbstractRemoteValue {
  public RemoteValue(Value val) {
    object = val;
  }

  public String description() throws Exception {
    Value val = (Value)getObject();

    if (val == null)
      return "null";
    
    if (val instanceof BooleanValue) {
      boolean b = ((BooleanValue)val).value();
      return b ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
    }  

    if (val instanceof ByteValue)
      return Byte.toString(((ByteValue)val).value());

    if (val instanceof ShortValue)
      return Short.toString(((ShortValue)val).value());

    // The char x is shown as 'x'.
    if (val instanceof CharValue) {
      Character c = new Character(((CharValue)val).value());
      return "'"+c.toString()+"'";
    }  

    if (val instanceof DoubleValue)
      return Double.toString(((DoubleValue)val).value());

    if (val instanceof FloatValue)
      return Float.toString(((FloatValue)val).value());

    if (val instanceof IntegerValue)
      return Integer.toString(((IntegerValue)val).value());

    if (val instanceof LongValue)
      return Long.toString(((LongValue)val).value());

    // String values appear in double quotes, so hi is shown as "hi". Other object references,
    // including arrays, fall through to the empty string below.
    if (val instanceof StringReference)
      return "\""+((StringReference)val).value()+"\"";

    return "";
  }
}
