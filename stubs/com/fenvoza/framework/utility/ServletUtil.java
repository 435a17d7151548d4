/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import com.fenvoza.framework.collection.Mapx;

public class ServletUtil {
	private static final ThreadLocal<Mapx<String, Object>> request = ThreadLocal.withInitial(Mapx::new);

	public static void setRequest(Mapx<String, Object> current) {
		request.set(current);
	}

	public static String getChineseParameter(String name) {
		return request.get().getString(name);
	}
}
