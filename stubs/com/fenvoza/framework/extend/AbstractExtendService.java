/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.extend;

import com.fenvoza.framework.collection.Mapx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractExtendService<T extends IExtendItem> {
	private static final Map<Class<?>, AbstractExtendService<?>> instances = new ConcurrentHashMap<>();

	private final Mapx<String, T> items = new Mapx<>();

	@SuppressWarnings("unchecked")
	public static <S extends AbstractExtendService<?>> S findInstance(Class<S> clazz) {
		return (S) instances.computeIfAbsent(clazz, c -> {
			try {
				return (AbstractExtendService<?>) c.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * The host's registration of an item the plug-in offers.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void register(IExtendItem item) {
		items.put(item.getExtendItemID(), (T) item);
	}

	public synchronized T get(String id) {
		return items.get(id);
	}

	public synchronized List<T> getAll() {
		return new ArrayList<>(items.values());
	}
}
