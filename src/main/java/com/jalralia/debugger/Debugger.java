/*
 * Keeps the list of debug sessions, which one is current, the source paths and the exception class
 * names, and passes session events to one DebugListener. Sessions are built by DebugSessionFactory
 * and enter through addSession, which appends them to debugSessions and tells the listener. They
 * leave through closeSession, which the session itself can refuse. Source path reads and writes go
 * to the current session when there is one and to the global sourcepath field otherwise. The most
 * recently constructed Debugger is kept in the static SINGLETON.
 */
package com.jalralia.debugger;

import com.jalralia.debugger.model.AbstractRemoteThread;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Vector;

public class Debugger {

  /**
   * Sessions in insertion order; the integer indexes taken by getSession, closeSession and
   * setCurrentSession are positions in this list, so closing a session shifts every later index
   * down by one.
   */
  public Vector debugSessions = new Vector();
  public DebugListener listener;
  /**
   * Null at start and after the current session is closed; getSourcePath and setSourcePath then
   * fall back to the sourcepath field.
   */
  public AbstractDebugSession currentSession;
  public String sourcepath = ".";
  /**
   * Kept most recent first by addSourcePath; the constructor starts it as an empty Vector.
   */
  public Vector sourcePaths;
  /**
   * Exception class names as strings; addException skips duplicates, but setExceptions and
   * loadExceptions replace the whole Vector as given.
   */
  public Vector exceptions = new Vector();
  public static Debugger SINGLETON;

  public Debugger(DebugListener debugListener) {
	listener = debugListener;
	// Each new Debugger replaces whatever SINGLETON held before.
	setSingleton(this);
	setSourcePaths(new Vector());
  }

  public void setExceptions(Vector newExceptions) {
	exceptions = newExceptions;
  }

  public void addExceptions(Vector exceptionClasses) {
	Enumeration enumerator = exceptionClasses.elements();
	while (enumerator.hasMoreElements())
	  addException((String) enumerator.nextElement());
  }

  public void addException(String exceptionClass) {
	if (exceptions.contains(exceptionClass))
	  return;
	exceptions.addElement(exceptionClass);
  }

  public Vector getExceptions() {
	return exceptions;
  }

  public void saveExceptions(ObjectOutputStream stream) throws Exception {
	stream.writeObject(getExceptions());
  }

  public void removeExceptions(Vector exceptionClasses) {
	Enumeration enumerator = exceptionClasses.elements();
	while (enumerator.hasMoreElements())
	  removeException((String) enumerator.nextElement());
  }

  /**
   * Counterpart of saveExceptions: the list is replaced by the Vector read back, and any other
   * object type in the stream fails the cast with ClassCastException.
   */
  public Vector loadExceptions(ObjectInputStream stream) throws Exception {
	setExceptions((Vector) stream.readObject());
	return getExceptions();
  }

  public void removeException(String exceptionClass) {
	exceptions.removeElement(exceptionClass);
  }

  public void setListener(DebugListener debugListener) {
	listener = debugListener;
  }

  public void setSourcePaths(Vector paths) {
	sourcePaths = paths;
  }

  public static void setSingleton(Debugger debug) {
	SINGLETON = debug;
  }

  public static Debugger getSingleton() {
	return SINGLETON;
  }

  public void setGlobalSourcePath(String path) {
	sourcepath = path;
  }

  public DebugListener getListener() {
	return listener;
  }

  public Vector getSourcePaths() {
	return sourcePaths;
  }

  public void setSourcePath(String path) throws Exception {
	if (getCurrentSession() != null) {
	  getCurrentSession().setSourcePath(path);
	}
	else
	  sourcepath = path;
  }

  public String getGlobalSourcePath() {
	return sourcepath;
  }

  public String getSourcePath() throws Exception {
	if (getCurrentSession() == null)
	  return sourcepath;
	return getCurrentSession().getSourcePath();
  }

  public void closeSession(int sessionIndex) throws Exception {
	closeSession(getSession(sessionIndex));
  }

  public void createLocalSession(String title, String klass, String klassArgs,
								 String javaArgs, String sourcePath,
								 boolean verbose) throws Exception {
	// Without an id the session is created with id 0.
	createLocalSession(0, title, klass, klassArgs, javaArgs, sourcePath,
					   verbose);
  }

  public void createRemoteSession(int id, String title, String host,
								  String password,
								  String sourcePath, boolean verbose) throws
	  Exception {
	addSession(DebugSessionFactory.createRemoteDebugSession(id, getListener(),
		title, host, password, sourcePath, verbose));
  }

