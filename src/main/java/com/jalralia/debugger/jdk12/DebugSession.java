package com.jalralia.debugger.jdk12;

import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.jalralia.debugger.jdk12.model.RemoteClass;
import com.jalralia.debugger.jdk12.model.RemoteField;
import com.jalralia.debugger.jdk12.model.RemoteStackVariable;
import com.jalralia.debugger.jdk12.model.RemoteThread;
import com.jalralia.debugger.jdk12.model.RemoteThreadGroup;
import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidCodeIndexException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 Debug session implementation based on the Java Debug Interface.
 */
public class DebugSession extends AbstractDebugSession
{
	/** By convention, any error information in the class field has this prefix. */
	public static final String BREAKPOINT_SPEC_ERROR_IDENTIFIER = " Error. ";
	
	private EventHandler m_eventhandler;
	private VirtualMachine m_vm;
	private Process m_process;
	private String[] m_sourcedirs;
	
	private ThreadInfo m_currentThreadInfo;
	private ThreadInfo m_breakpointthread;
	private ThreadInfo[] m_threads;
	private ThreadGroupReference m_threadGroupRef;
	
	// list of EventRequestSpec
	private List m_eventRequestSpecs = Collections.synchronizedList(new ArrayList());
	
	private EventRequest m_evreqAllExceptions;
	private HashMap m_classes;

	/**
	 Attach to a running target VM via a socket connection, or locally
	 using shared memory.
	 @param host host:port, or a value without a port for shared memory.
	 @see #attachTarget(String, String)
	 */
	public DebugSession(DebugListener listener,
		String title, String host, String connectid, String paths,
		boolean verbose)
		throws Exception
	{
		this.listener = listener;
		this.title = title;
		setSourcePath(paths);
		attachTarget(host, connectid);
		// The event handler is created only after attach or launch has set m_vm.
		m_eventhandler = new EventHandler(this);
	}

	/**
	 Attach to a running target VM via a socket connection, or locally
	 using shared memory.
	 @param host host:port, or a value without a port for shared memory.
	 @param connectid the name of the target VM process when using
	 shared memory.
	 */
	private void attachTarget(String host, String connectid)
		throws Exception
	{
		VirtualMachineManager mgr = Bootstrap.virtualMachineManager();
		List connectors = mgr.attachingConnectors();

		AttachingConnector conn = null;
		Map arguments = null;
		// A colon at index 0 does not count, so ":8000" goes to shared memory. For example,
		// "localhost:8000" gives host "localhost" and port "8000".
		int portindex = host.indexOf(':');
		if (portindex > 0) {
			String hostname = host.substring(0, portindex);
			String port = host.substring(portindex+1);
			conn = (AttachingConnector)findConnector("dt_socket", connectors);
			arguments = conn.defaultArguments();
			((Connector.Argument)arguments.get("port")).setValue(port);
			((Connector.Argument)arguments.get("hostname")).setValue(hostname);
		}
		else {
			conn = (AttachingConnector)findConnector("dt_shmem", connectors);
			arguments = conn.defaultArguments();
			((Connector.Argument)arguments.get("name")).setValue(connectid);
		}

		m_vm = conn.attach(arguments);
		
		setEventRequests(m_vm);
	}

	private Connector findConnector(String transportname, List connectors)
	{
		for (Iterator iter = connectors.iterator(); iter.hasNext();) {
			Connector connector = (Connector)iter.next();
			// The first connector whose transport name matches is used. If none matches,
			// IllegalArgumentException is thrown.
			if (connector.transport().name().equals(transportname)) {
				return connector;
			}
		}

		throw new IllegalArgumentException(
			"Couldn't find connector: " + transportname);
	}

	/**
	 Launch a target VM.  classname and classArgs represent the command
	 used to start the target VM.  javaArgs are arguments to be passed
	 to the java interpreter.
	*/
	public DebugSession(DebugListener listener,
		String title, String classname, String classArgs, String javaArgs,
		String paths, boolean verbose)
		throws Exception
	{
		this.listener = listener;
		this.title = title;
		this.startClass = classname;
		this.classArgs = classArgs;
		this.javaArgs = javaArgs;
		setSourcePath(paths);
		launchTarget();
		m_eventhandler = new EventHandler(this);
	}
	
	/**
	 Launch the target VM.
	 */
	private void launchTarget()
		throws Exception
	{
		VirtualMachineManager mgr = Bootstrap.virtualMachineManager();
		LaunchingConnector connector = mgr.defaultConnector();
		String cmdline = getStartClass() + " " + getClassArgs();
		String vmargs = getJavaArgs();
		// A null options string is replaced with an empty one before it is handed to the
		// connector.
		if (vmargs == null) vmargs = ""; // @todo Check if this is needed
		Map arguments = connector.defaultArguments();			
		((Connector.Argument)arguments.get("home")).setValue(System.getProperty("java.home"));
		((Connector.Argument)arguments.get("options")).setValue(vmargs);
		((Connector.Argument)arguments.get("main")).setValue(cmdline);
		m_vm = connector.launch(arguments);
		// Only launched sessions have a process. Attached sessions keep m_process null, and
		// waitOutputComplete and close depend on that.
		m_process = m_vm.process(); // @todo Handle stop after launch
		
		// @todo Fix it so that running jdb on jdb doesn't hang the
		// debugger up.  somewhere down here we
		// are being confused by output from jdb, and
		// stepping is also failing.
		displayRemoteOutput(m_process.getErrorStream());
		// Both child streams are drained on their own threads. A child process whose stdout or
		// stderr pipe fills up would otherwise block.
		displayRemoteOutput(m_process.getInputStream());

		setEventRequests(m_vm);
	}

	/**
	 Set basic event requests.
	 @param vm VirtualMachine
	 */
	private void setEventRequests(VirtualMachine vm)
	{
		EventRequestManager erm = vm.eventRequestManager();
		// These requests are enabled for every session, whether attached or launched.
		erm.createClassPrepareRequest().enable();
		erm.createClassUnloadRequest().enable();
		erm.createThreadStartRequest().enable();
		erm.createThreadDeathRequest().enable();
	}

	/**
	 @todo fix it so that we echo stdin to the remote VM as well.
	 @param stream InputStream
	 */
	private void displayRemoteOutput(final InputStream stream)
	{
		Thread thr = new Thread("output reader") {
			public void run() {
				try {
					dumpStream(stream);
				}
				catch (IOException ex) {
					System.err.println("Failed reading output of child java interpreter.");
				}
				finally {
					// This runs in finally so the count still advances when reading fails.
					// Otherwise waitOutputComplete would never see 2.
					notifyOutputComplete();
				}
			}
		};
		// The reader threads run just below maximum priority.
		thr.setPriority(Thread.MAX_PRIORITY-1);
		thr.start();
	}

	final void dumpStream(InputStream stream)
		throws IOException
	{
		PrintStream outStream = System.out;
	    BufferedReader in = new BufferedReader(new InputStreamReader(stream));
	    String s;
        while ((s = in.readLine()) != null) {
            outStream.println(s);
	    }
	}
	
	private int outputCompleteCount = 0;

	synchronized void notifyOutputComplete()
	{
		outputCompleteCount++;
		notifyAll();
	}
	
	synchronized void waitOutputComplete()
	{
		if (m_process != null) {
		    // Each of the two reader threads started by launchTarget, one for stderr and one for
		    // stdout, bumps the count exactly once. Waiting for 2 therefore means both streams
		    // have hit end of stream. Attached sessions start no readers and leave m_process null,
		    // so they skip the wait entirely rather than block forever.
		    while (outputCompleteCount < 2) {
				try {
					wait();
				} 
				catch (InterruptedException e) {
		            // ignore
				}
		 	}
		}
	}

	VirtualMachine getVM()
	{
		return m_vm;
	}

	Process getProcess()
	{
		return m_process;
	}

