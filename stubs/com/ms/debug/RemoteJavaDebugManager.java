/*
 * Stand-in for the Microsoft VM's COM debugging API (com.ms.debug), which cannot be had here.
 * It hands the work on to JDI; see README.md.
 */
package com.ms.debug;

import com.ms.com.ComSuccessException;
import com.ms.win32.Kernel32;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The debug manager of a host. Its active processes are the VMs listening for a debugger
 * (a JDWP socket agent with server=y) at the host:port addresses that the system property
 * com.ms.debug.processes lists, separated by commas, on its host.
 */
public class RemoteJavaDebugManager implements IRemoteDebugManager {
	public static final String PROCESSES = "com.ms.debug.processes";

	private final String host;
	private IRemoteDebugManagerCallback callback;
	private final Vector processes = new Vector();

	public RemoteJavaDebugManager() {
		this("localhost");
	}

	RemoteJavaDebugManager(String host) {
		this.host = host;
	}

	public void RegisterCallback(IRemoteDebugManagerCallback callback) {
		this.callback = callback;
	}

	/**
	 * Delivers ProcessCreateEvent for the process that Kernel32.CreateProcess started suspended,
	 * then the threads and classes it has, before anything in it runs.
	 */
	public void RequestCreateEvent(String startClass, int pid) {
		JdiProcess process = new JdiProcess(Kernel32.debuggee(pid), Kernel32.process(pid),
				startClass);
		processes.addElement(process);
		try {
			callback.ProcessCreateEvent(process, null);
		} catch (ComSuccessException e) {
			// the process runs on when ResumeThread lets it
		}
		process.start(true);
	}

	/** The addresses on this host that the setting lists. */
	Vector addresses() {
		Vector addresses = new Vector();
		StringTokenizer t = new StringTokenizer(System.getProperty(PROCESSES, ""), ", ");
		while (t.hasMoreTokens()) {
			String address = t.nextToken();
			if (address.startsWith(host + ":"))
				addresses.addElement(address);
		}
		return addresses;
	}

	/** Attaches to each listed VM that answers. */
	public IJavaEnumRemoteProcess GetActiveProcesses() {
		Vector active = new Vector();
		AttachingConnector connector = null;
		for (Iterator i = Bootstrap.virtualMachineManager().attachingConnectors().iterator(); i.hasNext();) {
			AttachingConnector c = (AttachingConnector)i.next();
			if (c.name().equals("com.sun.jdi.SocketAttach"))
				connector = c;
		}
		Vector addresses = addresses();
		for (int i = 0; i < addresses.size(); i++) {
			String address = (String)addresses.elementAt(i);
			Map arguments = connector.defaultArguments();
			((Connector.Argument)arguments.get("hostname")).setValue(host);
			((Connector.Argument)arguments.get("port")).setValue(address.substring(host.length() + 1));
			try {
				JdiProcess process = new JdiProcess(connector.attach(arguments), null, null);
				processes.addElement(process);
				process.start(false);
				active.addElement(process);
			} catch (Exception e) {
				// not listening: not active
			}
		}
		return new JdiEnum.Processes(active);
	}

	public void Detach() {
		callback = null;
		for (int i = 0; i < processes.size(); i++)
			((JdiProcess)processes.elementAt(i)).Detach();
	}
}
