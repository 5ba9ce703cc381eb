/*
 * Runs a debugging session against a Microsoft Java VM through its COM debug interfaces, either by
 * launching jview suspended with Win32 CreateProcess or by attaching to an active process that
 * holds a given class. The session is also the callback target of the debug manager and of each
 * process it watches: event handlers update the lists of threads, thread groups, loaded classes
 * and threads stopped at breakpoints, then tell the listener. In these handlers, returning
 * normally leaves the thread stopped and throwing ComSuccessException lets it run on. Commands act
 * on the current thread and on a lazily built stack of its frames, which setCurrentThread
 * discards. Breakpoints are tracked as "Class:line" strings alongside the VM breakpoints set at
 * method pcs.
 */
package com.jalralia.debugger.ms;

import com.ms.com.ComFailException;
import com.ms.com.ComLib;
import com.ms.com.ComSuccessException;
import com.ms.debug.DebuggerUtils;
import com.ms.debug.IJavaEnumLINEINFO;
import com.ms.debug.IJavaEnumRemoteField;
import com.ms.debug.IJavaEnumRemoteProcess;
import com.ms.debug.IJavaEnumRemoteThread;
import com.ms.debug.IJavaEnumRemoteThreadGroup;
import com.ms.debug.IRemoteClassField;
import com.ms.debug.IRemoteContainerField;
import com.ms.debug.IRemoteContainerObject;
import com.ms.debug.IRemoteDebugManager;
import com.ms.debug.IRemoteDebugManagerCallback;
import com.ms.debug.IRemoteField;
import com.ms.debug.IRemoteMethodField;
import com.ms.debug.IRemoteObject;
import com.ms.debug.IRemoteProcess;
import com.ms.debug.IRemoteProcessCallback;
import com.ms.debug.IRemoteStackFrame;
import com.ms.debug.IRemoteThread;
import com.ms.debug.IRemoteThreadGroup;
import com.ms.debug.LINEINFO;
import com.ms.debug.RemoteJavaDebugManager;
import com.ms.lang.RegKey;
import com.ms.win32.Kernel32;
import com.ms.win32.PROCESS_INFORMATION;
import com.ms.win32.STARTUPINFO;
import com.jalralia.debugger.AbstractDebugSession;
import com.jalralia.debugger.DebugListener;
import com.jalralia.debugger.model.AbstractRemoteField;
import com.jalralia.debugger.model.AbstractRemoteObject;
import com.jalralia.debugger.model.AbstractRemoteStackVariable;
import com.jalralia.debugger.model.AbstractRemoteThread;
import com.jalralia.debugger.model.AbstractRemoteThreadGroup;
import com.jalralia.debugger.ms.model.RemoteClass;
import com.jalralia.debugger.ms.model.RemoteField;
import com.jalralia.debugger.ms.model.RemoteObject;
import com.jalralia.debugger.ms.model.RemoteStackVariable;
import com.jalralia.debugger.ms.model.RemoteThread;
import com.jalralia.debugger.ms.model.RemoteThreadGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each callback below ends in one of two ways. Throwing ComSuccessException lets the event's
 * thread continue. Returning normally keeps it held until a command such as cont, run or a step
 * releases it.
 */
