/*
 * Creates debug sessions by reflection, loading the concrete session class by name so that none of
 * them is referenced at compile time. The id and the running JVM's java.version pick the class. A
 * public constructor whose parameter types match the arrays built here is then called with the
 * given values. The remote variant takes a host and password, the local one a start class and its
 * arguments.
 */
package com.jalralia.debugger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DebugSessionFactory {


	/**
	 * Example: id 2 on a JVM reporting "1.8.0" loads the jdk12 class, while "1.1.8" loads the jdk
	 * one.
	 */
	public static AbstractDebugSession createRemoteDebugSession(int id,
															DebugListener listener,
															String title, String host,
															String password, String sourcePaths, boolean verbose) throws Exception {

		// create a debugger
		AbstractDebugSession d;
		Constructor constructor;
		Class debugclass;


		// selects between ms, jdk11 and jdk12 sessions
		String ver = System.getProperty("java.version");

		// id 1 selects the Microsoft VM session
		if (id == 1) {
			debugclass = Class.forName("com.jalralia.debugger.ms.DebugSession");
		} else {


			if (ver.startsWith("1.1")) {
				debugclass = Class.forName("com.jalralia.debugger.jdk.DebugSession");
			} else {

				debugclass = Class.forName("com.jalralia.debugger.jdk12.DebugSession");

			}
		}
		// Types and order must match a public constructor exactly, or getConstructor throws
		// NoSuchMethodException. Boolean.TYPE stands for primitive boolean, and newInstance
		// unwraps the Boolean in params.
		Class[] paramtypes = {
			Class.forName("com.jalralia.debugger.DebugListener"), // listener
			Class.forName("java.lang.String"), // title
			Class.forName("java.lang.String"), // host
			Class.forName("java.lang.String"), // password
			Class.forName("java.lang.String"), // source paths
			Boolean.TYPE // verbose
		};

		Object[] params = {
			listener,
			title,
			host,
			password,
			sourcePaths,
			new Boolean(verbose)
		};

		try {

			constructor = debugclass.getConstructor(paramtypes);
			d = (AbstractDebugSession) constructor.newInstance(params);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			System.out.println(t.getMessage());
			t.printStackTrace();
			throw e;
		}

		return d;
	}


	public static AbstractDebugSession createLocalDebugSession(int id, DebugListener listener,
															String title, String klass, String classArgs,
															String javaArgs, String paths, boolean verbose) throws Exception {


		Class debugclass;
		String ver = System.getProperty("java.version");

		// Unlike the remote case, 1.1 is refused for local sessions, and constructor failures
		// reach the caller without being printed first.
		if (id == 1) {
			debugclass = Class.forName("com.jalralia.debugger.ms.DebugSession");
		}
		else if (ver.startsWith("1.1")) {
			throw new Exception("Illegal JVM version: 1.1");
		}
		else {

			debugclass = Class.forName("com.jalralia.debugger.jdk12.DebugSession");

		}




		Class[] paramtypes = {
			Class.forName("com.jalralia.debugger.DebugListener"), // listener
			Class.forName("java.lang.String"), // title
			Class.forName("java.lang.String"), // class
			Class.forName("java.lang.String"), // class args
			Class.forName("java.lang.String"), // java args
			Class.forName("java.lang.String"), // paths
			Boolean.TYPE // verbose
		};

		Object[] params = {
			listener,
			title,
			klass,
			classArgs,
			javaArgs,
			paths,
			new Boolean(verbose)
		};

		Constructor constructor = debugclass.getConstructor(paramtypes);

		AbstractDebugSession d = (AbstractDebugSession) constructor.newInstance(params);


		return d;
	}


}