	public void catchAllExceptions()
		throws Exception
	{
		// @todo Maybe re-export this to the command line interface
		EventRequestManager erm = getVM().eventRequestManager();
		// A null reference type requests every exception class, both caught and uncaught.
		m_evreqAllExceptions = erm.createExceptionRequest(null, true, true);
		m_evreqAllExceptions.enable();
		catchAllExceptions = true;
		// Both flags are kept mutually exclusive so isRegisteredException does not short-circuit
		// to false.
		ignoreAllExceptions = false; // override ignoreAllExceptions
	}

	public void ignoreAllExceptions()
	{
		if (m_evreqAllExceptions != null) {
			EventRequestManager erm = getVM().eventRequestManager();
			erm.deleteEventRequest(m_evreqAllExceptions);
		}
		ignoreAllExceptions = true;
		catchAllExceptions = false;
		// @todo Maybe go through the EventRequestSpec list and disable them?
	}
	
	public void catchException(String exceptionClass, boolean notify)
		throws Exception
	{
		ExceptionSpec exspec = findExceptionSpec(exceptionClass);
		if (exspec == null) {
			ReferenceTypeSpec refspec = new ReferenceTypeSpec(exceptionClass);
			exspec = new ExceptionSpec(refspec);
			// The spec is recorded even if the class is not loaded yet, so the setting is kept
			// until it can be resolved.
			m_eventRequestSpecs.add(exspec);
		}
		exspec.setEnabled(true);
		resolveImmediately(exspec, notify);
	}

	public void ignoreException(String exceptionClass, boolean notify)
		throws Exception
	{
		ExceptionSpec exspec = findExceptionSpec(exceptionClass);
		if (exspec == null) {
			ReferenceTypeSpec refspec = new ReferenceTypeSpec(exceptionClass);
			exspec = new ExceptionSpec(refspec);
			// Ignoring an unknown class still records a disabled spec for it.
			m_eventRequestSpecs.add(exspec);
		}
		exspec.setEnabled(false);
		if (notify) {
			exspec.notifyListener(this, getListener());
		}
	}

	public void deleteException(String exceptionClass, boolean notify)
		throws Exception
	{
		ExceptionSpec exspec = findExceptionSpec(exceptionClass);
		if (exspec != null) {
			exspec.delete();
			m_eventRequestSpecs.remove(exspec);
		}
		if (notify && exspec != null) {
			exspec.notifyListener(this, getListener());
		}
	}
	
	public boolean isIgnoredException(String name)
	{
		// @todo maybe merge this with isRegisteredException
		ExceptionSpec exspec = findExceptionSpec(name);
		// A name with no spec counts as ignored.
		return exspec == null || !exspec.isEnabled();
	}

