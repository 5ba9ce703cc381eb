/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComFailException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ShortValue;
import com.sun.jdi.Value;

import java.util.Vector;

/**
 * A value, read through the field, local or array slot that its GetType gives.
 */
class JdiObject implements IRemoteObject {
	final JdiProcess process;
	final JdiField slot;
	final Value value;

	JdiObject(JdiProcess process, JdiField slot, Value value) {
		this.process = process;
		this.slot = slot;
		this.value = value;
	}

	public IRemoteField GetType() {
		return slot;
	}

	/** A boolean answers as an int, 0 or 1. A null reference is a class object without value. */
	static JdiObject of(JdiProcess process, JdiField slot, Value value) {
		if (value instanceof ArrayReference)
			return new ArrayObject(process, slot, value);
		if (value == null || value instanceof ObjectReference)
			return new ClassObject(process, slot, value);
		if (value instanceof ByteValue)
			return new ByteObject(process, slot, value);
		if (value instanceof CharValue)
			return new CharObject(process, slot, value);
		if (value instanceof ShortValue)
			return new ShortObject(process, slot, value);
		if (value instanceof LongValue)
			return new LongObject(process, slot, value);
		if (value instanceof FloatValue)
			return new FloatObject(process, slot, value);
		if (value instanceof DoubleValue)
			return new DoubleObject(process, slot, value);
		return new IntObject(process, slot, value);
	}

	/** Reads a field of the object, or of its class when static. */
	static Value read(Field field, ObjectReference object) {
		if (field.isStatic())
			return field.declaringType().getValue(field);
		if (object == null)
			throw new ComFailException("No object to read " + field.name() + " from");
		return object.getValue(field);
	}

	static class ClassObject extends JdiObject implements IRemoteClassObject {
		ClassObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		private ObjectReference object() {
			if (value == null)
				throw new ComFailException("null reference");
			return (ObjectReference)value;
		}

		public IRemoteClassField GetDerivedMostType() {
			return new JdiClassField(process, object().referenceType());
		}

		public IRemoteObject GetFieldObject(IRemoteField field) {
			try {
				return process.value((JdiField)field, read((Field)((JdiField)field).mirror, object()));
			} catch (RuntimeException e) {
				throw JdiProcess.fail(e);
			}
		}
	}

	static class ArrayObject extends JdiObject implements IRemoteArrayObject {
		ArrayObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public int GetSize() {
			return ((ArrayReference)value).length();
		}

		/** Each element comes through a slot named [index]. */
		public IJavaEnumRemoteObject GetElementObjects() {
			ArrayReference array = (ArrayReference)value;
			ArrayType type = (ArrayType)array.referenceType();
			Vector elements = new Vector();
			for (int i = 0; i < array.length(); i++) {
				JdiField element = new JdiField(process, "[" + i + "]", type.componentSignature(),
						type.componentTypeName(), JdiField.kindOf(type.componentSignature()), 0,
						new Integer(i), null);
				elements.addElement(of(process, element, array.getValue(i)));
			}
			return new JdiEnum.Objects(elements);
		}
	}

	static class IntObject extends JdiObject implements IRemoteIntObject {
		IntObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public int GetValue() {
			return ((PrimitiveValue)value).intValue();
		}
	}

	static class ByteObject extends JdiObject implements IRemoteByteObject {
		ByteObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public byte GetValue() {
			return ((PrimitiveValue)value).byteValue();
		}
	}

	static class CharObject extends JdiObject implements IRemoteCharObject {
		CharObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public char GetValue() {
			return ((PrimitiveValue)value).charValue();
		}
	}

	static class ShortObject extends JdiObject implements IRemoteShortObject {
		ShortObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public short GetValue() {
			return ((PrimitiveValue)value).shortValue();
		}
	}

	static class LongObject extends JdiObject implements IRemoteLongObject {
		LongObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public long GetValue() {
			return ((PrimitiveValue)value).longValue();
		}
	}

	static class FloatObject extends JdiObject implements IRemoteFloatObject {
		FloatObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public float GetValue() {
			return ((PrimitiveValue)value).floatValue();
		}
	}

	static class DoubleObject extends JdiObject implements IRemoteDoubleObject {
		DoubleObject(JdiProcess process, JdiField slot, Value value) {
			super(process, slot, value);
		}

		public double GetValue() {
			return ((PrimitiveValue)value).doubleValue();
		}
	}
}