public class DebugSession
    extends AbstractDebugSession
    implements IRemoteDebugManagerCallback, IRemoteProcessCallback {

    /**
     * Both constructors register this session for callbacks on it. The attach constructor connects
     * to a remote manager unless the host is localhost.
     */
    private IRemoteDebugManager remoteDebugger;
   
    private IRemoteThreadGroup currentThreadGroup;

    /**
     * The thread that commands and variable lookups act on. It is null when no thread is selected,
     * and after the current thread dies or the process ends.
     */
    private IRemoteThread currentThread;

    /**
     * Frames of the current thread, from the top frame at index 0 down to the outermost caller.
     * getStack builds it on first use, and setCurrentThread sets it back to null.
     */
    private Vector stack;

    /**
     * Top frame of the current thread, cached by getCurrentTopFrame and cleared together with
     * stack.
     */
    private IRemoteStackFrame currentFrame;

    /**
     * Position in stack of the frame that lookups use. 0 is the top frame, up adds levels toward
     * callers and down subtracts them.
     */
    private int frameIndex = 0;
   
    /**
     * Filled from PROCESS_INFORMATION by CreateSuspendedProcess. run resumes the main thread
     * through this handle, and close(true) terminates the process through m_nProcessHandle.
     */
    protected int m_nMainThreadHandle;
    protected int m_nProcessID;
    protected int m_nProcessHandle;
    /**
     * The Win32 creation flag that starts the new process with its main thread suspended until
     * ResumeThread.
     */
    private int CREATE_SUSPENDED = 4;

    public STARTUPINFO si = new STARTUPINFO();
    public PROCESS_INFORMATION pi = new PROCESS_INFORMATION();

    /**
     * The process being debugged. ProcessCreateEvent or the attach constructor sets it, and
     * ProcessDestroyEvent detaches it and sets it back to null.
     */
    private IRemoteProcess rp;

    /**
     * Opened by createDebugKey in the launching constructor; deleteDebugKey removes its Debug
     * subkey once ProcessCreateEvent arrives.
     */
    private RegKey m_rkJavaVM;

    /**
     * Starts true, so a launched session holds its first thread in LoadCompleteEvent until run is
     * called again. The attach constructor sets it to false.
     */
    private boolean suspendFlag = true;
    /**
     * Set once run has launched the debuggee, so later calls to run never start a second process.
     */
    private boolean started = false;

    /**
     * Class fields added by ClassLoadEvent and removed by ClassUnloadEvent; listClasses wraps
     * them.
     */
    public COMVector loadedClasses = new COMVector(50);

    /**
     * RemoteThread wrappers in the order ThreadCreateEvent saw them. The thread ids used by
     * getThread, suspend(int), kill and resume(int) are 1-based positions in this vector.
     */
    public Vector threads = new Vector(5);

    /**
     * Semicolon-separated directories that getSourceFile searches in order.
     */
    public String sourcePath = ".";

    /**
     * Keys of the form "Class:line" added by each setBreakpoint and removed by the clear methods.
     * listBreakpoints formats them for display.
     */
    public  Vector breakpoints = new Vector(20);

    /**
     * Threads stopped at a breakpoint. CodeBreakpointEvent adds the thread; cont and
     * ThreadDestroyEvent remove it; isAtBreakpoint reads it.
     */
    public COMVector breakpointThreads = new COMVector(5);

    /**
     * Groups reported by ThreadGroupCreateEvent and not yet destroyed.
     */
    public COMVector threadGroups = new COMVector(5);

    /**
     * Exception class names to stop on. getCatchExceptions creates it empty on first use.
     */
    public Vector catchExceptions;


    /**
     * Returns an empty string rather than null when no thread is current.
     */
    public java.lang.String getCurrentThreadName() {

        if (getCurrentThread() == null){
            return "";
        }

        return getCurrentThread().GetName();
    }

    public void trace(boolean traceOn)
            throws
            Exception {

        // TraceMethods takes an int, so the flag is passed as 1 for on and 0 for off.
        int flag = 0;

        if (traceOn){
            flag = 1;
        }

        getRemoteProcess().TraceMethods(flag);
    }

    private IRemoteMethodField getCurrentMethod()
            throws
            Exception {

        // The frame's method object reports the method field as its type.
        IRemoteContainerObject aClass = getCurrentFrame().GetMethodObject();

        return (IRemoteMethodField)aClass.GetType();
    }

    /**
     * Sets a one-shot breakpoint at the line and resumes the current thread. CodeBreakpointEvent
     * later removes the temporary entry under the same signature.
     */
    public void continueToLine(java.lang.String klassName, int lineNumber)
            throws
            Exception {

        // Checked first so that nothing is set when there is no thread to resume.
        if (getCurrentThread() == null){
            throw new Exception("No thread suspended");
        }

        // get the class
        IRemoteClassField cls = findClass(klassName);

        if (cls == null){
            throw new ClassNotFoundException("/" + klassName +  "/ not found");
        }

        // the form listBreakpoints gives and CodeBreakpointEvent removes temporaries by
        String bpSignature = cls.GetName() + ": :" + lineNumber;

        // If isBreakpointSet reports this signature, the call returns before anything is set or
        // resumed.
        if (isBreakpointSet(bpSignature)){
            return;
        }

        // set the breakpoint
        this.setBreakpoint(klassName, lineNumber);

        // note it is a temp breakpoint
        getTempBreakpoints().addElement(bpSignature);

        // go to to breakpoint
        cont();
    }

    public int GetThreadHandle(){
        return m_nMainThreadHandle;
    }

    /**
     * With no current thread the stack is empty, so elementAt throws
     * ArrayIndexOutOfBoundsException instead of returning null.
     */
    public IRemoteStackFrame getCurrentFrame()
        throws Exception {

        return(IRemoteStackFrame)getStack().elementAt(getCurrentFrameIndex());
    }

    /**
     * The text goes to the listener's console and the thread runs on.
     */
    public void DebugStringEvent(IRemoteThread thread, String debugString) {

        getListener().printToConsole(this, debugString);

        throw new ComSuccessException();
    }

    public void CodeBreakpointEvent(IRemoteThread thread) {

        // This call drops the cached stack, so the top frame read next belongs to the thread that
        // hit the breakpoint.
        setCurrentThread(thread);

        // Built the way listBreakpoints builds it from the "Class:line" key: "Class: :line" for a
        // line breakpoint, "Class:method:line" for a method breakpoint, the forms that the disabled
        // and temporary lists hold.
        String bpLine = ":" + getLineNumber((IRemoteMethodField)getCurrentTopFrame().GetMethodObject().GetType(), getCurrentTopFrame().GetPC());
        String className = getCurrentClassName();
        String bpSignature = className + getMethodNameForLine(className + bpLine) + bpLine;

        // A disabled breakpoint lets the thread run on before it is recorded as stopped or the
        // listener hears of it.
        if (isDisabledBreakpoint(bpSignature)) {
            throw new ComSuccessException();
        }

        // The contains check keeps a thread from being listed twice when it hits breakpoints
        // repeatedly.
        if (! getBreakpointThreads().contains(thread)){
            getBreakpointThreads().addElement(thread);
        }

        RemoteThread wrapper = new RemoteThread(thread, true);

        // A failing state notice is swallowed so that breakpointEvent is still sent.
        try {
            getListener().threadStateEvent(this, wrapper);
        }
        catch(Exception e) {}

        getListener().breakpointEvent(this, wrapper);

        // The signature is dropped from the temporary list only after the listener has heard of
        // the stop.
        removeTempBreakpoint(bpSignature);
    }

    /**
     * The handler returns normally even when the listener throws, so the stepping thread stays
     * stopped.
     */
    public void StepEvent(IRemoteThread thread) {
        try {
            setCurrentThread(thread);
            getListener().stepEvent(this, new RemoteThread(thread, false));
        }
        catch(Exception e) {}
    }

    public void CanStopEvent(IRemoteThread thread) {

        try {
            setCurrentThread(thread);

            // The line number is read only as a probe: a frame with no line info throws here, and
            // the thread runs on without a canStopEvent.
            getCurrentLineNumber();

            getListener().canStopEvent(this, new RemoteThread(thread, false));

            return;
        }
        catch(Exception e) {
            // no line number info
            throw new ComSuccessException();
        }
    }

    /**
     * Only logs and lets execution continue; neither the current thread nor the listener is
     * touched.
     */
    public void BreakEvent(IRemoteThread thread) {

        System.out.println("Break event on all threads");

        throw new ComSuccessException();
    }

    public void ThreadGroupCreateEvent(IRemoteThread thread, IRemoteThreadGroup threadGroup) {

        // Recorded before the listener is told, so getThreadGroups lists the group even if
        // notification fails.
        threadGroups.addElement(threadGroup);

        try {
            getListener().threadCreateGroupEvent(this, new RemoteThreadGroup(threadGroup));
        }
        catch(Exception e) {}

        throw new ComSuccessException();
    }

    public void ClassLoadEvent(IRemoteThread thread, IRemoteClassField ircfClass) {

        String name = ircfClass.GetName();

        // The class is recorded first; the listener gets a wrapper whose breakpoint flag comes
        // from breakpointThreads.
        getLoadedClasses().addElement(ircfClass);

        // notify the listener
        getListener().classLoadEvent(this, new RemoteThread(thread, isAtBreakpoint(thread)), name);

        throw new ComSuccessException();
    }

    /**
     * Order matters: the listener hears of the quit while the process is still attached.
     * Afterwards getRemoteProcess returns null, so calls that go through it, such as findClass and
     * trace, have no process to use.
     */
    public void ProcessDestroyEvent(IRemoteThread thread) {

        setCurrentThread((IRemoteThread)null);

        getListener().quitEvent(this);

        getRemoteProcess().Detach();

        rp = null;

        throw new ComSuccessException();
    }

    public boolean isJDK(){
        return false;
    }

    /**
     * Looks up a variable of the current frame's method by exact name and returns the first match.
     * It returns null when the current thread is not at a breakpoint, when the VM rejects the
     * lookup, or when nothing matches.
     */
    public AbstractRemoteObject getLocalVariable(java.lang.String name)
        throws  Exception {

        if (!atBreakpoint()) {
            return null;
        }

        IRemoteContainerObject method;
        IJavaEnumRemoteField field;

        try {
            method = getCurrentFrame().GetMethodObject();
            field = ((IRemoteMethodField)method.GetType()).GetFields(0,0, name);
        }
        catch(ComFailException e) {
            return null;
        }

        if (field.GetCount() > 0){
            IRemoteField f = field.GetNext();
            return new RemoteStackVariable(this, f, method);
        }

        return null;
    }

    /**
     * Wraps each static field of the current frame's class, bound to the frame's method object so
     * that values can be read.
     */
    public java.util.Vector getStaticFields()
        throws Exception
        {
        IJavaEnumRemoteField field = getCurrentClass().GetFields(15, 8, null);
        Vector v = new Vector(field.GetCount());

        // the current frame's method object reads its class's static fields
        IRemoteContainerObject methobj = getCurrentFrame().GetMethodObject();

        // GetCount is evaluated on every pass, and GetNext advances the same enumeration once per
        // pass.
        for (int i = 0; i < field.GetCount(); i ++) {
            IRemoteField f = field.GetNext();
            v.addElement(new RemoteField(f, methobj));
        }

        return v;
        }

    /**
     * Linear search by exact name over the same field set as getStaticFields; returns null when no
     * field matches.
     */
    public AbstractRemoteField getStaticField(java.lang.String name)
        throws
            Exception {

        IJavaEnumRemoteField field = getCurrentClass().GetFields(15, 8, null);

        for (int i = 0; i < field.GetCount(); i ++) {
            IRemoteField f = field.GetNext();

            if (f.GetName().equals(name)){
                return new RemoteField(f, getCurrentFrame().GetMethodObject());
            }
        }

        return null;
    }

    /**
     * n is a 0-based position in the enumeration order; a negative or too-large n gives null.
     */
    public AbstractRemoteField getStaticField(int n)
        throws
            Exception {

        IJavaEnumRemoteField field = getCurrentClass().GetFields(15, 8, null);

        for (int i = 0; i < field.GetCount(); i ++) {
            IRemoteField f = field.GetNext();

            if (i == n){
                return new RemoteField(f, getCurrentFrame().GetMethodObject());
            }
        }

        return null;
    }

    /**
     * The found class is wrapped without the com.ms.com.CUnknown check that other callers make.
     */
    public AbstractRemoteObject getClass(java.lang.String klass)
        throws Exception {

        return new RemoteClass(findClass(klass));
    }

    /**
     * Callers treat a result named com.ms.com.CUnknown as a class that was not found, and some
     * also check for null.
     */
    public IRemoteClassField findClass(String klass)
            throws
            Exception {

        return getRemoteProcess().FindClass(klass);
    }



    /**
     * Any failure is ignored, including a null m_rkJavaVM in an attached session, where
     * createDebugKey never ran.
     */
    private void deleteDebugKey()   {

        try {
            m_rkJavaVM.deleteSubKey(debugKey());
        }
        catch(Exception e) {}
    }

    public String debugKey()    {

        return "Debug";
    }

    /**
     * Returns null when no live group has that name or the groups cannot be listed.
     */
    public AbstractRemoteThreadGroup getRemoteThreadGroup(java.lang.String name)
        throws
            Exception {

        IRemoteThreadGroup tg = getThreadGroup(name);

        if (tg == null) {
            return null;
        }

        return new RemoteThreadGroup(tg);
    }

    /**
     * Taken from the current thread each time; null when no thread is current.
     */
    IRemoteThreadGroup getCurrentThreadGroup() {

        if (getCurrentThread() == null){
            return null;
        }

        return getCurrentThread().GetThreadGroup();
    }

    /**
     * Always throws, because this engine takes the group from the current thread.
     */
    public void setCurrentThreadGroup(java.lang.String name)
            throws
            Exception {

        throw new Exception("Cannot set current thread group /" + name + "/ in MS engine.");
    }

    public java.lang.String getSourcePath()
            throws
            Exception {

        return sourcePath;
    }

    public void setSourcePath(java.lang.String path)
            throws
            Exception {

        sourcePath = path;
    }

    /**
     * The wrapper's breakpoint flag is computed from breakpointThreads at the time of the call.
     */
    public AbstractRemoteThread getCurrentAbstractThread()
        throws Exception {

        IRemoteThread t = getCurrentThread();

        return new RemoteThread(t, isAtBreakpoint(t));
    }



    private Vector breakpoints(){
        return breakpoints;
    }

    /**
     * Replacing the whole vector always notifies the listener.
     */
    private void breakpoints(Vector v){
        breakpoints = v;
        getListener().breakpointChange(this);
    }

    /**
     * A single StepIn on the current thread, with no line range, unlike stepIn.
     */
    public void stepi()
            throws
            Exception {

        if (getCurrentThread() == null){
            throw new Exception("No thread suspended");
        }

        getCurrentThread().StepIn();
    }

    public boolean isAtBreakpoint(IRemoteThread t) {

        return getBreakpointThreads().contains(t);
    }

    /**
     * Undoes setBreakpoint(IRemoteClassField, String, boolean): clears pc 0 of the first method
     * with the exact name and drops its "Class:line" key from breakpoints and breakpointMap.
     */
    public void clearBreakpoint(IRemoteClassField klass, String methodName, boolean notify)
        throws
            Exception {

        // The enumeration is filtered by name, and the equals check below still requires an exact
        // match. Only the first method found is affected when the name is overloaded.
        IJavaEnumRemoteField field = klass.GetFields(16, 0, methodName);

        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteField method = field.GetNext();

            if (method.GetName().equals(methodName)){

                ((IRemoteMethodField)method).ClearBreakpoint(0);

                // The key is rebuilt from the line at pc 0, the same way setBreakpoint built it,
                // so both methods produce the same string for the same method.
                String key = klass.GetName() + ":" + getLineNumber((IRemoteMethodField)method, 0);

                breakpoints().removeElement(key);

                getBreakpointMap().remove(key);

                if (notify) {
                    getListener().breakpointChange(this);
                }

                return;
            }
        }

        // Reached when no method of that name exists; nothing has been changed at that point.
        throw new NoSuchMethodException("No method /" + methodName + "/ to clear breakpoint.");
    }

    public void clearBreakpoint(java.lang.String className, java.lang.String methodName, boolean notify)
            throws
            Exception {

        // get the class
        IRemoteClassField cls = findClass(className);

        // findClass is not checked for null here, so a null result fails on GetName before this
        // test.
        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to clear breakpoint");
        }

        clearBreakpoint(cls, methodName, notify);
    }

    /**
     * Clears the VM breakpoint at the pc where the line starts, then drops both the "Class:line"
     * key and the "Class: :line" disabled entry.
     */
    public void clearBreakpoint(IRemoteClassField cls, int lineno, boolean notify)
        throws
            Exception {

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + cls.GetName() +  "/ not found to clear breakpoint");
        }

        // getMethodForLine throws when no method has code on this line, so nothing is removed in
        // that case.
        LineMap map = getMethodForLine(cls, lineno);

        map.getMethod().ClearBreakpoint(map.getPC());

        breakpoints().removeElement(cls.GetName() + ":" + lineno);

        getDisabledBreakpoints().removeElement(cls.GetName() + ": :" + lineno);

        if (notify) {
            getListener().breakpointChange(this);
        }
    }

    public void clearBreakpoint(java.lang.String className, int lineno, boolean notify)
            throws
            Exception {

        if (lineno == 0){
            throw new Exception("Illegal line number /" + lineno + "/");
        }

        // get the class
        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to clear breakpoint");
        }

        clearBreakpoint(cls, lineno, notify);
    }

    /**
     * Builds an argument vector with the start class first, followed by classArgs split on spaces.
     * With start class Main and classArgs "a  b", it is ["Main","a","b"], since runs of spaces
     * produce no empty tokens. Empty classArgs gives ["Main"].
     */
    public void run() throws Exception {

        // split the args into tokens
        StringTokenizer arguments = new StringTokenizer(super.classArgs, " ", false);

        String[] classArgs = new String[arguments.countTokens() + 1];

        classArgs[0] = getStartClass();

        for (int i = 1; i < classArgs.length; i++){
            classArgs[i] = arguments.nextToken();
        }

        run(classArgs.length, classArgs);
    }

    /**
     * Has three cases. A held current thread is released; an already launched program only clears
     * the hold flag; otherwise jview is launched.
     */
    public void run(int argc, java.lang.String[] argv)
        throws
            Exception {

        // if a thread is suspended,
        // and it was started in this session,
        // then continue the thread
        if (suspendFlag && getCurrentThread() != null){
            // Clearing the flag first means a later LoadCompleteEvent lets its thread run on
            // instead of holding it.
            suspendFlag = false;
            getCurrentThread().Go();
            return;
        }

        // if a program is running,
        // then ignore since there is no thread
        if (started){
            suspendFlag = false;
            return;
        }

        StringBuffer buffer = new StringBuffer();

        // Each argument is followed by a space. javaArgs "-ms4m" with argv ["Main","x"] gives
        // "jview -ms4m Main x ".
        for (int i = 0; i < argc; i ++){
            buffer.append(argv[i]);
            buffer.append(" ");
        }

        String cmdLine = "jview " + javaArgs + " " + buffer.toString();

        CreateSuspendedProcess(cmdLine);

        // The create request is registered while the new process is still suspended, so it is in
        // place before the debuggee runs; only then is the main thread resumed.
        getRemoteDebugger().RequestCreateEvent(getStartClass(), GetProcessID());

        Kernel32.ResumeThread(GetThreadHandle());

        started = true;
    }

    /**
     * Maps a pc to a source line by walking the method's line table in order and keeping the last
     * entry whose start offset is at or below pc. With entries (0,10), (5,11) and (12,13), pc 7
     * returns 11 and pc 0 returns 10. An entry whose GetNext raises ComSuccessException is passed
     * over.
     */
    private int getLineNumber(IRemoteMethodField field, int pc){

        LINEINFO li = new LINEINFO();
        LINEINFO last = new LINEINFO();
        IJavaEnumLINEINFO lineInfo = field.GetLineInfo();

        for (int i = 0; i < lineInfo.GetCount(); i++) {
            try {
                lineInfo.GetNext(li);
                // A first entry already above pc returns last before anything is copied into it,
                // which is the same value an empty table gives.
                if (li.offPC > pc){
                    // return the line previous
                    return last.iLine;
                }
                last.offPC = li.offPC;
                last.iLine = li.iLine;
            }
            catch (com.ms.com.ComSuccessException cse){}
        }

        // A pc at or past the last entry's offPC is on the last line. An empty table gives 0.
        return last.iLine;
    }

    /**
     * Lists the current method's variables whose kind has any of the bits in 12288, the mask
     * getLocalVariables passes to GetFields. A method the VM cannot enumerate gives an empty
     * vector.
     */
    public java.util.Vector getLocalAndStackVariables()
            throws
            Exception {

        IRemoteContainerObject container = getCurrentFrame().GetMethodObject();
        IJavaEnumRemoteField field;

        try {
            field = ((IRemoteMethodField)container.GetType()).GetFields(0,0,null);
        }
        catch(ComFailException e){
            return new Vector();
        }

        Vector v = new Vector(field.GetCount());

        for (int i = 0; i < field.GetCount(); i++) {
            IRemoteField f = field.GetNext();

            if ((f.GetKind() & 12288 ) > 0){
                v.addElement(new RemoteStackVariable(this, f, container));
            }
        }

        return v;
    }



    public void step()
        throws
            Exception {

        if (getCurrentThread() == null){
            throw new Exception("No thread suspended");
        }

        getCurrentThread().Step();
    }

    public void suspend(AbstractRemoteThread thread)
        throws
        Exception {

        suspend((IRemoteThread)thread.getObject());
    }

    /**
     * Only a running thread, one with a suspend count of 0, is suspended and reported. An already
     * suspended thread is left alone and no notice is sent.
     */
    public void suspend(IRemoteThread thread)
        throws
        Exception {

        if (thread.GetSuspendCount() == 0){
            thread.Suspend();
            getListener().threadStateEvent(this, new RemoteThread(thread, false));
        }
    }

    /**
     * index is a 1-based thread id, as resolved by getThread.
     */
    public void suspend(int index)
        throws
        Exception {

        suspend(getThread(index));
    }

    public void suspend()
        throws
        Exception {

        // suspend all the threads in the application
        for (int i = 0; i < threads.size(); i++) {
            suspend((AbstractRemoteThread)threads.elementAt(i));
        }
    }

    public IRemoteDebugManager getRemoteDebugger() {
        return remoteDebugger;
    }

    /**
     * Builds new RemoteClass wrappers each time, so the caller's vector is separate from
     * loadedClasses.
     */
    public Vector listClasses()
        throws
            Exception {

            Vector finalVector = new Vector(loadedClasses.size());

            for (int i = 0; i < loadedClasses.size(); i++){
                    finalVector.addElement(new RemoteClass((IRemoteClassField)loadedClasses.elementAt(i)));
            }

            return finalVector;
    }

    /**
     * Returns the first live group with that exact name. Any failure while listing or walking the
     * groups gives null rather than an exception.
     */
    private IRemoteThreadGroup getThreadGroup(java.lang.String name)
            throws
            Exception {

        IJavaEnumRemoteThreadGroup groups;

        try {
            groups = getRemoteProcess().GetThreadGroups();
        }
        catch(Exception e) {
            return null;
        }

        try{

            // The enumeration ends when GetNext returns null.
            for (IRemoteThreadGroup tg = groups.GetNext(); tg != null; tg = groups.GetNext()) {
                if (tg.GetName().equals(name)){
                    return tg;
                }
            }
        }
        catch(Exception e) {}

        return null;
    }

    /**
     * Destroys every thread of the first group with that name. Failures while walking groups or
     * destroying threads are swallowed, which can leave part of the group alive; a failure of
     * GetThreadGroups itself propagates.
     */
    public void killThreadGroup(java.lang.String name)
        throws
            Exception {

        IJavaEnumRemoteThreadGroup groups = getRemoteProcess().GetThreadGroups();

        try{

            for (IRemoteThreadGroup tg = groups.GetNext(); tg != null; tg = groups.GetNext()) {
                if (tg.GetName().equals(name)){
                    // kill each thread of the group
                    IJavaEnumRemoteThread members = tg.GetThreads();
                    for (IRemoteThread t = members.GetNext(); t != null; t = members.GetNext()) {
                        t.Destroy();
                    }
                    return;
                }
            }
        }
        catch(Exception e) {}
    }

    public void setDefaultThreadGroup()
            throws
            Exception {
    }

    /**
     * Finds the first method, in enumeration order, with a line-table entry for lineNo, and pairs
     * it with that entry's pc. Methods whose line info cannot be read are skipped. One LINEINFO is
     * reused for every entry.
     */
    private LineMap getMethodForLine(IRemoteClassField klass, int lineNo)
        throws
            Exception {

        IJavaEnumRemoteField field = klass.GetFields(16, 0, null);

        LINEINFO li = new LINEINFO();

        LineMap map = new LineMap();

        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteField method = field.GetNext();

            try {
                IJavaEnumLINEINFO lineInfo = ((IRemoteMethodField)method).GetLineInfo();

                for (int j = 0; j < lineInfo.GetCount(); j ++){
                    lineInfo.GetNext(li);
                    if (li.iLine == lineNo){
                        map.setMethod((IRemoteMethodField)method);
                        map.setPC(li.offPC);
                        return map;
                    }
                }
            }
            catch(ComFailException e){
                // constructor or w/e has no line info, continue
            }
        }

        // Thrown when no method of the class has a line-table entry for that line.
        throw new Exception("No code at line /" + lineNo + "/ or class is optimized");
    }

    /**
     * Returns one RemoteField per method of the class, built without a container object.
     */
    public AbstractRemoteField[] getMethods(java.lang.String className)
        throws Exception {

        // get the class
        IRemoteClassField cls;

        // Any lookup failure is reported as ClassNotFoundException, the same as a null or
        // com.ms.com.CUnknown result.
        try {
            cls =  findClass(className);
        }
        catch(Exception e) {
            throw new ClassNotFoundException("/" + className +  "/ not found");
        }

        if (cls == null || cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found");
        }

        IJavaEnumRemoteField field = cls.GetFields(16, 0, null);

        RemoteField[] fields = new RemoteField[field.GetCount()];

        for (int i = 0; i < fields.length; i++) {
            fields[i] = new RemoteField(field.GetNext());
        }

        return fields;
    }

    public void needsWork()
    {
    }

    /**
     * Returns null when the current frame or its class cannot be read; the first kind of failure
     * also prints a stack trace.
     */
    public java.lang.String getCurrentClassName() {
        IRemoteClassField cls;

        try {
            cls = getCurrentClass();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            return cls.GetName();
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Opens the Java VM key and then the Debug subkey under it; the subkey object itself is not
     * kept. The key stays until ProcessCreateEvent calls deleteDebugKey.
     */
    private void createDebugKey()
        throws
            Exception {

        // get the Java VM key from the hierarchy
        m_rkJavaVM = new RegKey(RegKey.getRootKey(2),
                                "Software\\Microsoft\\Java VM", 4);

        // open the Debug subkey
        new RegKey(m_rkJavaVM, debugKey(), 4);
    }

    /**
     * index is a 1-based thread id; an invalid id throws before anything is destroyed.
     */
    public void kill(int index)
        throws
            Exception {

        getThread(index).Destroy();
    }

    public AbstractRemoteObject get(Integer id) {

        return null;
    }

    public void setCurrentThread(AbstractRemoteThread t) {
        if (t != null){
            setCurrentThread((IRemoteThread)t.getObject());
        }
        else {
            setCurrentThread((IRemoteThread)null);
        }
    }

    /**
     * Every change of thread, including to null, resets the frame index and drops the cached frame
     * and stack. The next lookup then rebuilds them from the new thread's top frame.
     */
    private void setCurrentThread(IRemoteThread t) {

        currentThread = t;

        // set the frame back to 0
        frameIndex = 0;
        currentFrame = null;

        // reset the stack
        stack = null;
    }

    public IRemoteThread getCurrentThread() {
        return currentThread;
    }

    /**
     * Prints the description, with its status, of the first thread with that name.
     */
    public void printThread(java.lang.String id, PrintStream stream)
            throws Exception {

        for (int i = 0; i < threads.size(); i++) {
            RemoteThread t = (RemoteThread)threads.elementAt(i);
            if (t.getName().equals(id)) {
                // The flag is refreshed just before printing so that the status is current.
                t.atBreakpoint(isAtBreakpoint((IRemoteThread)t.getObject()));
                stream.println(t.description());
                return;
            }
        }

        throw new Exception("/" + id + "/ is not a valid thread name.");
    }

    /**
     * The wrapper carries the group's name, and its position in threads becomes the thread's
     * 1-based id.
     */
    public void ThreadCreateEvent(IRemoteThread thread) {

        IRemoteThreadGroup tg = thread.GetThreadGroup();

        RemoteThread wrapper = new RemoteThread(thread, tg.GetName(), false);

        threads.addElement(wrapper);

        getListener().threadCreateEvent(this, wrapper);

        throw new ComSuccessException();
    }

    public void ThreadGroupDestroyEvent(IRemoteThread thread, IRemoteThreadGroup threadGroup) {

        // Removed before the listener is told; listener failures are ignored.
        threadGroups.removeElement(threadGroup);

        try {
            getListener().threadGroupDestroyEvent(this, new RemoteThreadGroup(threadGroup));
        }
        catch(Exception e) {}

        throw new ComSuccessException();
    }

    public void TraceEvent(IRemoteThread thread) {

        getListener().traceEvent(this, new RemoteThread(thread, false), true);

        throw new ComSuccessException();
    }

    /**
     * Attaches to a running VM process. localhost, with or without a port suffix, uses a local
     * manager; any other host is connected through DebuggerUtils and must yield a manager, or the
     * constructor throws.
     */
    public DebugSession(DebugListener listener, java.lang.String title, java.lang.String host,
            java.lang.String classname, java.lang.String paths, boolean verbose)
            throws Exception {

        if (host.equals("localhost") || host.startsWith("localhost:")) {
            remoteDebugger = new RemoteJavaDebugManager();
        }
        else {
            try {
                remoteDebugger = DebuggerUtils.ConnectToRemoteDebugManager(host);
            }
            catch (ComFailException cfe) {
            	System.out.println("Exception connecting to RDM");
                cfe.printStackTrace();
                remoteDebugger = null;
            }
            if (remoteDebugger == null) {
                throw new Exception("Unable to find Remote Debug Manager on " + host);
            }
        }

        getRemoteDebugger().RegisterCallback(this);

        super.listener = listener;

        super.title = title;

        // do not suspend execution for 1st thread in session
        this.suspendFlag = false;

        // set the source path
        setSourcePath(paths);
        
		Exception lastexception = null;

        // enumerate through all active processes looking
        // for the one that has the class
        IJavaEnumRemoteProcess ep = getRemoteDebugger().GetActiveProcesses();

        // continue looking for our process
        IRemoteProcess rp;
        // The local rp hides the field of the same name; only setRemoteProcess stores the match.
        for (rp = ep.GetNext(); rp != null; rp = ep.GetNext()) {

            // Register ourselves for callbacks on this process
            rp.RegisterCallback(this);

            // try to find the classname
            IJavaEnumRemoteField ef = null;
            try {
                IRemoteContainerObject gco = rp.GetGlobalContainerObject();
                // A process matches when its global container has at least one field named
                // classname.
                ef = ((IRemoteContainerField)gco.GetType()).GetFields(0, 0, classname);
            } 
			catch (Exception ex) {
				lastexception = ex;
			}
			finally {
				// The finally block runs on both the normal and the exception path, so a match
				// still ends the search even after an error earlier in the loop.
				if ((ef != null) && ef.GetCount() > 0) {
                    // set the process as the master
                    setRemoteProcess(rp);
                    lastexception = null;
                    break;
                }
                // keep the search going
                rp.Detach();
			}
        }
		// If no process matched, the most recent error from the search is rethrown; when none
		// occurred, the session is left with no process.
		if (lastexception != null)
			throw lastexception;
    }

    /**
     * Launches a class under jview. The callback is registered and the Debug key created before
     * run starts the process, so events from the new process reach this session.
     */
    public DebugSession(DebugListener listener, java.lang.String title, java.lang.String klass,
		                java.lang.String classArgs, java.lang.String javaArgs,
						java.lang.String paths, boolean verbose)
						throws Exception {

        // create an uninitialized remote debugger that will run an app locally
        remoteDebugger = new RemoteJavaDebugManager();

        getRemoteDebugger().RegisterCallback(this);

        createDebugKey();

        super.listener = listener;

        super.title = title;

        super.startClass = klass;

        super.javaArgs = javaArgs;

        super.classArgs = classArgs;

        // set the source path
        setSourcePath(paths);

        // run the app
        run();
    }

    /**
     * Returns one past the current pc when the pc is exactly the start of a line-table entry, and
     * 0 otherwise. A pc of 5 with an entry starting at 5 gives 6.
     */
    private int getNextPC()
        throws Exception {

        IRemoteContainerObject aClass = getCurrentFrame().GetMethodObject();
        IRemoteMethodField field = (IRemoteMethodField)aClass.GetType();
        LINEINFO li = new LINEINFO();
        IJavaEnumLINEINFO lineInfo = field.GetLineInfo();

        int currentPC = getCurrentFrame().GetPC();

        for (int i = 0; i < lineInfo.GetCount(); i++) {
            lineInfo.GetNext(li);
            if (li.offPC == currentPC){
                return li.offPC + 1;
            }
        }

        return 0;
    }

    public int getCurrentPC()
        throws
            Exception {

        return getCurrentFrame().GetPC();
    }

    /**
     * Returns the start offset of the first line-table entry, in table order, that lies above the
     * current pc. With entries starting at 0, 5 and 12 and a pc of 7, it returns 12. On the last
     * line, or with an empty table, it returns 0.
     */
    public int getNextLinePC()
        throws Exception {

        IRemoteContainerObject aClass = getCurrentFrame().GetMethodObject();
        IRemoteMethodField field = (IRemoteMethodField)aClass.GetType();
        LINEINFO li = new LINEINFO();
        IJavaEnumLINEINFO lineInfo = field.GetLineInfo();

        int currentPC = getCurrentFrame().GetPC();

        for (int i = 0; i < lineInfo.GetCount(); i++) {
            lineInfo.GetNext(li);
            if (li.offPC > currentPC){
                return li.offPC;
            }
        }

        return 0;
    }

    /**
     * Collects the given frame and then each calling frame until GetCallingFrame returns null. A
     * null frame gives an empty vector.
     */
    private Vector buildStack(IRemoteStackFrame frame)  {

        Vector current = new Vector();

        if (frame == null){
            return current;
        }

        // store the top frame
        current.addElement(frame);

        // enumerate all the frames
        while (frame != null){
            frame = frame.GetCallingFrame();
            if (frame != null){
                current.addElement(frame);
            }
        }

        return current;
    }

    public void gc()
            throws Exception {

        throw new Exception("Not supported in MS engine");
    }

    public void setRemoteProcess(com.ms.debug.IRemoteProcess rpNew) {
        rp = rpNew;
    }

    public com.ms.debug.IRemoteProcess getRemoteProcess() {
        return rp;
    }

    /**
     * Steps into calls across the current line, from the current pc to one before the next line's
     * start. With pc 7 and the next line at 12, the range is 7 to 11.
     */
    public void stepIn()
            throws Exception {

        // always let the error of nextpc percolate up
        int nextPC = getNextLinePC();

        // On the last line there is no next start, so a plain step is used.
        if (nextPC == 0){
            step();
            return;
        }

        getCurrentThread().RangeStepIn(getCurrentPC(), nextPC - 1);
    }

    public java.util.Vector getCatchExceptions() {
        if (catchExceptions == null){
            catchExceptions = new Vector();
        }

        return catchExceptions;
    }

    /**
     * The caller's vector is stored, not copied, and the listener is told. A null vector reads
     * back as a new empty one through getCatchExceptions.
     */
    public void catchExceptions(java.util.Vector exceptionClasses)
            throws
            Exception {

        // set the catch exception classes
        catchExceptions = exceptionClasses;

        // let the client know about them exceptional changes
        getListener().exceptionListChange(this);
    }



    public void itrace(boolean traceOn)
            throws Exception {

        throw new Exception("Not supported in MS engine");
    }

    private COMVector getLoadedClasses() {
        return loadedClasses;
    }

    /**
     * The class is the container of the current frame's method, so this fails when there is no
     * current frame.
     */
    public IRemoteClassField getCurrentClass()
        throws Exception {

        return getCurrentClass(getCurrentFrame().GetMethodObject());
    }

    private IRemoteClassField getCurrentClass(IRemoteContainerObject object)
        throws Exception {

        return(IRemoteClassField)((IRemoteMethodField)object.GetType()).GetContainer();
    }

    /**
     * Returns the name of the class the VM finds, or null when the lookup returns null or fails
     * with ComFailException. A com.ms.com.CUnknown result is returned by name.
     */
    public java.lang.String loadClass(java.lang.String klass)
            throws
            Exception {

        try {
            IRemoteClassField cls = findClass(klass);

            if (cls == null){
                return null;
            }

            return cls.GetName();

        }
        catch(ComFailException e) {
            return null;
        }
    }

    public void clearBreakpoints(java.lang.String className)
            throws Exception {

        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to set breakpoint");
        }

        IJavaEnumRemoteField field = cls.GetFields(16, 0, null);

        LINEINFO li = new LINEINFO();

        // Tries a clear at the start pc of every line of every method; pcs with no breakpoint
        // throw, and those throws are ignored.
        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteMethodField method = (IRemoteMethodField)field.GetNext();

            IJavaEnumLINEINFO lineInfo = method.GetLineInfo();

            for (int j = 0; j < lineInfo.GetCount(); j ++){
                lineInfo.GetNext(li);
                try {
                    method.ClearBreakpoint(li.offPC);
                }
                // throws an exception if no breakpoint at pc
                catch(Exception x){}
            }
        }

        // drop the class's "Class:line" entries
        for (int i = breakpoints().size() - 1; i >= 0; i--) {
            if (((String)breakpoints().elementAt(i)).startsWith(cls.GetName() + ":")) {
                breakpoints().removeElementAt(i);
            }
        }

        getListener().breakpointChange(this);
    }


    /**
     * Thread ids are 1-based: id 1 is threads element 0. An id outside 1 to threads.size() already
     * fails in elementAt with ArrayIndexOutOfBoundsException, so the null check only catches a
     * wrapper that holds no thread.
     */
    private IRemoteThread getThread(int threadId)
            throws
            Exception {

        IRemoteThread thread = indexToThread(threadId - 1);

        if (thread == null){
            throw new Exception("/" + threadId + "/ is not a valid thread id.");
        }

        return thread;
    }

    public void setThread(int threadId) throws Exception {
        setCurrentThread(getThread(threadId));
    }

    private IRemoteThread indexToThread(int index)
            throws
            Exception {

        return(IRemoteThread)((RemoteThread)threads.elementAt(index)).getObject();
    }

    /**
     * Lowering the index moves toward the top frame. setCurrentFrameIndex rejects a result below
     * 0.
     */
    public void down(int levels)
            throws
            Exception {

        setCurrentFrameIndex(getCurrentFrameIndex() - levels);
    }

    /**
     * Describes where the current frame stopped as class name, method name and line number as
     * decimal text. All three come from the current frame, not from the pc argument.
     */
    public java.lang.String[] getStopLocation(int pc)
            throws
            Exception {

        String[] str = new String[3];

        str[0] = getCurrentClassName();

        str[1] = getCurrentMethod().GetName();

        str[2] = (Integer.valueOf(getCurrentLineNumber())).toString();

        return str;
    }

    public boolean isCurrentThreadSameAs(AbstractRemoteThread t) {

        // The two thread references are compared as COM objects, not as Java references.
        return ComLib.isEqualUnknown(((RemoteThread)t).getObject(), getCurrentThread());
    }

    public java.util.Vector getStackVariables()
            throws
            Exception {

        return getLocalVariables();
    }


    public AbstractRemoteThreadGroup getCurrentRemoteThreadGroup() {

        IRemoteThreadGroup tg = getCurrentThreadGroup();

        if (tg == null) {
            return null;
        }

        return new RemoteThreadGroup(tg);
    }

    /**
     * Returns null rather than an empty vector when the frame has no this object, as in a static
     * method. Otherwise it returns the class's non-static fields, bound to this.
     */
    public java.util.Vector getInstanceFields()
        throws Exception {

        Vector v = new Vector();

        IRemoteClassField clsfield = getCurrentClass();

        IRemoteContainerObject thisobj = getThisObject();

        if (thisobj == null){
            return null;
        }

        // Fields are enumerated with the same first argument as getStaticFields, but without the
        // static filter in the second argument.
        IJavaEnumRemoteField field = clsfield.GetFields(15, 0, null);

        for (int i=0; i<field.GetCount(); i++) {
            IRemoteField f = field.GetNext();

            // skip static fields
            if ((f.GetModifiers() & 8) == 0) {
                v.addElement(new RemoteField(f, thisobj));
            }
        }

        return v;
    }

    /**
     * The current frame's this, or null in a static method.
     */
    private IRemoteContainerObject getThisObject()
        throws Exception {

        IRemoteContainerObject methobj = getCurrentFrame().GetMethodObject();
        IRemoteMethodField methfld = (IRemoteMethodField)methobj.GetType();

        // find 'this' and return field kind = 16384 and name = 'this'
        int mask = 16384;

        // The first field of that kind is taken as the frame's this.
        IJavaEnumRemoteField field = methfld.GetFields(mask,0,null);

        if (field.GetCount() == 0){
            return null;
        }

        return (IRemoteContainerObject)methobj.GetFieldObject(field.GetNext());
    }

    public boolean isCurrentThreadSuspended() {

        if (getCurrentThread() == null){
            return false;
        }

        // A thread counts as suspended when its suspend count is positive or when
        // breakpointThreads lists it.
        return (getCurrentThread().GetSuspendCount() > 0 ||  isAtBreakpoint(getCurrentThread()));
    }

    public java.lang.String[] getStackAsArray(boolean showPC) throws Exception {

        return getStackAsArray(getCurrentThread(), showPC);
    }

    /**
     * Lists the frames of the thread given. With showPC, an entry reads like "a.B.run (a.B:42), pc =
     * 17".
     */
    public java.lang.String[] getStackAsArray(IRemoteThread thread, boolean showPC) throws Exception {

        if (thread == null){
            throw new Exception("No thread specified");
        }

        // The current thread reuses its cached stack; any other thread's stack is rebuilt on every
        // call.
        Vector frames = getStack(thread);

        if (frames == null || frames.size() == 0){
            return new String[0];
        }

        String[] stackArray = new String[frames.size()];

        StringBuffer b = new StringBuffer();

        for (int i = 0; i < frames.size(); i++){
            // One buffer is cleared and reused for every frame.
            b.setLength(0);
            getFrameSignature((IRemoteStackFrame)frames.elementAt(i), b);
            if (showPC) {
                b.append(", pc = " + ((IRemoteStackFrame)frames.elementAt(i)).GetPC());
            }
            stackArray[i] = b.toString();
        }

        return stackArray;
    }

    public String[] getStackAsArray(int i, boolean showPC) throws Exception {

        return getStackAsArray(getThread(i), showPC);
    }

    /**
     * Opens the first matching source file found under the source path, or returns null when none
     * exists. The caller owns the returned stream and must close it.
     */
    public InputStream getSourceFile(java.lang.String className)
            throws
            Exception {

        IRemoteClassField klass = findClass(className);

        if (klass.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found");
        }

        // For a class whose file name is a.b.C this gives a/b/C.java, using the platform's
        // separator.
        String name = getFileName(klass);

        String[] paths = getPaths();
        File file;

        // Paths are tried in the order they appear in sourcePath, and the first existing file
        // wins.
        for (int i = 0; i < paths.length; i++){
            file = new File(paths[i] + java.io.File.separator + name);
            if (file.exists()){
                return new FileInputStream(file);
            }
        }

        return null;
    }

    public InputStream getSourceFile() throws Exception {
        return getSourceFile(getCurrentClass().GetName());
    }

    /**
     * Resumes every recorded thread, with each going through the count check in
     * resume(IRemoteThread).
     */
    public void resume() throws Exception {
        for (int i = 0; i < threads.size(); i++) {
            resume((AbstractRemoteThread)threads.elementAt(i));
        }
    }

    public void resume(IRemoteThread thread) throws Exception {

        // Resume is called at most once per call, even when the suspend count is above 1.
        if (thread.GetSuspendCount() > 0){
            thread.Resume();
        }
    }

    public void resume(int index) throws Exception {

        resume(getThread(index));
    }

    public java.lang.String getSourceFileName() throws Exception {

        return getCurrentClass().GetSourceFileName();
    }

    public void resume(AbstractRemoteThread thread) throws Exception {

        resume((IRemoteThread)thread.getObject());
    }

    /**
     * Formats each "Class:line" key for display by splitting it into class and line and inserting
     * the method part from getMethodNameForLine. A line breakpoint a.B:42 appears as "a.B: :42",
     * the form CodeBreakpointEvent matches against.
     */
    public java.lang.String[] listBreakpoints() throws Exception {

        String[] bp = new String[breakpoints().size()];

        for (int i = 0; i < bp.length; i ++){
            String b = (String)breakpoints().elementAt(i);
            // Colons and whitespace are all delimiters, so the first token is the class name and
            // the second is the line.
            StringTokenizer t = new StringTokenizer(b,": \t\n\r");
            bp[i] = t.nextToken() + getMethodNameForLine(b) + ":" + t.nextToken();
        }

        return bp;
    }

    public java.lang.String[] getExceptionCatchList()
            throws Exception {

        // Copies the catch list into an array of the same size; an empty list gives an empty
        // array.
        String[] list = new String[getCatchExceptions().size()];

        int i = 0;

        try{
            // When i reaches the size, elementAt throws ArrayIndexOutOfBoundsException, and the
            // catch below ends the copy.
            while (true){
                list[i] = (String)getCatchExceptions().elementAt(i++);
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {}

        return list;
    }

    /**
     * A class caught is no longer ignored. Duplicates are skipped, and the listener is told only
     * when notify is set.
     */
    public void catchException(java.lang.String exceptionClass, boolean notify)
            throws
            Exception {

        // Removal from the ignored list happens before the duplicate check, so catching an already
        // caught class still clears any ignore entry for it.
        getIgnoredExceptions().removeElement(exceptionClass);

        if (getCatchExceptions().contains(exceptionClass)){
            return;
        }

        getCatchExceptions().addElement(exceptionClass);

        if (notify) {
            // let the client know
            getListener().exceptionListChange(this);
        }
    }

    /**
     * Drops the class from both the catch and ignored lists, so afterwards neither one decides for
     * it.
     */
    public void deleteException(java.lang.String exceptionClass, boolean notify)
            throws
            Exception {

        // remove it from the list of catch exceptions
        getCatchExceptions().removeElement(exceptionClass);

        // remove ignored exceptions vector
        getIgnoredExceptions().removeElement(exceptionClass);

        if (notify) {
            // let the client know
            getListener().exceptionListChange(this);
        }
    }

    /**
     * Applies getLineNumber to the current frame's pc, so a method without line info throws;
     * CanStopEvent relies on that.
     */
    public int getCurrentLineNumber()
            throws Exception {

        IRemoteContainerObject aClass = getCurrentFrame().GetMethodObject();
        IRemoteMethodField field = (IRemoteMethodField)aClass.GetType();
        int pc = getCurrentFrame().GetPC();

        return getLineNumber(field, pc);
    }

    public COMVector getBreakpointThreads(){
        return breakpointThreads;
    }

    /**
     * A group wrapping a live object is asked for its own threads; otherwise every recorded thread
     * is returned.
     */
    public java.util.Vector getThreads(AbstractRemoteThreadGroup tg, boolean recurse)
            throws
            Exception {

            if (tg.object != null){
                return tg.getThreads(recurse);
            }

            return getThreads();
    }

    /**
     * Becomes the session's process, removes the Debug registry key created at launch, and tells
     * the listener before letting the process run on.
     */
    public void ProcessCreateEvent(IRemoteProcess processNew, IRemoteProcess processParent) {

        // Register ourselves for callbacks on this process
        processNew.RegisterCallback(this);

        setRemoteProcess(processNew);

        deleteDebugKey();

        getListener().processCreateEvent(this);

        throw new ComSuccessException();
    }

    public void DataBreakpointEvent(IRemoteThread thread, IRemoteObject obj) {

        getListener().dataBreakpointEvent(this, new RemoteThread(thread, false), new RemoteObject(obj));

        throw new ComSuccessException();
    }

    /**
     * The loading thread becomes current before the listener hears of it.
     */
    public void LoadCompleteEvent(IRemoteThread thread) {
        setCurrentThread(thread);
        getListener().loadCompleteEvent(this, new RemoteThread(thread, false));

        // A launched session keeps suspendFlag set, so returning normally holds the first thread
        // until run() lets it go. The attaching constructor clears the flag, and the thread runs
        // on.
        if (!suspendFlag){
            throw new ComSuccessException();
        }
    }

    /**
     * Refreshes each wrapper's breakpoint flag and returns the threads field itself, so a change
     * to the returned vector changes the session's list.
     */
    public java.util.Vector getThreads()
            throws
            Exception {

        for (int i = 0; i < threads.size(); i++){
            RemoteThread t = (RemoteThread)threads.elementAt(i);
            t.atBreakpoint(isAtBreakpoint((IRemoteThread)t.getObject()));
        }

        return threads;
    }

    public Vector getThreads(boolean recurse) throws Exception {
        return getThreads();
    }

    /**
     * Both arguments are ignored; the count is of every recorded thread.
     */
    public int numberOfThreads(Object tg, boolean recurse)
            throws Exception {

        return threads.size();
    }

    /**
     * Raising the index moves toward calling frames. setCurrentFrameIndex rejects a result past
     * the outermost frame.
     */
    public void up(int levels)
            throws Exception {

        setCurrentFrameIndex(getCurrentFrameIndex() + levels);
    }

    /**
     * A variable that is not a stack variable gives null instead of a ClassCastException.
     */
    public AbstractRemoteStackVariable getStackVariable(java.lang.String name) throws Exception {

        try {
            return (AbstractRemoteStackVariable)getLocalVariable(name);
        }
        catch(ClassCastException cce) {
            return null;
        }
    }

    /**
     * Searches the current class's fields by exact name and binds the first match to the frame's
     * this object. getThisObject gives null for that object in a static method.
     */
    public AbstractRemoteField getInstanceField(java.lang.String name) throws Exception {

        IRemoteClassField cls = getCurrentClass();

        IJavaEnumRemoteField field = cls.GetFields(1, 0, null);

        for (int i = 0; i < field.GetCount(); i ++) {
            IRemoteField f = field.GetNext();

            if (f.GetName().equals(name)){
                return new RemoteField(f, getThisObject());
            }
        }

        return null;
    }

    /**
     * n is a 0-based position in enumeration order; an out-of-range n gives null.
     */
    public AbstractRemoteField getInstanceField(int n) throws Exception {

        IRemoteClassField cls = getCurrentClass();

        IJavaEnumRemoteField field = cls.GetFields(1, 0, null);

        for (int i = 0; i < field.GetCount(); i ++) {
            IRemoteField f = field.GetNext();

            if (i == n){
                return new RemoteField(f, getThisObject());
            }
        }

        return null;
    }

    /**
     * Decides whether an exception stops its thread. Ignore-all lets it run on. Catch-all stops
     * it. Otherwise it stops only for a class on the catch list that is not also ignored.
     */
    public void ExceptionEvent(IRemoteThread thread, IRemoteClassField exceptionClass, int exceptionKind) {

        if (ignoreAllExceptions){
            throw new ComSuccessException();
        }

        RemoteThread wrapper = new RemoteThread(thread, true);

        if (catchAllExceptions) {

            setCurrentThread(thread);

            try {
                // setCurrentFrameIndex(0) throws when the thread has no frames, which sends this
                // path to the catch and lets the thread run on.
                setCurrentFrameIndex(0);
                getListener().threadStateEvent(this, wrapper);
                getListener().exceptionEvent(this, wrapper, exceptionClass.GetName());
                // Returning here leaves the thread stopped at the exception.
                return;
            }
            catch(Exception e) {
                // ignore the message
                throw new ComSuccessException();
            }
        }

        // if the class is not being ignored
        // and it is on the list of specific
        // classes to catch
        if (!isIgnoredException(exceptionClass.GetName()) &&
            getCatchExceptions().contains(exceptionClass.GetName())) {

            // catch it!
            setCurrentThread(thread);

            try {
                getListener().threadStateEvent(this, wrapper);
                getListener().exceptionEvent(this, wrapper, exceptionClass.GetName());
            }
            catch(Exception e) {
                // ignore the message
                throw new ComSuccessException();
            }
            return;
        }

        // ignore the message
        throw new ComSuccessException();
    }

    public void ThreadDestroyEvent(IRemoteThread thread) {

        // The identity test is done as COM objects, and a dying current thread is replaced by null
        // so that no command acts on it.
        if (ComLib.isEqualUnknown(thread, getCurrentThread())) {
            setCurrentThread((IRemoteThread)null);
        }

        // is the thread a RemoteThread?
        RemoteThread wrapper = new RemoteThread(thread, false);

        // remove the thread from the application
        threads.removeElement(wrapper);

        // was the thread at a breakpoint?
        getBreakpointThreads().removeElement(thread);

        try {
            getListener().threadDeathEvent(this, wrapper);
        }
        catch(Exception e) {
        }

        throw new ComSuccessException();
    }

    public void ClassUnloadEvent(IRemoteThread thread, IRemoteClassField ircfClass) {

        String name = ircfClass.GetName();

        // Unloading drops the class from the list that listClasses reads.
        getLoadedClasses().removeElement(ircfClass);

        getListener().classUnloadEvent(this, new RemoteThread(thread, isAtBreakpoint(thread)), name);

        throw new ComSuccessException();
    }

    public void setBreakpoint(IRemoteClassField klass, String methodName, boolean notify)
        throws Exception {

        IJavaEnumRemoteField field = klass.GetFields(16, 0, methodName);

        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteField method = field.GetNext();

            if (method.GetName().equals(methodName)){

                ((IRemoteMethodField)method).SetBreakpoint(0);

                int line = getLineNumber((IRemoteMethodField)method, 0);

                breakpoints().addElement(klass.GetName() + ":" +  line);

                // add the method name to the breakpoint for display
                getBreakpointMap().put(klass.GetName() + ":" +  line, methodName);

                if (notify) {
                    getListener().breakpointChange(this);
                }

                return;
            }
        }

        // Reached when no method of that name exists; nothing has been set at that point.
        throw new NoSuchMethodException("No method /" + methodName + "/ to set breakpoint.");
    }

    /**
     * Sets a VM breakpoint at the start pc of the line's first matching method and records
     * "Class:line". No breakpointMap entry is made, unlike for a method breakpoint.
     */
    public void setBreakpoint(java.lang.String className, int lineNo, boolean notify)
            throws
            Exception {

        if (lineNo == 0){
            throw new Exception("Illegal line number /" + lineNo + "/");
        }

        // get the class
        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not loaded or found to set breakpoint");
        }

        LineMap map = getMethodForLine(cls, lineNo);

        map.getMethod().SetBreakpoint(map.getPC());

        breakpoints().addElement(cls.GetName() + ":" + lineNo);

        if (notify) {
            getListener().breakpointChange(this);
        }
    }

    public void setBreakpoint(java.lang.String className, java.lang.String methodName, boolean notify)
        throws
            Exception {

        // get the class
        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to set breakpoint");
        }

        setBreakpoint(cls, methodName, notify);
    }

    public int getCurrentFrameIndex()
            throws
            Exception {

        return frameIndex;
    }

    /**
     * Accepts 0 to stack size minus 1, so a three-frame stack allows 0, 1 and 2. An empty stack
     * rejects every index, including 0.
     */
    public void setCurrentFrameIndex(int index)
            throws
            Exception {

        if (index < 0 || index > getStack().size() - 1){
            throw new ArrayIndexOutOfBoundsException("Stack index out of bounds");
        }

        frameIndex = index;
    }

    /**
     * Sets Classpath in this process's environment to its own class path. The child is created
     * with a null environment argument, so it inherits that value, and it starts suspended so that
     * run can register its create request first.
     */
    public void CreateSuspendedProcess(String sCommandLine) throws Exception {


        com.ms.win32.Kernel32.SetEnvironmentVariable("Classpath", System.getProperty("java.class.path"));

        if (!Kernel32.CreateProcess(null, sCommandLine, null, null, false, CREATE_SUSPENDED, 0, null, si, pi)) {
            throw new Exception("Cannot create debuggee process: " + sCommandLine);
        }

        m_nProcessHandle = pi.hProcess;
        m_nMainThreadHandle = pi.hThread;
        m_nProcessID = pi.dwProcessId;
    }

    /**
     * Lists the current thread's group first when threadGroups does not report holding it,
     * followed by every recorded group. A current thread is required.
     */
    public Vector getThreadGroups() {

            Vector finalList = new Vector(5);

            // always put the current thread group first
            IRemoteThreadGroup tg = getCurrentThread().GetThreadGroup();

            if (!threadGroups.contains(tg)){
                finalList.addElement(new RemoteThreadGroup(tg));
            }

            for (int i = 0; i < threadGroups.size(); i++){
                finalList.addElement(new RemoteThreadGroup((IRemoteThreadGroup)threadGroups.elementAt(i)));
            }

            return finalList;
    }

    public int totalMemory()
            throws Exception {

        throw new Exception("Not supported in MS engine");
    }

    public int freeMemory()
            throws Exception {

        throw new Exception("Not supported in MS engine");
    }

    public void contWithoutAlert()
        throws Exception {
    }

    public int GetProcessID()
    { return m_nProcessID; }

    /**
     * Fetched from the current thread on first use and cached; it stays null while no thread is
     * current.
     */
    public IRemoteStackFrame getCurrentTopFrame()
    {
        if (currentFrame == null) {
            IRemoteThread thread = getCurrentThread();
            if (thread != null) {
                currentFrame = thread.GetCurrentFrame();
            }
        }
        return currentFrame;
    }

    /**
     * Each name in bps is taken as a method name of the class. The listener is told once at the
     * end; a failure partway leaves the earlier breakpoints set and sends no notice.
     */
    public void addBreakpoints(String className, Vector bps) throws Exception {

        // get the class
        IRemoteClassField cls = findClass(className);

        // Only null is checked here, not the com.ms.com.CUnknown name the other lookups test.
        if (cls == null) {
            throw new ClassNotFoundException("Add breakpoints failed: /" + className +  "/ class not found");
        }

        for (int i = 0; i < bps.size(); i++) {
            setBreakpoint(cls, (String)bps.elementAt(i), false);
        }

        // let the client know once when we have added all the breakpoints
        getListener().breakpointChange(this);
    }

    public void cont()
        throws
            Exception {

        if (getCurrentThread() == null){
            throw new Exception("No thread suspended");
        }

        // no longer at breakpoint
        getBreakpointThreads().removeElement(getCurrentThread());

        getCurrentThread().Go();
    }

    public AbstractRemoteThread getAbstractThread(int threadId) throws Exception {

        IRemoteThread t = getThread(threadId);

        return new RemoteThread(t, isAtBreakpoint(t));
    }

    public void ignoreException(java.lang.String exceptionClass, boolean notify)
            throws Exception {

        // an ignored class is no longer caught, and is listed once as ignored
        getCatchExceptions().removeElement(exceptionClass);

        if (!isIgnoredException(exceptionClass))
            getIgnoredExceptions().addElement(exceptionClass);

        if (notify) {
            // let the client know about them exceptional changes
            getListener().exceptionListChange(this);
        }
    }

    public void close() throws Exception {
        close(true);
    }

    /**
     * The current thread is resumed before detaching so that it is not left suspended. Then the
     * process and the manager are detached, the process is terminated if asked, and the listener
     * is told last.
     */
    public void close(boolean terminateprocess) throws Exception {

		// if the thread is suspended
		if (getCurrentThread() != null) {
			resume(getCurrentThread()); // resume the app
		}
        if (getRemoteProcess() != null) {
            getRemoteProcess().Detach();
			if (terminateprocess)
				Kernel32.TerminateProcess(m_nProcessHandle, 0);
        }
        getRemoteDebugger().Detach();

        setCurrentThread((IRemoteThread)null);

        getListener().closedSession(this);
    }

    /**
     * Reports validity by throwing: a bad line, an unknown class or a line with no code throws,
     * and normal return means the line can take a breakpoint.
     */
    public void isValidBreakpoint(java.lang.String className, int lineNo)
            throws
            Exception {

        if (lineNo == 0){
            throw new Exception("Illegal line number /" + lineNo + "/");
        }

        // get the class
        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to set breakpoint");
        }

        getMethodForLine(cls, lineNo);
    }

    public boolean atBreakpoint(){
        return isAtBreakpoint(getCurrentThread());
    }

    /**
     * Normal return means the class has a method with exactly that name; otherwise it throws.
     */
    public void isValidBreakpoint(java.lang.String className, java.lang.String methodName)
            throws
            Exception {

        // get the class
        IRemoteClassField cls = findClass(className);

        if (cls.GetName().equals("com.ms.com.CUnknown")){
            throw new ClassNotFoundException("/" + className +  "/ not found to set breakpoint");
        }

        IJavaEnumRemoteField field = cls.GetFields(16, 0, null);

        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteField method = field.GetNext();

            if (method.GetName().equals(methodName)){

                return;
            }
        }

        throw new NoSuchMethodException("No method /" + methodName + "/ to set breakpoint.");
    }

    /**
     * Splits the source path on semicolons and skips empty tokens: ".;;src" gives [".", "src"]. A
     * null path makes the tokenizer throw, which yields an empty array.
     */
    private String[] getPaths(){

        StringTokenizer t;

        try {
            t = new StringTokenizer(getSourcePath(), ";");
        }
        catch(Exception e) {
            return new String[0];
        }

        int size = t.countTokens();

        String[] returnList = new String[size];

        for (int i = 0; i < size; i++){
            returnList[i] = t.nextToken();
        }

        return returnList;
    }

    /**
     * Appends "Class.method (Class:line)". The line falls back to 0 when it cannot be computed.
     */
    private void getFrameSignature(IRemoteStackFrame frame, StringBuffer b) {

        IRemoteMethodField field = (IRemoteMethodField)frame.GetMethodObject().GetType();

        IRemoteClassField aClass = (IRemoteClassField)field.GetContainer();

        int lineNo = 0;

        try {
            lineNo = getLineNumber(field, frame.GetPC());
        }
        catch(Exception e) {}

        b.append(aClass.GetName());
        b.append(".");
        b.append(field.GetName());
        b.append(" (");
        b.append(aClass.GetName());
        b.append(":");
        b.append(lineNo);
        b. append(")");
    }


    /**
     * Returns the line of the first line-table entry of the first method in the current class with
     * this exact name.
     */
    public int getMethodLineNumber(java.lang.String methodName) throws Exception {

        IJavaEnumRemoteField field = getCurrentClass().GetFields(16, 0, null);

        LINEINFO li = new LINEINFO();

        for (int i = 0; i < field.GetCount(); i ++) {

            IRemoteField method = field.GetNext();

            if (method.GetName().equals(methodName)){
                IJavaEnumLINEINFO lineInfo = ((IRemoteMethodField)method).GetLineInfo();
                lineInfo.GetNext(li);
                return li.iLine;
            }
        }

        throw new NoSuchMethodException("No method /" + methodName + "/ to set breakpoint.");
    }

    /**
     * Returns the current method's variables selected by mask 12288. An entry that fails to read
     * or wrap is skipped, and a method the VM cannot enumerate gives an empty vector.
     */
    public java.util.Vector getLocalVariables()
            throws
            Exception {

        IRemoteContainerObject method;
        IJavaEnumRemoteField field;

        try {
            method = getCurrentFrame().GetMethodObject();

            // return locals
            int mask = 12288;

            field = ((IRemoteMethodField)method.GetType()).GetFields(mask,0,null);
        }
        catch(ComFailException e){
            return new Vector();
        }

        Vector v = new Vector(field.GetCount());

        for (int i = 0; i < field.GetCount(); i++) {

            try {
                IRemoteField f = field.GetNext();

                v.addElement(new RemoteStackVariable(this, f, method));
            }
            catch(Exception ex){}
        }

        return v;
    }

    public void stepOut()
        throws
            Exception {

        if (getCurrentThread() == null){
            throw new Exception("No thread suspended");
        }

        getCurrentThread().StepOut();
    }

    /**
     * Uses the same range as stepIn, from the current pc to one before the next line's start, but
     * through RangeStep. On the last line it falls back to step.
     */
    public void next()
            throws
            Exception {

        // always let the error of nextpc percolate up
        int nextPC = getNextLinePC();

        if (nextPC == 0){
            step();
            return;
        }

        getCurrentThread().RangeStep(getCurrentPC(), nextPC - 1);
    }

    /**
     * Built once per current thread from its top frame; setCurrentThread clears it so that the
     * next call rebuilds it.
     */
    private Vector getStack() {

        if (stack == null){
            stack = buildStack(getCurrentTopFrame());
        }

        return stack;
    }

    /**
     * The current thread's cached stack, or the frames of another thread from its top frame down.
     */
    private Vector getStack(IRemoteThread thread) {

        return ComLib.isEqualUnknown(thread, getCurrentThread()) ? getStack() : buildStack(thread.GetCurrentFrame());
    }

    public Vector getStackAsVector(int i, boolean showPC) throws Exception {

            return getStackAsVector(getThread(i), showPC);
    }

    /**
     * Produces the same entries as getStackAsArray, but in a vector.
     */
    public Vector getStackAsVector(IRemoteThread thread, boolean showPC) throws Exception {

        if (thread == null){
            throw new Exception("No thread specified.");
        }

        Vector frames = getStack(thread);

        if (frames == null || frames.size() == 0){
            return new Vector();
        }

        Vector stackVector = new Vector(frames.size());

        StringBuffer b = new StringBuffer();

        for (int i = 0; i < frames.size(); i++){
            b.setLength(0);
            getFrameSignature((IRemoteStackFrame)frames.elementAt(i), b);
            if (showPC) {
                b.append(", pc = " + ((IRemoteStackFrame)frames.elementAt(i)).GetPC());
            }
            stackVector.addElement(b.toString());
        }

        return stackVector;
    }

    public java.util.Vector getStackAsVector(boolean showPC) throws Exception {

            return getStackAsVector(getCurrentThread(), showPC);
    }

    private String getFileName(IRemoteClassField klass){
        // Every dot in the reported file name becomes the platform's separator, and .java is
        // appended.
        return klass.GetFileName().replace('.', File.separatorChar) + ".java";
    }
}
