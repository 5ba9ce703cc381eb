/*
 * Stand-in for the Microsoft VM's registry access (com.ms.lang.RegKey), which cannot be had here;
 * see README.md. The registry is kept in memory.
 */
package com.ms.lang;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class RegKey {
	private static final Hashtable roots = new Hashtable();

	/** The key's subkeys; every handle to one key shares this table. */
	private Hashtable subKeys = new Hashtable();

	private RegKey() {
	}

	/**
	 * Opens the subkey at the backslash-separated path under parent, creating each missing key.
	 */
	public RegKey(RegKey parent, String path, int access) {
		Hashtable keys = parent.subKeys;
		StringTokenizer names = new StringTokenizer(path, "\\");
		while (names.hasMoreTokens()) {
			String name = names.nextToken();
			synchronized (keys) {
				RegKey sub = (RegKey)keys.get(name);
				if (sub == null) {
					sub = new RegKey();
					keys.put(name, sub);
				}
				keys = sub.subKeys;
			}
		}
		subKeys = keys;
	}

	public static synchronized RegKey getRootKey(int root) {
		RegKey key = (RegKey)roots.get(new Integer(root));
		if (key == null) {
			key = new RegKey();
			roots.put(new Integer(root), key);
		}
		return key;
	}

	public void deleteSubKey(String name) {
		if (subKeys.remove(name) == null)
			throw new IllegalArgumentException("No subkey " + name);
	}
}