	/**
	 Get a complete list of all exception classes currently being caught.
	 The order is not guaranteed.
	 @return String[] of classes.
	 */
	public String[] getExceptionCatchList()
		throws Exception
	{
		ArrayList list = new ArrayList();
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator();
				 iter.hasNext();) {
				Object obj = iter.next();
				if (obj instanceof ExceptionSpec && ((ExceptionSpec)obj).isEnabled()) {
					list.add(obj.toString());
				}
			}
		}
		int size = list.size();
		String[] bplist = new String[size];
		for (int i = 0; i < size; i++) {
			bplist[i] = (String)list.get(i);
		}
		return bplist;
	}

	boolean isRegisteredException(String exceptionClass)
	{
		// ignoreAllExceptions takes precedence over catchAllExceptions. When neither flag is set,
		// a spec for exceptionClass must exist.
		if (ignoreAllExceptions) return false;
		if (catchAllExceptions) return true;
		
		ExceptionSpec evspec = findExceptionSpec(exceptionClass);
		return evspec.isEnabled();
	}
	
	private ExceptionSpec findExceptionSpec(String exceptionClass)
	{
		EventRequestSpec evspec = findEventRequestSpec(exceptionClass);
		if (evspec instanceof ExceptionSpec) {
			return (ExceptionSpec)evspec;
		}
		return null;
	}
	
	private EventRequestSpec findEventRequestSpec(String name)
	{
		EventRequestSpec found = null;
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator(); iter.hasNext();) {
				EventRequestSpec evspec = (EventRequestSpec)iter.next();
				// specs are matched by their string form
				if (name.equals(evspec.toString())) {
					found = evspec;
					break;
				}
			}
		}
		return found;
	}

	public boolean isJDK()
	{
		return false;
	}

	public String getCurrentClassName()
	{
		try {
			Location loc = getCurrentLocation();
			if (loc == null) return null;
			return loc.declaringType().name();
		}
		catch (Exception ex) {
			return null;
		}
	}

	public void setSourcePath(String path)
		throws Exception
	{
		// @todo Decide whether to allow automatic relative path resolution
		//  e.g. allow paths to be specified relative to that of the class
		//  file?
		//  Equally, do we need to use canonicalPath()?
		StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
		List dlist = new ArrayList();
		while (st.hasMoreTokens()) {
			dlist.add(st.nextToken());
		}
		m_sourcedirs = (String[])dlist.toArray(
			new String[dlist.size()]);
	}

	public int getMethodLineNumber(String methodname)
		throws Exception
	{
		Location loc = getCurrentLocation();
		if (loc != null) {
			ReferenceType reftype = loc.declaringType();
			List ml = reftype.methodsByName(methodname);
			// No method by that name throws MalformedMemberNameException, and an overloaded name
			// throws AmbiguousMethodException. Otherwise the line of the first entry in
			// allLineLocations is returned, or -1 when there is no location or no line
			// information.
			if (ml.size() == 0)
				throw new MalformedMemberNameException();
			if (ml.size() > 1)
				throw new AmbiguousMethodException();
			Method meth = (Method)ml.get(0);
			List locs = meth.allLineLocations();
			if (locs.size() > 0) {
				return ((Location)locs.get(0)).lineNumber();
			}
		}
		return -1;
	}
	
	public int getCurrentLineNumber()
		throws Exception
	{
		Location loc = getCurrentLocation();
		if (loc != null) {
			return loc.lineNumber();
		}
		return -1;
	}

	public String getCurrentMethodSignature()
		throws Exception
	{
		Location loc = getCurrentLocation();
		if (loc != null) {
			Method meth = loc.method();
			if (meth != null) {
				StringBuffer buf = new StringBuffer();
				// Accessor
				if (meth.isPublic()) {
					buf.append("public");
				}
				else if (meth.isProtected()) {
					buf.append("protected");
				}
				else if (meth.isPrivate()) {
					buf.append("private");
				}
				// Kind
				boolean constructor = meth.isConstructor();
				boolean staticinitializer = meth.isStaticInitializer();
				// Constructors are never marked static, while a static initializer always is.
				if ((meth.isStatic() && !constructor) || staticinitializer) {
					buf.append(" static");
				}
				if (meth.isAbstract()) {
					buf.append(" abstract");
				}
				if (meth.isNative()) {
					buf.append(" native");
				}
				if (meth.isFinal()) {
					buf.append(" final");
				}
				if (meth.isSynchronized()) {
					buf.append(" synchronized");
				}
				// Return type
				String rettype = meth.returnTypeName();
				if (rettype != null && rettype.length() > 0) {
					buf.append(' ');
					buf.append(rettype);
				}
				// Name
				if (!constructor &&
					!staticinitializer) {
					buf.append(' ');
					buf.append(meth.name());
				}
				buf.append('(');
				// Arguments
				List args = null;
				boolean argnames = false;
				try {
					// Argument names need local variable information in the class file. Without it
					// JDI throws AbsentInformationException, and the fallback uses type names with
					// made-up names arg1, arg2, and so on.
					args = meth.arguments();
					argnames = true;
				}
				catch (Exception ex) {
					// Likely AbsentInformationException
					args = meth.argumentTypeNames();
				}
				if (args != null) {
					int nargs = args.size();
					for (int i = 0; i < nargs; i++) {
						if (argnames) {
							LocalVariable arg = (LocalVariable)args.get(i);
							buf.append(arg.typeName());
							buf.append(' ');
							buf.append(arg.name());
						}
						else {
							buf.append((String)args.get(i));
							buf.append(" arg");
							buf.append(Integer.toString(i+1));
						}
						if (i < nargs-1) {
							buf.append(',');
						}
					}
				}
				buf.append(')');
				return buf.toString();
			}
		}
		return null; // i.e. the current location is null
	}

	public InputStream getSourceFile(String className)
		throws Exception
	{
		String sourcename = getSourceFileName(className);
		if (sourcename != null) {
			// Directories are searched in source path order, and the first existing file wins.
			for (int i = 0; i < m_sourcedirs.length; i++) {
				File path = new File(m_sourcedirs[i], sourcename);
				if (path.exists()) {
					return new FileInputStream(path);
				}
			}
			// @todo When does this actually happen?
			return null; // couldn't find source
		}
		return null; // couldn't get source file name
	}

	public InputStream getSourceFile()
		throws Exception
	{
		Location loc = getCurrentLocation();
		if (loc != null) {
			return getSourceFile(loc.declaringType().name());
		}
		return null;
	}
	
	public String getSourcePath()
		throws Exception
	{
		if (m_sourcedirs != null) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < m_sourcedirs.length; i++) {
				buf.append(m_sourcedirs[i]);
				if (i < m_sourcedirs.length-1) {
					buf.append(File.pathSeparator);
				}
			}
			return buf.toString();
		}
		// I'm not entirely happy about this, but it's better than
		// returning null.  Eventually we should do something about
		// relative paths here.
		return "."; // default source path is the current directory
	}
	
	public String getSourceFileName()
		throws Exception
	{
		Location loc = getCurrentLocation();
		if (loc != null) {
			return loc.sourceName();
		}
		return null;
	}

	public String getSourceFileName(String className)
		throws Exception
	{
		// Only the first loaded type with this name is used.
		List cl = getVM().classesByName(className);
		if (cl.size() == 0)
			throw new ClassNotLoadedException(className);
		ReferenceType reftype = (ReferenceType)cl.get(0);
		try {
			String filename = reftype.sourceName();
			String refName = reftype.name();
			int iDot = refName.lastIndexOf('.');
			// The package prefix is turned into a directory path in front of the source file name.
			// For example, "a.b.C" with source "C.java" gives "a/b/C.java" on Unix. Nested classes
			// map to their outer class's file because sourceName is used.
			String pkgName = (iDot >= 0) ? refName.substring(0, iDot+1) : "";
			// @todo Is the problem with embedded '$' characters perhaps??
			String full = pkgName.replace('.', File.separatorChar)+filename;
			return full;
		}
		catch (AbsentInformationException e) {
			// @todo Think there is a problem whereby stepping within
			// code for which no line information is available causes this
			// exception?
			return null; // no source file name   
		}
	}

	synchronized void invalidateThreads()
	{
		m_threads = null;
		// Clearing the cache also clears the current thread, so callers must select a thread
		// again.
		setCurrentThread((ThreadReference)null);
	}
	
	private synchronized ThreadInfo[] getThreadInfoArray()
	{
		if (m_threads == null) {
			ThreadIterator ti = getThreadIterator();
			List tlist = new ArrayList();
			while (ti.hasNext()) {
				RemoteThread thread = new RemoteThread(ti.nextThread());
				ThreadInfo tinfo = new ThreadInfo(thread);
				// The current thread stays selected, with its cached state reset as on selection.
				if (tinfo.equals(m_currentThreadInfo))
					m_currentThreadInfo = tinfo;
				tlist.add(tinfo);
			}
			m_threads = (ThreadInfo[])tlist.toArray(
				new ThreadInfo[tlist.size()]);
			// The rebuilt array holds new ThreadInfo instances. The breakpoint thread is
			// re-pointed to the one equal to the old entry, so the at-breakpoint flag lives on the
			// instance that lookups now return.
			if (m_breakpointthread != null) {
				for (int i = 0; i < m_threads.length; i++) {
					if (m_threads[i].equals(m_breakpointthread)) {
						setBreakpointThread(m_threads[i]);
						break;
					}
				}
			}
		}
		return m_threads;
	}

	synchronized ThreadInfo getThreadInfo(ThreadReference tr)
	{
		// A retry is only worth doing when the answer came from an existing cache. The recursive
		// call runs after m_threads is nulled, so its own optimisticLookup is false and there is at
		// most one retry.
		boolean optimisticLookup = m_threads != null;
		ThreadInfo[] thrs = getThreadInfoArray();
		int cnt = thrs.length;
		for (int i = 0; i < cnt; i++) {
			ThreadInfo tinfo = thrs[i];
			if (tinfo.getThread().equals(tr)) return tinfo;
		}
		// Not found.  The cached threadInfo array may be stale.
		// Invalidate the cache and do a full lookup - this caters for
		// threads created since the array was built.
		if (optimisticLookup) {
			// The current thread and thread group stay selected.
			m_threads = null;
			return getThreadInfo(tr);
		}
		// This is reached only when a freshly built thread list still lacks tr.
		throw new NullPointerException("No ThreadReference for " +
			tr.name() + " (ThreadGroup: " + tr.threadGroup().name() +
			" (parent=" + tr.threadGroup().parent() + "))");
	}
	
	private ThreadInfo getThreadInfo(String name)
	{
		ThreadInfo[] thrs = getThreadInfoArray();
		int cnt = thrs.length;
		for (int i = 0; i < cnt; i++) {
			ThreadInfo tinfo = thrs[i];
			if (tinfo.getThread().getName().equals(name)) return tinfo;
		}
		return null;
	}
	
	public void setCurrentThread(AbstractRemoteThread t)
	{
		if (t != null) {
			setCurrentThread(((RemoteThread)t).getThreadReference());
		} else {
			setCurrentThread((ThreadReference)null);
		}
	}
	
	/**
	 @see #invalidateThreads()
	 */
	ThreadInfo setCurrentThread(ThreadReference tr)
	{
		if (tr == null) {
			m_currentThreadInfo = null;
			m_threadGroupRef = null;
			return null;
		}
		else {
			ThreadInfo tinfo = getThreadInfo(tr);
			m_currentThreadInfo = tinfo;
			// The cached state of the selected thread is reset whenever it is selected.
			m_currentThreadInfo.invalidate();
			// The current thread group follows the selected thread.
			m_threadGroupRef = tr.threadGroup(); // just use the passed value
			return tinfo;
		}
	}
	
	ThreadInfo getCurrentThreadInfo()
	{
		return m_currentThreadInfo;
	}
	
	// this is generally set as you come into handleBreakpointEvent, and
	// unset on cont, next and step
	// the breakpoint flag itself is stored in the ThreadInfo structure.
	public void setBreakpointThread(ThreadInfo tinfo)
	{
		// At most one thread is flagged at a time; the previous holder is cleared first.
		if (m_breakpointthread != null) {
			m_breakpointthread.setAtBreakpoint(false);
		}
		if (tinfo != null) {
			tinfo.setAtBreakpoint(true);
		}
		m_breakpointthread = tinfo;
	}
	
	synchronized ThreadInfo getThreadInfo(int index)
	{
		ThreadInfo[] threads = getThreadInfoArray();
		// Thread indices are 1-based: index 1 maps to threads[0]. Zero, negative or too-large
		// values return null.
		if ((index > 0) && (index <= threads.length)) {
			return threads[index-1];
		}
		return null;
	}
	
	ThreadIterator getThreadIterator()
	{
		return new ThreadIterator(getTopLevelThreadGroups());
	}

	public String getCurrentThreadName()
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getThread().getName();
		}
		else {
			// Generally if we are here it is because we have not even
			// started the target VM.
			return "";
		}
	}
	
	public int numberOfThreads(Object tg, boolean recurse)
		throws Exception
	{
		ThreadGroupReference tgref;
		if (tg == null) {
			// A null group means the default group, which is the first top-level group.
			tgref = getDefaultThreadGroup();
		}
		else {
			RemoteThreadGroup rtg = (RemoteThreadGroup)tg;
			tgref = (ThreadGroupReference)rtg.getObject();
		}
		int count = 0;
		if (recurse) {
			ThreadIterator ti = new ThreadIterator(tgref);
			while (ti.hasNext()) {
				count++;
				ti.next(); // dump it - we just want the count
			}
			return count;
		}
		else {
			List threads = tgref.threads();
			count = threads.size();
			return count;
		}
	}

	public void setThread(int threadId)
		throws Exception
	{
		setCurrentThread(getValidThreadInfo(threadId).getThread().getThreadReference());
	}

	private ThreadInfo getValidThreadInfo(int threadId)
		throws Exception
	{
		ThreadInfo tinfo = getThreadInfo(threadId);
		if (tinfo == null) {
			throw new Exception("/" + threadId + "/ is not a valid thread id.");
		}
		return tinfo;
	}
	
	public AbstractRemoteThread getAbstractThread(int threadId)
		throws Exception
	{
		ThreadInfo tinfo = getThreadInfo(threadId);
		if (tinfo != null) {
			return tinfo.getThread();
		}
		return null;
	}
	
	public void suspend(AbstractRemoteThread thread)
		throws Exception
	{
		suspend((RemoteThread)thread);
	}
	
	public void suspend(int index)
		throws Exception
	{
		suspend(getThreadInfo(index).getThread());
	}

	public void suspend()
		throws Exception
	{
		// The cache is rebuilt first so threads started since the last lookup are included; the
		// current thread stays selected.
		m_threads = null;
		ThreadInfo[] threads = getThreadInfoArray();
		for (int i = 0; i < threads.length; i++) {
			suspend(threads[i].getThread());
		}
	}
	
	private void suspend(RemoteThread thread)
		throws Exception
	{
		thread.suspend();
		getListener().threadStateEvent(this, thread);
	}
	
	public void resume(AbstractRemoteThread thread)
		throws Exception
	{
		resume((RemoteThread)thread);
	}

	public void resume(int index)
		throws Exception
	{
		resume(getThreadInfo(index).getThread());
	}
	
	public void resume()
		throws Exception
	{
		// The cache is rebuilt first so threads started since the last lookup are included; the
		// current thread stays selected.
		m_threads = null;
		ThreadInfo[] threads = getThreadInfoArray();
		for (int i = 0; i < threads.length; i++) {
			resume(threads[i].getThread());
		}
	}
	
	private void resume(RemoteThread thread)
		throws Exception
	{
		thread.resume();
		getListener().threadStateEvent(this, thread);
	}
	
	public AbstractRemoteThread getCurrentAbstractThread()
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getThread();
		}
		return null;
	}
	
	public boolean isCurrentThreadSameAs(AbstractRemoteThread t)
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getThread().equals(t);
		}
		return false;
	}

	public void kill(int index)
		throws Exception
	{
		kill(getValidThreadInfo(index).getThread().getThreadReference());
	}

	/**
	 Throws a ThreadDeath into the thread. The thread stopped at the last event makes it in the
	 debuggee, or else the current thread, which must then be stopped by an event.
	 */
	private void kill(ThreadReference tref)
		throws Exception
	{
		ThreadReference invoker = ((m_breakpointthread != null) ?
			m_breakpointthread : getCurrentThreadInfo()).getThread().getThreadReference();
		// ThreadDeath may not be loaded yet: Class.forName loads it
		ClassType classtype =
			(ClassType)getVM().classesByName("java.lang.Class").get(0);
		List args = new ArrayList();
		args.add(getVM().mirrorOf("java.lang.ThreadDeath"));
		args.add(getVM().mirrorOf(true));
		args.add(null);
		ClassObjectReference deathclass = (ClassObjectReference)classtype.invokeMethod(
			invoker, classtype.concreteMethodByName("forName",
			"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
			args, ClassType.INVOKE_SINGLE_THREADED);
		ClassType deathtype = (ClassType)deathclass.reflectedType();
		ObjectReference death = deathtype.newInstance(invoker,
			deathtype.concreteMethodByName("<init>", "()V"), new ArrayList(),
			ClassType.INVOKE_SINGLE_THREADED);
		tref.stop(death);
	}

	public void printThread(String id, PrintStream stream)
		throws Exception
	{
		ThreadInfo tinfo = getThreadInfo(id);
		if (tinfo == null) {
			throw new Exception("/" + id + "/ is not a valid thread name.");
		}
		RemoteThread thread = tinfo.getThread();
		stream.println(thread.description() + " " + thread.getStatus());
	}
	
	public Vector getThreads()
		throws Exception
	{
		List tl = getVM().allThreads();
		Vector threads = new Vector(tl.size());
		for (Iterator ti = tl.iterator(); ti.hasNext();) {
			ThreadReference tr = (ThreadReference)ti.next();
			// A thread missing from the cache makes getThreadInfo rebuild it.
			threads.add(getThreadInfo(tr).getThread());
		}
		return threads;
	}
	
	public boolean isCurrentThreadSuspended()
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getThread().isSuspended();
		}
		return false;
	}
	
	List getTopLevelThreadGroups()
	{
		return getVM().topLevelThreadGroups();
	}
	
	public Vector getThreadGroups()
		throws Exception
	{
		List tgl = getTopLevelThreadGroups();
		int initialSize = tgl.size();
		// The vector starts at 1.5 times the top-level group count, for example 4 groups gives 6
		// slots, leaving room for subgroups.
		initialSize += initialSize/2;
		Vector tgv = new Vector(initialSize);
		ThreadGroupIterator tgi = new ThreadGroupIterator(tgl);
		while (tgi.hasNext()) {
			ThreadGroupReference tgref = tgi.nextThreadGroup();
			tgv.add(new RemoteThreadGroup(tgref));
		}
		return tgv;
	}
	
	public void setDefaultThreadGroup()
		throws Exception
	{
		m_threadGroupRef = (ThreadGroupReference)
			getTopLevelThreadGroups().get(0);
	}
	
	public void setCurrentThreadGroup(String name)
		throws Exception
	{
		ThreadGroupReference tgref = getThreadGroup(name);
		if (tgref == null) {
			throw new Exception(
				name + " is not a valid threadgroup name."
			);
		}
		m_threadGroupRef = tgref;
	}
	
	ThreadGroupReference getDefaultThreadGroup()
	{
		if (m_threadGroupRef == null) {
			try {
				setDefaultThreadGroup();
			}
			catch (Exception ex) {
				/* ignore */
			}
		}
		return m_threadGroupRef;
	}

	public AbstractRemoteThreadGroup getRemoteThreadGroup(String name)
		throws Exception
	{
		ThreadGroupReference tgref = getThreadGroup(name);
		if (tgref == null) return null;
		return new RemoteThreadGroup(tgref);
	}
		
	private ThreadGroupReference getThreadGroup(String name)	
	{
		List tgl = getTopLevelThreadGroups();
		ThreadGroupReference tref =
			ThreadGroupIterator.find(name, tgl);
		return tref;
	}
	
	public void killThreadGroup(String name)
		throws Exception
	{
		ThreadGroupReference tgref = getThreadGroup(name);
		if (tgref == null) {
			throw new Exception(
				name + " is not a valid threadgroup name."
			);
		}
		for (Iterator iter = tgref.threads().iterator(); iter.hasNext();) {
			kill((ThreadReference)iter.next());
		}
	}
	
	void resolve(ReferenceType reftype, boolean notify)
	{
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator();
				 iter.hasNext();) {
				EventRequestSpec spec = (EventRequestSpec)iter.next();
				resolveSpec(spec, reftype, notify);
			}
		}
		// Temporary breakpoints are resolved as well, so a continueToLine target in a class that
		// is not yet loaded is set when the class appears.
		for (Iterator iter = getTempBreakpoints().iterator(); iter.hasNext();) {
			EventRequestSpec spec = (EventRequestSpec)iter.next();
			resolveSpec(spec, reftype, notify);
		}
	}

	boolean resolveImmediately(EventRequestSpec spec, boolean notify)
	{
		String classname = spec.getReferenceTypeSpec().getClassName();
		List reftypes = getVM().classesByName(classname);
		if (reftypes != null) {
			for (Iterator iter = reftypes.iterator(); iter.hasNext();) {
				ReferenceType reftype = (ReferenceType)iter.next();
				resolveSpec(spec, reftype, notify);
				// Only the first loaded type with this name is resolved. The method returns true
				// as soon as any such type exists.
				return true;
			}
		}
		return false;
	}

	private void resolveSpec(EventRequestSpec spec, ReferenceType reftype, boolean notify)
	{
		try {
			EventRequest evreq = spec.resolve(reftype);
			// The listener hears about a successful resolution only when it produced a request. On
			// failure it is told as well, so the spec's error state can be shown.
			if ((evreq != null) && notify) {
				spec.notifyListener(this, getListener());
			}
		}
		catch (Exception ex) {
			/*
			 * Likely InvalidRequestStateException (the request was deleted
			 * between us getting the event request spec and calling this).
			 * Or perhaps we have an invalid method or line number spec.
			 */
			if (notify) {
				spec.notifyListener(this, getListener());
			}
		}
	}

	void breakpointEvent(BreakpointEvent be)
	{
		Location loc = be.location();
		ReferenceTypeSpec refspec = new ReferenceTypeSpec(loc.declaringType());
		// A line spec is rebuilt from the hit location so the temporary breakpoint list can be
		// searched by equality. Permanent breakpoints are left alone.
		BreakpointSpec bpspec = new BreakpointSpec(refspec, loc.lineNumber());
		
		// Since hitting a temporary breakpoint leaves us stopped without
		// a reference to the breakpoint spec, we are forced to remove the
		// matching spec from the list of temporary breakpoints.  This will
		// probably bomb if there are two spec's for the same probe location...
		removeTempBreakpoint(bpspec);
	}

	/**
	 Scan the methodstr for argument listings.  Returns the method name
	 with any extraneous argument information removed.
	 @param methodstr the method name and argument string.
	 @param args a modifiable list of arguments that will be filled
	 appropriately.
	 @return the method name with argument listings removed.
	 */
	private String parseMethodArgs(String methodstr, List args)
	{
		// Everything after '(' is split on comma, space and ')'. For example, "foo(int,
		// java.lang.String)" returns "foo" and adds "int" and "java.lang.String"; "foo()" adds
		// nothing.
		int argindex = methodstr.indexOf('(');
		if (argindex != -1) {
			String argstr = methodstr.substring(argindex+1);
			methodstr = methodstr.substring(0, argindex);
			StringTokenizer st = new StringTokenizer(argstr, ", )");
			while (st.hasMoreTokens()) {
				// @todo likely need to dequote args with "
				args.add(st.nextToken());
			}
		}
		return methodstr.trim();
	}

	/**
	 The spec of a method breakpoint, with the argument types that methodname lists.
	 */
	private BreakpointSpec methodBreakpointSpec(String classname, String methodname)
		throws Exception
	{
		ReferenceTypeSpec refspec = new ReferenceTypeSpec(classname);
		List args = new ArrayList();
		methodname = parseMethodArgs(methodname, args);
		// A name with no listed arguments passes null to BreakpointSpec rather than an empty list.
		if (args.size() == 0) args = null;
		return new BreakpointSpec(refspec, methodname, args);
	}
	
	public void setBreakpoint(String classname, String methodname, boolean notify)
		throws Exception
	{
		BreakpointSpec bpspec = methodBreakpointSpec(classname, methodname);
		m_eventRequestSpecs.add(bpspec);
		bpspec.setEnabled(true); // normally just created by default
		// If no loaded class matches yet, the listener is still told about the pending spec. When
		// resolution does happen, resolveSpec sends the notification instead.
		if (!resolveImmediately(bpspec, notify) && notify) {
			bpspec.notifyListener(this, getListener());
		}
		// @todo meth.allLineLocations() - useful for breakpointing by interface (or
		// abstract) methods??
	}
	
	public void setBreakpoint(String classname, int lineno, boolean notify)
		throws Exception
	{
		ReferenceTypeSpec refspec = new ReferenceTypeSpec(classname);
		BreakpointSpec bpspec = new BreakpointSpec(refspec, lineno);
		m_eventRequestSpecs.add(bpspec);
		bpspec.setEnabled(true); // normally just created by default
		if (!resolveImmediately(bpspec, notify) && notify) {
			bpspec.notifyListener(this, getListener());
		}
	}
	
	public void clearBreakpoint(String classname, String methodname, boolean notify)
		throws Exception
	{
		classname = removeErrorInformationFromClassname(classname);
		clearBreakpoint(methodBreakpointSpec(classname, methodname), notify);
	}
	
	public void clearBreakpoint(String classname, int lineno, boolean notify)
		throws Exception
	{
		classname = removeErrorInformationFromClassname(classname);
		ReferenceTypeSpec refspec = new ReferenceTypeSpec(classname);
		BreakpointSpec bpspec = new BreakpointSpec(refspec, lineno);
		clearBreakpoint(bpspec, notify);
	}

	/**
	 Clears the breakpoint that listBreakpoints named so; any other name must have the form
	 <class>:<method>:<line>.
	 */
	public void clearBreakpoint(String name, boolean notify)
		throws Exception
	{
		BreakpointSpec bpspec = findBreakpointSpec(name);
		if (bpspec != null) {
			clearBreakpoint(bpspec, notify);
		}
		else {
			super.clearBreakpoint(name, notify);
		}
	}

	private String removeErrorInformationFromClassname(String classname)
	{
		/*
		 *  @todo Should probably remove this - i.e. do not tie the
		 * stringized breakpoint spec in with the state of the breakpoint.
		 */
		if (classname.indexOf(BREAKPOINT_SPEC_ERROR_IDENTIFIER) != -1) {
			// The marker and everything after it are cut off, and then the last dotted segment is
			// dropped. For example, "a.b.C Error. x" becomes "a.b.C" and then "a.b". The part
			// before the marker must contain a '.', otherwise substring(0, -1) throws.
			classname = classname.substring(0,
				classname.indexOf(BREAKPOINT_SPEC_ERROR_IDENTIFIER));
			// We've got an invalid class breaktpoint specification.  Move
			// up a level to the package name.  Yes, this is a hack workaround
			// until I clean up the breakpoint error handling code.
			return classname.substring(0,classname.lastIndexOf('.'));
		}
		return classname;
	}
	
	private void clearBreakpoint(BreakpointSpec bpspec, boolean notify)
		throws Exception
	{
		boolean changed = false;
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator();
				 iter.hasNext();) {
				EventRequestSpec evspec = (EventRequestSpec)iter.next();
				// Every spec equal to bpspec is deleted, not only the first one.
				if (bpspec.equals(evspec)) {
					evspec.delete();
					iter.remove();
					changed = true;
				}
			}
			// @todo a more efficient way to pull it out of the table?
			getDisabledBreakpoints().remove(bpspec.toString());
		}
		// The notify flag also decides whether a missing spec is an error. With notify false, a
		// spec that matches nothing is silently ignored.
		if (changed && notify) {
			listener.breakpointChange(this);
		}
		else if (notify) {
			throw new BreakpointNotFoundException(bpspec);
		}
	}

	public void clearBreakpoints(String classname)
		throws Exception
	{
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator();
				 iter.hasNext();) {
				EventRequestSpec evspec = (EventRequestSpec)iter.next();
				if (evspec instanceof BreakpointSpec) {
					ReferenceTypeSpec refspec = evspec.getReferenceTypeSpec();
					if (refspec.matches(classname)) {
						evspec.delete();
						iter.remove();
					}
				}
			}
			// The whole disabled table is emptied, not just the entries for classname.
			getDisabledBreakpoints().clear();
		}
	}

	public void enableBreakpoint(String name)
	{
		BreakpointSpec bpspec = findBreakpointSpec(name);
		if (bpspec != null) {
			bpspec.setEnabled(true);
		}
		super.enableBreakpoint(name);
	}

	public void disableAllBreakpoints()
		throws Exception
	{
		String[] bps = listBreakpoints();
		for (int i = 0; i < bps.length; i++) {
			findBreakpointSpec(bps[i]).setEnabled(false);
		}
		super.disableAllBreakpoints();
	}

	public void disableBreakpoint(String name)
	{
		BreakpointSpec bpspec = findBreakpointSpec(name);
		if (bpspec != null) {
			bpspec.setEnabled(false);
		}
		super.disableBreakpoint(name);
	}

	private BreakpointSpec findBreakpointSpec(String name)
	{
		EventRequestSpec evspec = findEventRequestSpec(name);
		if (evspec instanceof BreakpointSpec) {
			return (BreakpointSpec)evspec;
		}
		return null;
	}

	public void isValidBreakpoint(String className, String methodName)
		throws Exception
	{
		isValidBreakpoint(methodBreakpointSpec(className, methodName));
	}
	
	public void isValidBreakpoint(String className, int lineNo)
		throws Exception
	{
		isValidBreakpoint(new BreakpointSpec(
			new ReferenceTypeSpec(className), lineNo));
	}

	/**
	 For a loaded class, throws the error that setting the breakpoint would record. A class that
	 is not loaded yet passes, since its breakpoints are set when it loads.
	 */
	private void isValidBreakpoint(BreakpointSpec bpspec)
		throws Exception
	{
		List reftypes = getVM().classesByName(
			bpspec.getReferenceTypeSpec().getClassName());
		if (reftypes.size() > 0) {
			try {
				getVM().eventRequestManager().deleteEventRequest(
					bpspec.resolveEventRequest((ReferenceType)reftypes.get(0)));
			}
			catch (Exception ex) {
				throw new Exception(bpspec.errorMessageFor(ex));
			}
		}
	}
	
	public boolean atBreakpoint()
	{
		ThreadInfo[] thrs = getThreadInfoArray();
		if (thrs != null) {
			for (int i = 0; i < thrs.length; i++) {
				if (thrs[i].isAtBreakpoint()) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	public String[] listBreakpoints()
		throws Exception
	{
		ArrayList list = new ArrayList();
		synchronized (m_eventRequestSpecs) {
			for (Iterator iter = m_eventRequestSpecs.iterator();
				 iter.hasNext();) {
				Object obj = iter.next();
				if (obj instanceof BreakpointSpec) {
					list.add(obj.toString());
				}
			}
		}
		int size = list.size();
		String[] bplist = new String[size];
		for (int i = 0; i < size; i++) {
			bplist[i] = (String)list.get(i);
		}
		return bplist;
	}

	public void removeTempBreakpoint(BreakpointSpec bpspec)
	{
		Vector templist = getTempBreakpoints();
		// indexOf matches by equals, and only the first matching temporary spec is removed.
		int index = templist.indexOf(bpspec);
		if (index != -1) {
			BreakpointSpec tempbp = (BreakpointSpec)templist.get(index);
			tempbp.delete(); // remove EventRequest
			templist.remove(index);
		}
	}
	
	public StackFrame getCurrentFrame()
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getCurrentFrame();
		}
		return null;
	}
	
	public StackFrame getFrame(int index)
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getFrame(index);
		}
		return null;
	}
	
	public void setCurrentFrameIndex(int index)
		throws Exception
	{
		int current = getCurrentFrameIndex();
		if (current != -1) {
			// A higher index means further from the top frame, so moving to it goes up. For
			// example, current 2 and index 5 calls up(3). A current index of -1 means there is no
			// current thread, and nothing happens.
			if (current < index) {
				up(index-current);
			}
			else if (current > index) {
				down(current-index);
			}
		}
	}
	
	public int getCurrentFrameIndex()
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getCurrentFrameIndex();
		}
		return -1;
	}

	public void up(int levels)
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			tinfo.up(levels);
		}
	}

	public void down(int levels)
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			tinfo.down(levels);
		}
	}
	
	public String[] getStackAsArray(boolean showPC)
		throws Exception
	{
		return getStackAsArray(getCurrentThreadInfo(), showPC);
	}

	public String[] getStackAsArray(int i, boolean showPC)
		throws Exception
	{
		return getStackAsArray(getThreadInfo(i), showPC);
	}
	
	private String[] getStackAsArray(ThreadInfo tinfo, boolean showPC)
		throws Exception
	{
		List sinfo = getStackInfo(tinfo, showPC);
		if (sinfo == null) return new String[0];
		
		return (String[])sinfo.toArray(new String[sinfo.size()]);
	}
	
	public Vector getStackAsVector(boolean showPC)
		throws Exception
	{
		return getStackAsVector(getCurrentThreadInfo(), showPC);
	}

	public Vector getStackAsVector(int i, boolean showPC)
		throws Exception
	{
		return getStackAsVector(getThreadInfo(i), showPC);
	}
	
	private Vector getStackAsVector(ThreadInfo tinfo, boolean showPC)
		throws Exception
	{
		List sinfo = getStackInfo(tinfo, showPC);
		if (sinfo == null) return new Vector();
		return new Vector(sinfo);
	}
	
	private List getStackInfo(ThreadInfo tinfo, boolean showPC)
		throws Exception
	{
		List stack = (tinfo != null) ? tinfo.getStack() : null;
		// Without a current thread or stack, callers return an empty array or vector.
		if (stack == null) return null;
		
		int numframes = stack.size();
		List stacklist = new ArrayList(numframes);
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < numframes; i++) {
			buf.setLength(0);
			StackFrame frame = (StackFrame)stack.get(i);
			getFrameSignature(frame, buf);
			if (showPC) {
				// @todo Not have this working properly and not sure how to
				// fix this yet.  Look at the JDI documentation.
				Location loc = frame.location();
				long pc = loc.codeIndex();
				// JDI reports a code index of -1 for native methods.
				if (pc != -1) {
					buf.append(", pc = " + pc);
				}
			}
			stacklist.add(buf.toString());
		}
		return stacklist;
	}

	/**
	 Append the frame signature to buf, formatted as
	        Class.method (SourceFileName:SourceLineNumber)
	 */
	private void getFrameSignature(StackFrame frame, StringBuffer buf)
	{
		Location loc = frame.location();
		Method meth = loc.method();
		buf.append(meth.declaringType().name());
		buf.append('.');
		buf.append(meth.name());
		buf.append(" (");
		if (meth.isNative()) {
			buf.append("native method");
		}
		else {
			int linenum = loc.lineNumber();
			// Without line information the frame shows as "a.b.C.run ()". With it, it shows as
			// "a.b.C.run (C.java:42)".
			if (linenum != -1) {
				try {
					buf.append(loc.sourceName());
				}
				catch (AbsentInformationException ex) {
					buf.append("<unknown>");
				}
				buf.append(':');
				buf.append(linenum);
			}
		}
		buf.append(')');
	}

	Location getCurrentLocation()
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null) {
			return tinfo.getCurrentLocation();
		}
		return null;
	}
	
	public String[] getStopLocation(int pc)
		throws Exception
	{
		// The array holds the class, the method and the line. All entries stay null when there is
		// no current location.
		String[] str = new String[3];
		Location loc = getCurrentLocation();
		if (loc != null) {
			Method meth = loc.method();
			str[0] = loc.declaringType().name();
			str[1] = meth != null ? meth.name() : null;
			str[2] = (new Integer(loc.lineNumber())).toString();
		}
		return str;
	}

	public void contWithoutAlert()
		throws Exception
	{
		// unlike dexter, when we are at a breakpoint that is not yet
		// reported, we simply report it and leave the step action until
		// later.  Also, cont resumes all the threads not just the
		// breakpoint thread.
	}

	public void continueToLine(String classname, int lineNumber)
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		// The temporary spec goes into the list before resolving so that a later class load can
		// still resolve it through resolve(). The current thread must be at a breakpoint.
		if (tinfo != null && tinfo.isAtBreakpoint()) {
			ReferenceTypeSpec refspec = new ReferenceTypeSpec(classname);
			BreakpointSpec bpspec = new BreakpointSpec(refspec, lineNumber);
			getTempBreakpoints().add(bpspec);
			resolveImmediately(bpspec, false); // don't really expect an error here
			bpspec.setEnabled(true);

			// @todo Do not notify the client for temporary breakpoints?

			// set a breakpoint request and proceed executing
			cont();
		}
		else {
			// @todo up cast this: IncompatibleTargetStateException
			// @todo Actually maybe we shouldn't barf if the thread is not
			// at a breakpoint yet we have actually been executing - just
			// set a breakpoint request and execute.
			throw new IncompatibleThreadStateException();
		}
	}

	public void cont()
		throws Exception
	{
		// The breakpoint flag is cleared before resuming, because once the VM runs no thread is
		// still at the reported breakpoint.
		setBreakpointThread(null);
		getVM().resume();
	}

	/**
	 @param thread to look for previous step on.
	 */
	private void clearPreviousStep(ThreadReference thread)
	{
		// Remove this thread's previous single-step, if it exists
		EventRequestManager mgr = getVM().eventRequestManager();
        List requests = mgr.stepRequests();
        Iterator iter = requests.iterator();
        while (iter.hasNext()) {
			StepRequest request = (StepRequest)iter.next();
			if (request.thread().equals(thread)) {
				mgr.deleteEventRequest(request);
				// There is at most one step request per thread, so the search can stop at the
				// first match.
				break;
			}
        }
	}

	/**
	 @param size one of StepRequest.STEP_MIN or StepRequest.STEP_LINE
	 @param depth one of StepRequest.STEP_INTO, STEP_OVER or STEP_OUT
	 */
	private void doStep(int size, int depth)
		throws Exception
	{
		ThreadInfo tinfo = getCurrentThreadInfo();
		if (tinfo != null && tinfo.isAtBreakpoint()) {
			ThreadReference tref = tinfo.getThread().getThreadReference();
			// JDI allows only one step request per thread; creating a second one throws
			// DuplicateRequestException. Any earlier request for this thread must be deleted
			// first.
			clearPreviousStep(tref);
			
			EventRequestManager reqMgr = getVM().eventRequestManager();
			StepRequest request = reqMgr.createStepRequest(tref, size, depth);
			// Make this a one off step requust
			request.addCountFilter(1);
			request.enable();
			// The whole VM is resumed, not just the stepping thread.
			getVM().resume();
		}
		else {
			// @todo up cast this: IncompatibleTargetStateException
			throw new IncompatibleThreadStateException();
		}
	}
	
	public void step()
		throws Exception
	{
		doStep(StepRequest.STEP_MIN, StepRequest.STEP_OVER);
	}

	public void stepi()
		throws Exception
	{
		// @todo See if this actually works
		doStep(StepRequest.STEP_MIN, StepRequest.STEP_INTO);
	}

	public void next()
		throws Exception
	{
		doStep(StepRequest.STEP_LINE, StepRequest.STEP_OVER);
	}

	public void stepIn()
		throws Exception
	{
		doStep(StepRequest.STEP_LINE, StepRequest.STEP_INTO);
	}

	public void stepOut()
		throws Exception
	{
		doStep(StepRequest.STEP_LINE, StepRequest.STEP_OUT);
	}

	public void run(int argc, String[] argv)
		throws Exception
	{
		getVM().resume();
	}

	public void close()
		throws Exception
	{
		close(true);
	}

	public void close(boolean terminateprocess)
		throws Exception
	{
		// The event handler is shut down before the VM is disposed.
		m_eventhandler.shutdown();
		try {
			// If dispose finds the VM already disconnected, m_process is nulled before the return.
			// The finally block then skips destroy and the output wait.
			if (m_vm != null)
				m_vm.dispose(); // will likely terminate the process we start
		}
		catch (VMDisconnectedException e) {
			// Ignore
			m_process = null;
			return; // no point cleaning up a vm if its disconnected
		}
		finally {
			m_vm = null;
			if (m_process != null && terminateprocess) {
				m_process.destroy();
				// Waits until both output reader threads have drained the dead process's streams.
				// This only works for launched sessions, since only they start readers.
				waitOutputComplete();
				m_process = null;
			}
		}
	}

	public AbstractRemoteField getInstanceField(int n)
		throws Exception
	{
		return getField(getInstanceFields(), n);
	}

	public AbstractRemoteField getInstanceField(String name)
		throws Exception
	{
		return getField(getInstanceFields(), name);
	}

	/**
	 The instance fields of the current frame's class, read through this; null in a static method.
	 */
	public Vector getInstanceFields()
		throws Exception
	{
		if (getCurrentFrame().thisObject() == null) return null;
		return getCurrentFields(false);
	}

	private Vector getCurrentFields(boolean statics)
		throws Exception
	{
		StackFrame frame = getCurrentFrame();
		List fl = frame.location().declaringType().fields();
		Vector fields = new Vector(fl.size());
		for (Iterator fi = fl.iterator(); fi.hasNext();) {
			Field field = (Field)fi.next();
			if (field.isStatic() == statics) {
				fields.add(new RemoteField(field, frame.thisObject()));
			}
		}
		return fields;
	}

	/** The field at 0-based position n of fields, or null past the end. */
	private AbstractRemoteField getField(Vector fields, int n)
	{
		if (fields == null || n < 0 || n >= fields.size()) return null;
		return (AbstractRemoteField)fields.elementAt(n);
	}

	private AbstractRemoteField getField(Vector fields, String name)
		throws Exception
	{
		for (int i = 0; fields != null && i < fields.size(); i++) {
			AbstractRemoteField field = (AbstractRemoteField)fields.elementAt(i);
			if (field.getName().equals(name)) return field;
		}
		return null;
	}

	public AbstractRemoteObject getLocalVariable(String name)
		throws Exception
	{
		StackFrame frame = getCurrentFrame();
		if (name.equals("this")) {
			ObjectReference thisref = frame.thisObject();
			if (thisref != null) {
				// thisObject is null in static methods, which then fall through to return null.
				ClassType clstype = (ClassType)thisref.referenceType();
				// what about interface types??
				return new RemoteClass(thisref, clstype, "this");
			}
		}
		else {
			LocalVariable lv = frame.visibleVariableByName(name);
			if (lv != null) {
				// The frame index is captured so the variable stays tied to the frame that is
				// current now.
				int findex = getCurrentFrameIndex(); // @todo optimize
				return new RemoteStackVariable(lv, this, findex);
			}
		}
		return null;
	}

	public Vector getLocalVariables()
		throws Exception
	{
		StackFrame frame = getCurrentFrame();
		List ml = frame.location().method().variables();
		Vector locals = new Vector(ml.size());
		for (Iterator mi = ml.iterator(); mi.hasNext();) {
			LocalVariable lv = (LocalVariable)mi.next();
			int findex = getCurrentFrameIndex(); // @todo optimize
			locals.add(new RemoteStackVariable(lv, this, findex));
		}
		return locals;
	}

	public AbstractRemoteStackVariable getStackVariable(String name)
		throws Exception
	{
		// warning - not ideal
		try {
			// Anything that is not a stack variable, such as "this", comes back as null.
			return (AbstractRemoteStackVariable)getLocalVariable(name);
		}
		catch (ClassCastException cce) {
			return null;
		}
	}

	public Vector getStackVariables()
		throws Exception
	{
		// warning - not ideal
		return getLocalVariables();
	}

	public Vector getLocalAndStackVariables()
		throws Exception
	{
		// warning - not ideal
		return getLocalVariables();
	}

	public AbstractRemoteField getStaticField(int n)
		throws Exception
	{
		return getField(getStaticFields(), n);
	}

	public AbstractRemoteField getStaticField(String name)
		throws Exception
	{
		return getField(getStaticFields(), name);
	}

	/**
	 The static fields of the current location's class.
	 */
	public Vector getStaticFields()
		throws Exception
	{
		return getCurrentFields(true);
	}

	public AbstractRemoteObject get(Integer id)
	{
		return null;
	}

	public int totalMemory()
		throws Exception
	{
		return 0;
	}

	public void itrace(boolean traceOn)
		throws Exception
	{
	}
	
	public void gc()
		throws Exception
	{
		// no op
	}
	
	public void trace(boolean traceOn)
		throws Exception
	{
		trace(traceOn, null, null, null);
	}

	public void trace(boolean traceOn, String[] classfilters,
		String[] classexcludes, String[] threadfilters)
		throws Exception
	{
		// Existing entry and exit requests are deleted first, so switching tracing on again does
		// not stack up duplicates. With traceOn false, this leaves tracing off.
		EventRequestManager erm = getVM().eventRequestManager();
		Iterator iter = erm.methodEntryRequests().iterator();
		while (iter.hasNext()) {
			erm.deleteEventRequest((EventRequest)iter.next());
		}
		iter = erm.methodExitRequests().iterator();
		while (iter.hasNext()) {
			erm.deleteEventRequest((EventRequest)iter.next());
		}
		if (traceOn) {
			MethodEntryRequest entry = erm.createMethodEntryRequest();
			MethodExitRequest exit = erm.createMethodExitRequest();
			if (classfilters != null) {
				for (int i = 0; i < classfilters.length; i++) {
					entry.addClassFilter(classfilters[i]);
					exit.addClassFilter(classfilters[i]);
				}
			}
			if (classexcludes != null) {
				for (int i = 0; i < classexcludes.length; i++) {
					entry.addClassExclusionFilter(classexcludes[i]);
					exit.addClassExclusionFilter(classexcludes[i]);
				}
			}
			if (threadfilters != null) {
				for (int i = 0; i < threadfilters.length; i++) {
					// Unknown thread names are skipped. If none match, no thread filter is added
					// and every thread is traced.
					ThreadInfo tinfo = getThreadInfo(threadfilters[i]);
					if (tinfo != null) {
						RemoteThread thread = tinfo.getThread();
						ThreadReference tref = thread.getThreadReference();
						entry.addThreadFilter(tref);
						exit.addThreadFilter(tref);
					}
				}
			}
			entry.enable();
			exit.enable();
		}
	}

	public int freeMemory()
		throws Exception
	{
		return 0;
	}

	public AbstractRemoteField[] getMethods(String className)
		throws Exception
	{
		return null;
	}

	public String loadClass(String klass)
		throws Exception
	{
		return null;
	}

	/**
	 List loaded classes.
	 @see #listClasses(String)
	 */
	public Vector listClasses()
		throws Exception
	{
		return listClasses(null);
	}
	
	/**
	 List loaded classes - possibly restricted to those that have the
	 provided super class.
	 @param superclass - list all loaded classes or only classes with
	 the specified superclass.
	 @return a Vector of Strings representing the unsorted list of class
	 names, or null if none were found.
	 */
	public Vector listClasses(String superclass)
		throws Exception
	{
		if (superclass == null) {
			Map classes = getClassMap();
			if (classes != null) {
				return new Vector(classes.keySet());
			}
		}
		else { // look for subclasses
			List list = getVM().classesByName(superclass);
			if (list.size() > 0) {
				Set classes = new HashSet();
				// Only the first loaded type with the superclass name is used. That type itself is
				// included in the result.
				ReferenceType reftype = (ReferenceType)list.get(0);
				classes.add(reftype.name());
				getAllSubclasses(reftype, classes);
				return new Vector(classes);
			}
		}
		return null;
	}
	
	private void getAllSubclasses(ReferenceType reftype, Set classes)
	{
		if (reftype instanceof InterfaceType) {
			InterfaceType itype = (InterfaceType)reftype;
			List implementors = itype.implementors();
			for (int i = 0; i < implementors.size(); i++) {
				ReferenceType rtype = (ReferenceType)implementors.get(i);
				String name = rtype.name();
				// Set.add returns false for a name already seen. This stops a type reached by two
				// paths, such as two interfaces sharing an implementor, from being walked twice.
				if (classes.add(name)) { // have not already processed it
					getAllSubclasses(rtype, classes);
				}
			}
			List subinterfaces = itype.subinterfaces();
			for (int i = 0; i < subinterfaces.size(); i++) {
				ReferenceType rtype = (ReferenceType)subinterfaces.get(i);
				String name = rtype.name();
				if (classes.add(name)) { // have not already processed it
					getAllSubclasses(rtype, classes);
				}
			}
		}
		else if (reftype instanceof ClassType) {
			ClassType ctype = (ClassType)reftype;
			List subclasses = ctype.subclasses();
			for (int i = 0; i < subclasses.size(); i++) {
				ReferenceType rtype = (ReferenceType)subclasses.get(i);
				String name = rtype.name();
				if (classes.add(name)) { // have not already processed it
					getAllSubclasses(rtype, classes);
				}
			}
		}
	}

	public AbstractRemoteObject getClass(String classname)
		throws Exception
	{
		Map classes = getClassMap();
		if (classes != null) {
			ClassType reftype = (ClassType)classes.get(classname);
			if (reftype != null) {
				// No object: the view shows the class's static fields.
				return new RemoteClass(null, reftype, null);
			}
		}
		return null;
	}

	void handleClassPrepareEvent(ClassPrepareEvent cle)
	{
		// Any class load invalidates the cached class map, and getClassMap rebuilds it on the next
		// use.
		m_classes = null;
	}
	
	private Map getClassMap()
	{
		if (m_classes != null) return m_classes;

		List clist = getVM().allClasses();
		int size = clist.size();
		// The capacity is twice the class count so the default 0.75 load factor is not reached
		// while filling. For example, 1000 classes start at capacity 2000.
		m_classes = new HashMap(size*2);		
		for (Iterator it = clist.iterator(); it.hasNext();) {
			ReferenceType reftype = (ReferenceType)it.next();
			// Only ClassType entries are kept, so interfaces and array types are absent from
			// listClasses(null) and getClass.
			if (reftype instanceof ClassType) {
				m_classes.put(reftype.name(), reftype);
			}
		}
		return m_classes;
	}

	public Map getMethodMap(String classname)
		throws Exception
	{
		List cl = getVM().classesByName(classname);
		if (cl.size() == 0)
			throw new ClassNotLoadedException(classname);
		ReferenceType reftype = (ReferenceType)cl.get(0);
		HashMap map = null;
		List methods = reftype.methods();
		int size = methods.size();
		if (size > 0) {
			map = new HashMap();
			StringBuffer buf = new StringBuffer();
			for (Iterator iter = methods.iterator(); iter.hasNext();) {
				Method meth = (Method)iter.next();

	            int linenum;
				try {
					// having this work properly really depends on getting
					// the index 0 location.  Some methods do not respond to
					// this with a line number.
					Location loc = meth.locationOfCodeIndex(0);
					// JDI returns null here for native and abstract methods, which then get line 0
					// and are skipped.
					linenum = (loc != null) ? loc.lineNumber() : 0;
				}
				catch (InvalidCodeIndexException ici) {
					linenum = 0;
				}

				// Skip methods without line number spec,
				// this excludes native methods
				// @todo Should we exclude native methods if we are showing line numbers?
				if (linenum == 0) continue;
				
				buf.setLength(0);
				buf.append(meth.name());
				buf.append('(');
				List args = meth.argumentTypeNames();
				int nargs = args.size();
				for (int i = 0; i < nargs; i++) {
					buf.append((String)args.get(i));
					if (i < nargs-1) {
						buf.append(", ");
					}
				}
				buf.append(')');
				// Keys look like "foo(int, java.lang.String)", so overloads get separate entries.
				// A class with no methods returns null rather than an empty map.
				map.put(buf.toString(), new Integer(linenum));
			}
			return map;
		}
		return map;
	}

}
