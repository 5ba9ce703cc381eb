/*
 * Stand-in for the Microsoft VM's Win32 calls (com.ms.win32.Kernel32), which cannot be had here;
 * see README.md. A process is this machine's java; its handles are its process id.
 */
package com.ms.win32;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.ListeningConnector;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class Kernel32 {
	private static final int CREATE_SUSPENDED = 4;
	private static final Hashtable environment = new Hashtable();
	/** Process id to the child's Process. */
	private static final Hashtable processes = new Hashtable();
	/** Process id to the JDI connection of the child's JDWP agent. */
	private static final Hashtable debuggees = new Hashtable();

	/** Sets a variable for the processes created after; names are not case-sensitive. */
	public static boolean SetEnvironmentVariable(String name, String value) {
		environment.put(name.toUpperCase(), value);
		return true;
	}

	/**
	 * Runs this machine's java in place of jview with the rest of the command line (options,
	 * class, arguments), in the variables set before, with a JDWP agent that connects back here
	 * and holds the VM before anything runs. Without CREATE_SUSPENDED it runs at once.
	 */
	public static boolean CreateProcess(String applicationName, String commandLine,
			Object processAttributes, Object threadAttributes, boolean inheritHandles,
			int creationFlags, int environmentBlock, String currentDirectory,
			STARTUPINFO startupInfo, PROCESS_INFORMATION processInformation) {
		ListeningConnector connector = null;
		for (Iterator i = Bootstrap.virtualMachineManager().listeningConnectors().iterator(); i.hasNext();) {
			ListeningConnector c = (ListeningConnector)i.next();
			if (c.name().equals("com.sun.jdi.SocketListen"))
				connector = c;
		}
		Map arguments = connector.defaultArguments();
		((Connector.Argument)arguments.get("localAddress")).setValue("127.0.0.1");
		((Connector.Argument)arguments.get("port")).setValue("0");
		((Connector.Argument)arguments.get("timeout")).setValue("30000");
		try {
			String address = connector.startListening(arguments);
			try {
				Vector command = new Vector();
				command.addElement(System.getProperty("java.home") + File.separator + "bin"
						+ File.separator + "java");
				command.addElement("-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address="
						+ address);
				StringTokenizer tokens = new StringTokenizer(commandLine);
				tokens.nextToken(); // jview
				while (tokens.hasMoreTokens())
					command.addElement(tokens.nextToken());
				ProcessBuilder builder = new ProcessBuilder(command);
				for (Enumeration e = environment.keys(); e.hasMoreElements();) {
					String name = (String)e.nextElement();
					builder.environment().put(name, (String)environment.get(name));
				}
				if (currentDirectory != null)
					builder.directory(new File(currentDirectory));
				Process process = builder.start();
				VirtualMachine vm = connector.accept(arguments);
				int pid = (int)process.pid();
				processes.put(new Integer(pid), process);
				debuggees.put(new Integer(pid), vm);
				processInformation.hProcess = pid;
				processInformation.hThread = pid;
				processInformation.dwProcessId = pid;
				if ((creationFlags & CREATE_SUSPENDED) == 0)
					vm.resume();
				return true;
			} finally {
				connector.stopListening(arguments);
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Lets a process created suspended run. */
	public static int ResumeThread(int thread) {
		VirtualMachine vm = debuggee(thread);
		if (vm == null)
			return -1;
		vm.resume();
		return 1;
	}

	public static boolean TerminateProcess(int process, int exitCode) {
		debuggees.remove(new Integer(process));
		Process p = (Process)processes.remove(new Integer(process));
		if (p == null)
			return false;
		p.destroy();
		return true;
	}

	/** The stand-in's own: the JDI connection to a process created here, for its debug manager. */
	public static VirtualMachine debuggee(int pid) {
		return (VirtualMachine)debuggees.get(new Integer(pid));
	}

	/** The stand-in's own: a process created here, whose output the debug manager reads. */
	public static Process process(int pid) {
		return (Process)processes.get(new Integer(pid));
	}
}
