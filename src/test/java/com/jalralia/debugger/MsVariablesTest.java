/*
 * Runs the Counter debuggee on engine 1 up to the return line of sum and checks what the debugger
 * reports there: local and stack variables, instance and static fields, the superclass chain, and
 * a dump of the class itself. Each test gets its own Recorder, whose stopAt launches the debuggee,
 * sets the breakpoint, runs, and waits for the breakpoint event before any reads. The tests only
 * read the stopped debuggee and never resume it.
 */
package com.jalralia.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.ms.model.RemoteClass;
import com.ms.debug.IRemoteClassField;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Variables, fields, objects, arrays and class dumps on the ms engine, stopped in Counter.sum. */
public class MsVariablesTest {
	final Recorder r = new Recorder();

	@After
	public void close() throws Exception {
		// JUnit makes a new instance, and so a new Recorder and Debugger, for each test; closing
		// here keeps one test's session from outliving it.
		r.debugger.close();
	}

	@Test
	public void localsAreReadInScopeOnly() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "return");
		Vector locals = s.getLocalAndStackVariables();
		assertTrue(Recorder.names(locals).containsAll(java.util.Arrays.asList("n", "result", "i")));
		assertEquals(locals.size(), s.getStackVariables().size());
		assertEquals(locals.size(), s.getLocalVariables().size());
		AbstractRemoteStackVariable result = (AbstractRemoteStackVariable) s.getLocalVariable("result");
		// With no program arguments main passes 1, so result is 1 + 3 + 4 + 5 = 13 by the return
		// line.
		assertEquals("13", result.description());
		assertEquals("int", result.getTypeString());
		assertTrue(result.inScope());
		assertFalse(result.methodArgument());
		assertTrue(s.getStackVariable("n").methodArgument());
		// The loop variable i is still listed at the return line but is reported out of scope,
		// because its block has ended.
		assertFalse(s.getStackVariable("i").inScope());
	}

	@Test
	public void valuesDescribeWhatTheDebuggeeHolds() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "return");
		Vector fields = s.getInstanceFields();
		assertEquals("true", Recorder.named(fields, "flag").description());
		assertEquals("null", Recorder.named(fields, "nothing").description());
		AbstractRemoteObject values = Recorder.named(fields, "values");
		assertEquals("int[]", values.getTypeString());
		// The count is the array length: values holds 3, 4 and 5, and element 1 is 4.
		assertEquals(3, values.getNumFields());
		assertEquals("4", ((AbstractRemoteObject) values.getFields().get(1)).description());
		AbstractRemoteObject name = Recorder.named(fields, "name");
		assertEquals("java.lang.String", name.getTypeString());
		assertEquals("true", name.getFieldNamed("flag").description());
		// The String's value elements are each described as a decimal number, and each is turned
		// back into a char to rebuild the text.
		Vector bytes = Recorder.named(name.getFields(), "value").getFields();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < bytes.size(); i++)
			text.append((char) Integer.parseInt(((AbstractRemoteObject) bytes.get(i)).description()));
		assertEquals("counter", text.toString());
	}

	@Test
	public void fieldsOfTheCurrentClassAndItsSuperclassAreRead() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "return");
		// The expected order is declaration order in Counter; baseValue from Base is absent and is
		// reached only through getSuperclass.
		assertEquals("[count, name, flag, nothing, values]", Recorder.names(s.getInstanceFields()).toString());
		assertEquals("name", s.getInstanceField(0).getName());
		assertEquals("null", s.getInstanceField("nothing").description());
		// Only five instance fields exist, so index 9 yields null rather than an exception.
		assertNull(s.getInstanceField(9));
		assertEquals("[total]", Recorder.names(s.getStaticFields()).toString());
		assertEquals("5", s.getStaticField("total").description());
		assertEquals("5", s.getStaticField(0).description());
		AbstractRemoteObject base = s.getLocalVariable("this").getSuperclass();
		assertEquals("debuggee.Base", base.getName());
		assertEquals("7", Recorder.named(base.getFields(), "baseValue").description());
		// Base declares no superclass, so its superclass is java.lang.Object, which has none.
		assertNull(base.getSuperclass().getSuperclass());
	}

	@Test
	public void aClassIsNamedListedAndDumped() throws Exception {
		AbstractDebugSession s = r.stopAt(1, "Counter", "return");
		AbstractRemoteObject counter = s.getClass("debuggee.Counter");
		assertEquals("debuggee.Counter", counter.getName());
		assertEquals("debuggee.Counter", counter.description());
		assertNull(counter.getFieldNamed("nosuch"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RemoteClass.dumpOn((IRemoteClassField) counter.getObject(), new PrintStream(bytes, true));
		// The dump puts the superclass first and the interfaces second, and then the fields, so
		// only the static field is searched for and not tied to a line.
		String[] dump = bytes.toString().split(System.lineSeparator());
		assertEquals("    superclass = debuggee.Base", dump[0]);
		assertEquals("    interfaces:        java.lang.Runnable", dump[1]);
		assertTrue(bytes.toString(), bytes.toString().contains("    static int total"));
	}
}