  public void createRemoteSession(String title, String host, String password,
								  String sourcePath, boolean verbose) throws
	  Exception {
	createRemoteSession(0, title, host, password, sourcePath, verbose);
  }

  public void createLocalSession(int id, String title, String klass,
								 String klassArgs,
								 String javaArgs, String sourcePath,
								 boolean verbose) throws Exception {
	addSession(DebugSessionFactory.createLocalDebugSession(id, listener, title,
		klass, klassArgs, javaArgs, sourcePath, verbose));
  }

  public void addSession(AbstractDebugSession session) throws Exception {
	getSessions().addElement(session);
	getListener().addSession(session);
	// JDK sessions get a classLoadEvent for the start class, with any exception from it ignored,
	// then a loadCompleteEvent with a thread model built from a null sun.tools.debug.RemoteThread
	// and an empty string. A reflection failure here propagates after the session is already in
	// the list and known to the listener.
	if (session.isJDK()) {
	  try {
		session.getListener().classLoadEvent(session, null,
											 session.getStartClass());
	}
	catch (Exception e) {}
	// The JDK thread model is loaded reflectively so it is only needed for JDK sessions
	Class c=Class.forName("com.jalralia.debugger.jdk.model.RemoteThread");
	Class[] paramtypes = {Class.forName("sun.tools.debug.RemoteThread"), Class.forName("java.lang.String")};
	Object[] params = {null, ""};
	Constructor constructor = c.getConstructor(paramtypes);
	AbstractRemoteThread rt = (AbstractRemoteThread)constructor.newInstance(params);
	session.getListener().loadCompleteEvent(
		session, rt
		);

	}
  }

  public void closeSession(String name) throws Exception {
	closeSession(getSession(name));
  }

  public Vector getSessions() {
	return debugSessions;
  }

  public AbstractDebugSession getSession(int sessionIndex) throws Exception {
	return (AbstractDebugSession) getSessions().elementAt(sessionIndex);
  }

  public void setCurrentSession(String title) throws Exception {
	setCurrentSession(getSession(title));
  }

  public void setCurrentSession(AbstractDebugSession session) {
	// Reselecting the current session returns before the listener is asked; otherwise the listener
	// can veto, leaving currentSession unchanged and sending no changedSession.
	if (currentSession == session)
	  return;
	if (!getListener().okToChangeSession(session))
	  return;
	currentSession = session;
	getListener().changedSession(session);
  }

  public void closeSession(AbstractDebugSession session) throws Exception {
	closeSession(session, true);
  }

  public void closeSession(AbstractDebugSession session, boolean terminate) throws
	  Exception {
	// A session that refuses to close stays in the list and stays current.
	if (!session.okToClose())
	  return;
	getSessions().removeElement(session);
	if (getCurrentSession() == session)
	  currentSession = null;
	session.close(terminate);
  }

  public AbstractDebugSession getCurrentSession() {
	return currentSession;
  }

  public void setCurrentSession(int sessionIndex) throws Exception {
	setCurrentSession(getSession(sessionIndex));
  }

  public int getSessionIndex(String title) throws Exception {
	// A missing title throws from getSession rather than yielding -1.
	return getSessions().indexOf(getSession(title));
  }

  public AbstractDebugSession getSession(String title) throws Exception {
	Enumeration enumeration = getSessions().elements();
	while (enumeration.hasMoreElements()) {
	  AbstractDebugSession session = (AbstractDebugSession) enumeration.
		  nextElement();
	  // Titles are compared exactly and the first match in list order wins, so among duplicate
	  // titles the later sessions are unreachable by name.
	  if (session.getTitle().equals(title))
		return session;
	}
	throw new Exception("/" + title + "/ session not found.");
  }

  public String getSource() {
	// Returns the global path even while a session is current, unlike getSourcePath.
	return sourcepath;
  }

  public void removeSourcePath(String path) {
	getSourcePaths().removeElement(path);
  }

  public void addSourcePath(String path) {
	if (getSourcePaths().contains(path))
	  return;
	// New paths go to the front: adding "a" then "b" gives [b, a], and a path already present
	// keeps its position.
	getSourcePaths().insertElementAt(path, 0);
  }

  /**
   * Each session is closed with terminate true and can still refuse through okToClose. A copy of
   * the list is walked, since closeSession removes from it.
   */
  public void close() throws Exception {
	Enumeration enumeration = ((Vector) getSessions().clone()).elements();
	while (enumeration.hasMoreElements())
	  closeSession((AbstractDebugSession) enumeration.nextElement());
  }

}
