/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.collection;

public class CacheMapx extends Mapx<String, Object> {
	private static final long serialVersionUID = 1L;
}
