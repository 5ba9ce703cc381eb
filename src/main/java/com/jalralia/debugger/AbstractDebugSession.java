/*
 * Base for one debugging session. It keeps the launch settings, the exception-catch state,
 * breakpoint bookkeeping and a cache of source text, and leaves all work on the target VM to
 * subclasses through abstract methods. Concrete methods mostly parse string forms or fill in
 * defaults and then call an abstract overload, or they edit one of the shared Vectors and report
 * the change to the DebugListener. Bulk operations call the per-item method with notify false and
 * send one notification at the end. Many methods dereference getListener() without a null check,
 * so setListener must run before any of them.
 */
package com.jalralia.debugger;

import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AbstractDebugSession {

	/**
	 * Transient, so default Java serialization of a session leaves the listener out.
	 */
	public transient DebugListener listener;


	public String title;
	public String classArgs;
	public String javaArgs;
	public String startClass;

	/**
	 * Holds exception class names as Strings, matched with equals by isIgnoredException;
	 * setIgnoredExceptions swaps in the caller's Vector itself.
	 */
	public Vector ignoredExceptions = new Vector();
	/**
	 * Holds the signatures of breakpoints that were turned off. The methods here add a signature
	 * only when it is absent, and enableBreakpoint removes it again.
	 */
	public Vector disabledBreakpoints = new Vector();
	public Vector tempBreakpoints = new Vector();
	/**
	 * Set true by catchAllExceptions and false by ignoreAllExceptions and defaultExceptions, so
	 * these methods never leave both flags set.
	 */
	public boolean catchAllExceptions = false;
	public boolean ignoreAllExceptions = false;


	/**
	 * Maps a breakpoint name to a method name and is read by getMethodNameForLine.
	 */
	public Hashtable breakpointMap = new Hashtable();
	/**
	 * Holds whole source text keyed by source file name; getAllSource both fills and reads it.
	 */
	public HashtableQueue sourceMap = new HashtableQueue(20);

	/**
	 * Only read in this class, through isRunning.
	 */
	public boolean running = false;


	/**
	 * Only sets the flags and notifies; unlike catchAllExceptions, it makes no per-exception
	 * abstract call.
	 */
	public void ignoreAllExceptions() {
		ignoreAllExceptions = true;
		catchAllExceptions = false;
		getListener().exceptionListChange(this);
	}

	public boolean isIgnoredException(String excname) {
		return getIgnoredExceptions().contains(excname);
	}

	/**
	 * Elements must be Strings or the cast throws ClassCastException. If one catchException call
	 * throws, the rest are skipped and no exceptionListChange is sent.
	 */
	public void catchExceptions(Vector excs) throws Exception {
		for (int i = 0; i < excs.size(); i++) {
			catchException((String) excs.elementAt(i), false);
		}
		getListener().exceptionListChange(this);
	}

	/**
	 * Keeps the given Vector, so later edits to it by the caller also change this session's list.
	 */
	public void setIgnoredExceptions(Vector v) {
		ignoredExceptions = v;
		getListener().exceptionListChange(this);
	}

	/**
	 * Each catchException(String) call notifies by itself, so with three known exceptions the
	 * listener gets four exceptionListChange calls. The flags change only after the loop ends
	 * without error.
	 */
	public void catchAllExceptions() throws Exception {
		for (Enumeration e1 = Debugger.getSingleton().getExceptions().elements(); e1.hasMoreElements();) {
			catchException((String) e1.nextElement());
		}
		ignoreAllExceptions = false;
		catchAllExceptions = true;

		getListener().exceptionListChange(this);
	}

	public abstract void catchException(String excname, boolean notify) throws Exception;

	public void catchException(String excname) throws Exception {
		catchException(excname, true);
	}

	public abstract String[] getExceptionCatchList() throws Exception;

	/**
	 * Clears both flags without notifying the listener and without touching ignoredExceptions.
	 */
	public void defaultExceptions() {
		ignoreAllExceptions = false;
		catchAllExceptions = false;

	}

	public void ignoreExceptions(String[] excs) throws Exception {
		for (int i = 0; i < excs.length; i++) {
			ignoreException(excs[i], false);
		}
		getListener().exceptionListChange(this);
	}

	/**
	 * Returns the live Vector, not a copy.
	 */
	public Vector getIgnoredExceptions() {
		return ignoredExceptions;
	}

	public void catchExceptions(String[] excs) throws Exception {
		for (int i = 0; i < excs.length; i++) {

			catchException(excs[i], false);
		}
		getListener().exceptionListChange(this);
	}

	public void listExceptionCatchList(PrintStream out) throws Exception {
		listExceptionCatchList(out, 1);
	}

	/**
	 * A line break follows item i when i % numAcross is 0 or i is last. With five items and
	 * numAcross 3: index 0 breaks, 1 and 2 add two spaces, 3 breaks and 4 is last, giving rows
	 * "a", "b  c  d", "e". numAcross 0 throws ArithmeticException, and an empty list prints
	 * nothing.
	 */
	public void listExceptionCatchList(PrintStream out, int numAcross) throws Exception {
		String[] array;

		array = getExceptionCatchList();
		for (int i = 0; i < array.length; i++) {
			out.print(array[i]);
			if ((i % numAcross == 0) ||
				(i == array.length - 1))
				out.println("");
			else
				out.print("  ");
		}

	}

	public abstract void ignoreException(String excname, boolean notify) throws Exception;

	public void ignoreExceptions(Vector excs) throws Exception {
		for (int i = 0; i < excs.size(); i++) {
			ignoreException((String) excs.elementAt(i), false);
		}
		getListener().exceptionListChange(this);
	}


	public void ignoreException(String excname) throws Exception {
		ignoreException(excname, true);
	}


	public void deleteException(String excname) throws Exception {
		deleteException(excname, true);
	}


	public abstract void deleteException(String excname, boolean notify) throws Exception;

	// listener stuff

	public void setListener(DebugListener listener) {
		this.listener = listener;
	}


	public String getTitle() {
		return title;
	}

	public String getJavaArgs() {
		return javaArgs;
	}

	public String getStartClass() {
		return startClass;
	}


	public void setBreakpointMap(Hashtable t) {
		breakpointMap = t;
	}

	public abstract void setCurrentThread(AbstractRemoteThread thread);

	public boolean isRunning() {
		return running;
	}

	public Hashtable getBreakpointMap() {
		return breakpointMap;
	}

	public String getClassArgs() {
		return classArgs;
	}

	public DebugListener getListener() {
		return listener;
	}


	public HashtableQueue getSourceMap() {
		return sourceMap;
	}


	/**
	 * Always true in this class; subclasses may override it.
	 */
	public boolean isJDK() {
		return true;
	}

	public abstract String getCurrentClassName();

	public void writeObject(ObjectOutputStream out) throws Exception, IOException, ClassNotFoundException {
	}

	/**
	 * The listener decides; the session itself applies no check.
	 */
	public boolean okToClose() {
		return getListener().okToCloseSession(this);
	}

	// reads the whole current source file and caches it by file name
	public String getAllSource() throws Exception {

		// The file name is the cache key, so on a hit no stream is opened at all.
		String sourcefilename = getSourceFileName();
		if (getSourceMap().containsKey(sourcefilename)) {
			return (String) getSourceMap().get(sourcefilename);
		} else {

			StringBuffer sb = new StringBuffer();

			// read in the file
			InputStream in = getSourceFile();
			// Nothing is cached when the file is missing, so the next call tries again.
			if (in == null) {
				throw new Exception("Unable to find source file: " + getSourceFileName());
			} else {

				BufferedReader file = new BufferedReader(new InputStreamReader(in));

				String line = null;

				try {
					// readLine drops the line terminator, so every line gets exactly one "\n".
					// CRLF text comes back with LF only, and an empty file gives "", which is
					// cached.
					while ((line = file.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					// Closing the reader also closes the stream from getSourceFile.
					file.close();
				}

				// Stored only after the whole file was read, so a read error leaves the cache
				// unchanged.
				getSourceMap().put(sourcefilename, sb.toString());
			}

			return sb.toString();
		}

	}

	/**
	 * Prints lines start through end, inclusive, each as its 1-based number, a tab and the text.
	 * An end of 0 or less means reading to the end of the input. The stream is not closed here;
	 * both callers in this class close it.
	 */
	public void listSource(InputStream in, PrintStream out, int start, int end)
			throws Exception {

		BufferedReader file = new BufferedReader(new InputStreamReader(in));

		String str = "";
		int i = 1;

		while (str != null) {
			str = file.readLine();
			if (str != null && i >= start) {
				out.println(i + "\t" + str);
			}
			i++;
			if (end > 0 & end < i) {
				break;
			}
		}

	}

	public abstract void setSourcePath(String path) throws Exception;

	// returns the lines from firstLine up to, but not including, lastLine
	public String[] getSourceAsArrayFrom(int firstLine, int lastLine) throws
			Exception {

		// A lastLine below firstLine throws NegativeArraySizeException; equal values give an empty
		// array.
		String[] returnstr = new String[lastLine - firstLine];


		// read in the file
		InputStream in = getSourceFile();
		if (in == null) {
			throw new Exception("Unable to find source file: " + getSourceFileName());
		} else {

			BufferedReader file = new BufferedReader(new InputStreamReader(in));

			String line = null;

			// After this loop, line holds line number firstLine (1-based). A firstLine of 0 or
			// less leaves line null and so takes the error path.
			for (int i = 1; i <= firstLine; i++) {
				line = file.readLine();
			}

			if (line == null) {
				file.close();
				throw new Exception(
				(new Integer(firstLine)).toString() + " is an invalid line number for the file " + getSourceFileName());

			} else {

				for (int i = firstLine; i < lastLine && line != null; line = file.readLine(), i++) {
					returnstr[i - firstLine] = line;
				}
				file.close();
			}

		}

		return returnstr;
	}


	public abstract int getMethodLineNumber(String method) throws Exception;


	/**
	 * Prints the same way as the stream overload, but finds the file by class name and closes the
	 * stream in finally, even when printing fails.
	 */
	public void listSource(String className, PrintStream out, int start, int end)
			throws Exception {

		if (className == null)
			throw new Exception("Usage: <className> | <startLine> | <endLine>");

		InputStream in = getSourceFile(className);
		if (in == null)
			throw new Exception("Unable to find source file for " + className);

		try {
			listSource(in, out, start, end);
		} finally {
			in.close();
		}
	}

	public abstract int getCurrentLineNumber() throws Exception;

	/**
	 * The base returns null, so callers must allow for it.
	 */
	public String getCurrentMethodSignature() throws Exception {
		return null;
	}

	/**
	 * Returns ":" plus the mapped method, or ": " when none is mapped; for example, a name mapped
	 * to "run" gives ":run". The lone space matches the " " placeholder that setBreakpoint(String,
	 * boolean) and clearBreakpoint(String, boolean) read as "no method, use the line".
	 */
	public String getMethodNameForLine(String breakname) {

		String method = (String) getBreakpointMap().get(breakname);

		if (method == null) {
			return ": ";
		} else {
			return ":" + method;
		}

	}

	public abstract InputStream getSourceFile(String className) throws Exception;

	public abstract InputStream getSourceFile() throws Exception;

	public abstract String getSourcePath() throws Exception;

	public abstract String getSourceFileName() throws Exception;

	/**
	 * The base returns null.
	 */
	public String getSourceFileName(String classname) throws Exception {

		return null;
	}

	/**
	 * Lists the current file in full, using start 1 and end 0.
	 */
	public void listSource(PrintStream out) throws Exception {

		InputStream in = getSourceFile();
		if (in == null) {
			throw new Exception("Unable to find source file: " + getSourceFileName());
		}

		try {
			listSource(in, out, 1, 0);
		} finally {
			in.close();
		}

	}

	public abstract String getCurrentThreadName();

	public abstract int numberOfThreads(Object group, boolean recurse) throws Exception;

	public abstract void resume(AbstractRemoteThread thread) throws Exception;

	public abstract void suspend(int threadIndex) throws Exception;

	public abstract void resume(int threadIndex) throws Exception;

	public abstract void setThread(int threadIndex) throws Exception;

	public abstract AbstractRemoteThread getAbstractThread(int threadIndex) throws Exception;

	public abstract void suspend(AbstractRemoteThread thread) throws Exception;

	/**
	 * Delegates to the group, so a null group throws NullPointerException.
	 */
	public Vector getThreads(
			AbstractRemoteThreadGroup group,
			boolean recurse) throws Exception {

		return group.getThreads(recurse);

	}

	public abstract Vector getThreadGroups() throws Exception;

	public abstract void setDefaultThreadGroup() throws Exception;

	public abstract void suspend() throws Exception;

	public abstract void killThreadGroup(String groupName) throws Exception;

	public abstract AbstractRemoteThread getCurrentAbstractThread() throws Exception;

	public abstract void resume() throws Exception;

	public abstract boolean isCurrentThreadSameAs(AbstractRemoteThread thread);

	public abstract void kill(int threadIndex) throws Exception;

	public abstract void printThread(
			String threadName,
			PrintStream out) throws Exception;

	public abstract void setCurrentThreadGroup(String groupName) throws Exception;

	public abstract Vector getThreads() throws Exception;

	public abstract boolean isCurrentThreadSuspended();

	public abstract AbstractRemoteThreadGroup getRemoteThreadGroup(String groupName) throws Exception;

	public void setTempBreakpoints(Vector v) {
		tempBreakpoints = v;
	}


	public void setBreakpoint(String klass,
							  String method) throws Exception {
		setBreakpoint(klass, method, true);
	}

	public abstract void clearBreakpoints(String klass) throws Exception;

	public Vector getTempBreakpoints() {
		return tempBreakpoints;
	}


	public abstract void setBreakpoint(String klass,
									   String method,
									   boolean notify) throws Exception;

	/**
	 * Does nothing, and sends no notification, when the signature is not disabled.
	 */
	public void enableBreakpoint(String signature) {
		if (!isDisabledBreakpoint(signature))
			return;
		getDisabledBreakpoints().removeElement(signature);
		getListener().breakpointChange(this);
	}


	public void setBreakpoint(String breakpointSignature) throws Exception {
		setBreakpoint(breakpointSignature, true);
	}

	/**
	 * Uses exact String equality against listBreakpoints, so the same location written another
	 * way, such as "Foo: :012" against "Foo: :12", is not found.
	 */
	public boolean isBreakpointSet(String bpSignature) throws Exception {

		String[] list = listBreakpoints();

		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(bpSignature))
				return true;
		}

		return false;
	}

	/**
	 * Only 0 is rejected here; negative numbers go on to the abstract overload.
	 */
	public void setBreakpoint(String klass,
							  int lineno) throws Exception {
		if (lineno == 0) {
			throw new Exception("Illegal line number /" + lineno + "/");
		}

		setBreakpoint(klass, lineno, true);
	}

	public abstract void isValidBreakpoint(String klass,
										   String method) throws Exception;

	public abstract void isValidBreakpoint(String klass,
										   int lineno) throws Exception;

	/**
	 * Signatures from listBreakpoints must parse as <class>:<method>:<line>, because
	 * clearBreakpoint(String, boolean) splits them, unless a subclass clears its own form there.
	 */
	public void clearAllBreakpoints() throws Exception {
		String[] bps = listBreakpoints();
		for (int i = 0; i < bps.length; i++) {

			// Passes notify false for each breakpoint and sends one breakpointChange after the
			// loop. This method does not touch disabledBreakpoints.
			clearBreakpoint(bps[i], false);
		}
		getListener().breakpointChange(this);
	}

	/**
	 * Only records the signature: it makes no VM call and does not check that such a breakpoint
	 * exists.
	 */
	public void disableBreakpoint(String signature) {
		if (isDisabledBreakpoint(signature)) {
			return;
		}

		getDisabledBreakpoints().addElement(signature);
		getListener().breakpointChange(this);
	}

	public void clearBreakpoint(String breakpointSignature) throws Exception {
		clearBreakpoint(breakpointSignature, true);
	}

	public boolean isDisabledBreakpoint(String breakpointName) {
		return getDisabledBreakpoints().contains(breakpointName);
	}

	public abstract void clearBreakpoint(String klass,
										 int lineno,
										 boolean notify) throws Exception;

	public void disableAllBreakpoints() throws Exception {
		String[] bps = listBreakpoints();
		getDisabledBreakpoints().ensureCapacity(bps.length);
		for (int i = 0; i < bps.length; i++) {

			// one entry a signature, so that one enableBreakpoint enables it again
			if (!isDisabledBreakpoint(bps[i]))
				getDisabledBreakpoints().addElement(bps[i]);
		}
		getListener().breakpointChange(this);
	}

	/**
	 * Keeps the caller's Vector itself, with no check for duplicates.
	 */
	public void setDisabledBreakpoints(Vector b) {
		disabledBreakpoints = b;
		getListener().breakpointChange(this);
	}


	public void clearBreakpoint(String name, boolean notify) throws Exception {

		// StringTokenizer never returns empty tokens, so "Foo::12" yields only two tokens and the
		// third nextToken throws NoSuchElementException. A line breakpoint therefore needs a
		// placeholder method such as a space, as in "Foo: :12".
		StringTokenizer st = new StringTokenizer(name, ":");

		String klass = st.nextToken();
		String method = st.nextToken();
		// Switching the delimiters to include whitespace lets "Foo: : 12" parse its number as
		// "12".
		String lineno = st.nextToken(": \t\n\r");

		int ln = 0;
		try {
			ln = Integer.valueOf(lineno).intValue();
		} catch (NumberFormatException e) {
			// Replaces the parser's message, so the offending text is not reported.
			throw new NumberFormatException("Illegal line number");
		}


		// The line number is parsed even for a method breakpoint, so "Foo:run:0" needs a numeric
		// third part; it then clears by method and ignores the 0.
		if (method.length() == 0 || method.equals(" "))
			clearBreakpoint(klass, ln, notify);
		else {
			clearBreakpoint(klass, method, notify);
		}
	}

	public abstract boolean atBreakpoint();

	public abstract void setBreakpoint(String klass,
									   int lineno,
									   boolean notify) throws Exception;

	/**
	 * Acts only on signatures listed as temporary. Clearing runs with notify false and any error
	 * is discarded, so the caller learns nothing either way.
	 */
	public void removeTempBreakpoint(String signature) {
		if (!getTempBreakpoints().contains(signature))
			return;
		try {
			clearBreakpoint(signature, false);
		} catch (Exception e) {
		}
	}

	public void clearBreakpoint(String klass,
								String method) throws Exception {
		clearBreakpoint(klass, method, true);
	}

	// name has the form <class>:<method>:<lineNo>
	public void setBreakpoint(String name, boolean notify) throws Exception {

		StringTokenizer st = new StringTokenizer(name, ":");

		String klass = st.nextToken();
		String method = st.nextToken();
		// Unlike clearBreakpoint(String, boolean), the third token here is split on ":" only, so
		// "Foo: : 12" hands " 12" to Integer.valueOf, which throws NumberFormatException.
		int ln = Integer.valueOf(st.nextToken()).intValue();


		if (klass == null) {
			throw new Exception("Invalid class name. Format for usage is <class>:<method>:<lineNo>");

		}


		// Only the single-space placeholder selects the line form; any other method text sets a
		// method breakpoint and leaves the line number unused.
		if (method.length() == 0 || method.equals(" "))
			setBreakpoint(klass, ln, notify);
		else {
			setBreakpoint(klass, method, notify);
		}

	}

	/**
	 * Parses the name the same way as setBreakpoint(String, boolean). The overloads return
	 * nothing, so any finding can only arrive as a thrown exception.
	 */
	public void isValidBreakpoint(String name) throws Exception {

		StringTokenizer st = new StringTokenizer(name, ":");

		String klass = st.nextToken();
		String method = st.nextToken();
		int ln = Integer.valueOf(st.nextToken()).intValue();


		if (klass == null) {
			throw new Exception("Invalid class name. Format for usage is <class>:<method>:<lineNo>");
		} else if (method.length() == 0) {
			throw new Exception("No method or line number entered. Format for usage is <class>:<method>:<lineNo>");

		}


		if (method.length() == 0 || method.equals(" "))
			isValidBreakpoint(klass, ln);
		else {
			isValidBreakpoint(klass, method);
		}
	}

	public abstract String[] listBreakpoints() throws Exception;

	public void clearBreakpoint(String klass,
								int lineno) throws Exception {
		clearBreakpoint(klass, lineno, true);
	}


	public Vector getDisabledBreakpoints() {
		return disabledBreakpoints;
	}

	public abstract void clearBreakpoint(String klass,
										 String method,
										 boolean notify) throws Exception;

	public abstract void down(int frames) throws Exception;

	public abstract void setCurrentFrameIndex(int index) throws Exception;

	public abstract int getCurrentFrameIndex() throws Exception;

	public abstract void up(int frames) throws Exception;

	/**
	 * Non-verbose by default.
	 */
	public String[] getStackAsArray() throws Exception {
		return getStackAsArray(false);
	}

	public Vector getStackAsVector() throws Exception {
		return getStackAsVector(false);
	}

	public abstract String[] getStackAsArray(boolean verbose) throws Exception;

	public abstract String[] getStackAsArray(int threadIndex,
											 boolean verbose) throws Exception;

	public abstract Vector getStackAsVector(boolean verbose) throws Exception;

	public abstract String[] getStopLocation(int frameIndex) throws Exception;

	public abstract Vector getStackAsVector(int threadIndex,
											boolean verbose) throws Exception;

	public abstract void contWithoutAlert() throws Exception;

	public abstract void continueToLine(String klass, int lineno) throws Exception;

	public abstract void cont() throws Exception;

	public abstract void close() throws Exception;

	public abstract void close(boolean notify) throws Exception;

	public abstract void next() throws Exception;

	public abstract void stepIn() throws Exception;

	public abstract void run(int mode, String[] args) throws Exception;

	public abstract void step() throws Exception;

	public abstract void stepi() throws Exception;

	public abstract void stepOut() throws Exception;

	public abstract AbstractRemoteField getInstanceField(int index) throws Exception;

	public abstract AbstractRemoteField getStaticField(String name) throws Exception;

	public abstract Vector getInstanceFields() throws Exception;


	public abstract Vector getLocalAndStackVariables() throws Exception;

	public abstract AbstractRemoteField getStaticField(int index) throws Exception;

	public abstract AbstractRemoteField getInstanceField(String name) throws Exception;

	public abstract AbstractRemoteStackVariable getStackVariable(String name) throws Exception;

	public abstract AbstractRemoteObject getLocalVariable(String name) throws Exception;

	public abstract Vector getLocalVariables() throws Exception;

	public abstract Vector getStackVariables() throws Exception;

	public abstract Vector getStaticFields() throws Exception;

	public abstract AbstractRemoteObject get(Integer ID);

	public abstract int totalMemory() throws Exception;

	public abstract void itrace(boolean traceOn) throws Exception;

	public abstract void gc() throws Exception;

	public abstract void trace(boolean traceOn) throws Exception;

	/**
	 * The base ignores all three filters and passes only traceOn on.
	 */
	public void trace(boolean traceOn,
					  String[] classfilter,
					  String[] excludefilter,
					  String[] threadfilter) throws Exception {
		trace(traceOn);
	}

	public abstract int freeMemory() throws Exception;


	public abstract AbstractRemoteField[] getMethods(String classname) throws Exception;

	public abstract String loadClass(String classname) throws Exception;

	public abstract Vector listClasses() throws Exception;

	/**
	 * The base ignores superclass and lists every class.
	 */
	public Vector listClasses(String superclass) throws Exception {
		return listClasses();
	}

	public abstract AbstractRemoteObject getClass(String classname) throws Exception;

	/**
	 * The base returns null.
	 */
	public Map getMethodMap(String classname) throws Exception {

		return null;
	}

}
