/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.cache;

import com.fenvoza.framework.collection.CacheMapx;
import com.fenvoza.framework.collection.Mapx;

/**
 * Keys are compared as text. A missing type asks the provider's onTypeNotFound, a missing key its
 * onKeyNotFound, and the value is then looked up again.
 */
public class CacheManager {
	private static final Mapx<String, CacheDataProvider> providers = new Mapx<>();

	private static final Mapx<String, CacheMapx> types = new Mapx<>();

	public static synchronized void register(CacheDataProvider provider) {
		providers.put(provider.getExtendItemID(), provider);
	}

	public static Object get(String providerID, String type, Object key) {
		CacheDataProvider provider;
		synchronized (CacheManager.class) {
			provider = providers.get(providerID);
		}
		if (provider == null) {
			return null;
		}
		if (getMapx(providerID, type) == null) {
			provider.onTypeNotFound(type);
		}
		CacheMapx map = getMapx(providerID, type);
		if (map == null) {
			return null;
		}
		synchronized (CacheManager.class) {
			if (map.containsKey(String.valueOf(key))) {
				return map.get(String.valueOf(key));
			}
		}
		provider.onKeyNotFound(type, String.valueOf(key));
		synchronized (CacheManager.class) {
			return map.get(String.valueOf(key));
		}
	}

	private static synchronized CacheMapx getMapx(String providerID, String type) {
		return types.get(providerID + "." + type);
	}

	public static synchronized void setMapx(String providerID, String type, CacheMapx map) {
		types.put(providerID + "." + type, map);
	}

	public static synchronized void set(String providerID, String type, Object key, Object value) {
		CacheMapx map = types.get(providerID + "." + type);
		if (map == null) {
			map = new CacheMapx();
			types.put(providerID + "." + type, map);
		}
		map.put(String.valueOf(key), value);
	}

	public static synchronized void remove(String providerID, String type, Object key) {
		CacheMapx map = types.get(providerID + "." + type);
		if (map != null) {
			map.remove(String.valueOf(key));
		}
	}
}
