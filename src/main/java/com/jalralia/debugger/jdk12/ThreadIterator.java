package com.jalralia.debugger.jdk12;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates every thread of the given thread groups and of all their subgroups, group by group in
 * the order of ThreadGroupIterator.
 */
public class ThreadIterator implements Iterator
{
	private final ThreadGroupIterator m_groups;
	private Iterator m_threads = Collections.EMPTY_LIST.iterator();

	public ThreadIterator(List groups)
	{
		m_groups = new ThreadGroupIterator(groups);
	}

	public ThreadIterator(ThreadGroupReference group)
	{
		this(Collections.singletonList(group));
	}

	public boolean hasNext()
	{
		while (!m_threads.hasNext()) {
			if (!m_groups.hasNext()) {
				return false;
			}
			m_threads = m_groups.nextThreadGroup().threads().iterator();
		}
		return true;
	}

	public Object next()
	{
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return m_threads.next();
	}

	public ThreadReference nextThread()
	{
		return (ThreadReference)next();
	}
}
