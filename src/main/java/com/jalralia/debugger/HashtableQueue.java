package com.jalralia.debugger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hashtable that drops its least recently used key once the queue is full.
 */
public class HashtableQueue extends Hashtable {
	Vector queue;

	public HashtableQueue() {
		super();
		queue = new Vector();
	}

	public HashtableQueue(int capacity) {
		super(capacity);
		queue = new Vector(capacity);
	}

	/**
	 * Reading a present key moves it to the end of the queue, so the front is always the least
	 * recently used key.
	 */
	public synchronized Object get(Object key) {
		if (!containsKey(key))
			return super.get(key);
		else {
			queue.removeElement(key);
			queue.addElement(key);
			return super.get(key);
		}
	}

	/**
	 * A key put again moves to the end of the queue. When the queue size reaches its capacity (10
	 * by default), the front key is evicted before the new one is added.
	 */
	public synchronized Object put(Object k, Object d) {
		queue.removeElement(k);
		if (queue.size() == queue.capacity()) {
			remove(queue.elementAt(0));
			queue.removeElementAt(0);
		}
		queue.addElement(k);
		return super.put(k, d);
	}
}
