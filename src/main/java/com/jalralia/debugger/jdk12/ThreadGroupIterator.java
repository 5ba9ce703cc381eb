package com.jalralia.debugger.jdk12;

import com.sun.jdi.ThreadGroupReference;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Walks each of the given thread groups and all their subgroups, depth first: a group comes
 * before its subgroups, and they before the group's next sibling.
 */
public class ThreadGroupIterator implements Iterator
{
	/** Iterators over the sibling lists still being walked; the innermost is on top. */
	private final Stack m_stack = new Stack();

	public ThreadGroupIterator(List groups)
	{
		m_stack.push(groups.iterator());
	}

	public boolean hasNext()
	{
		while (!m_stack.isEmpty() && !((Iterator)m_stack.peek()).hasNext()) {
			m_stack.pop();
		}
		return !m_stack.isEmpty();
	}

	public Object next()
	{
		return nextThreadGroup();
	}

	public ThreadGroupReference nextThreadGroup()
	{
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		ThreadGroupReference tgref =
			(ThreadGroupReference)((Iterator)m_stack.peek()).next();
		m_stack.push(tgref.threadGroups().iterator());
		return tgref;
	}

	/**
	 Returns the first group, in walking order, with that name, or null.
	 */
	public static ThreadGroupReference find(String name, List groups)
	{
		ThreadGroupIterator tgi = new ThreadGroupIterator(groups);
		while (tgi.hasNext()) {
			ThreadGroupReference tgref = tgi.nextThreadGroup();
			if (tgref.name().equals(name)) {
				return tgref;
			}
		}
		return null;
	}
}
