/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.cache;

import com.fenvoza.framework.extend.IExtendItem;

public abstract class CacheDataProvider implements IExtendItem {
	public abstract void onKeyNotFound(String type, String key);

	public abstract void onTypeNotFound(String type);
}
