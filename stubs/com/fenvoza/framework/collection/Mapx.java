/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.collection;

import java.util.LinkedHashMap;

public class Mapx<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public String getString(Object key) {
		V v = get(key);
		return v == null ? null : v.toString();
	}

	public int getInt(Object key) {
		String v = getString(key);
		return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
	}
}
