package com.jalralia.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jdk12 engine on a launched debuggee. */
public class Jdk12SessionTest {

	@Test
	public void stopsAtALineAndReadsTheStack() throws Exception {
		Recorder r = new Recorder();
		AbstractDebugSession s = r.launch(0, "Counter", "", "");
		int sum = Recorder.line("Counter", "sum");
		s.setBreakpoint("debuggee.Counter", sum);
		s.run(0, null);
		r.waitFor("breakpoint:main");
		String[] stack = s.getStackAsArray();
		assertEquals("debuggee.Counter.sum (Counter.java:" + sum + ")", stack[0]);
		assertEquals("debuggee.Counter.main (Counter.java:" + Recorder.line("Counter", "call") + ")", stack[1]);
		assertEquals(sum, s.getCurrentLineNumber());
		assertTrue(s.getThreads().size() > 1);
		r.debugger.close();
	}
}
