/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import java.util.Collection;

public class ObjectUtil {
	public static boolean empty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		return o.toString().isEmpty();
	}

	public static boolean notEmpty(Object o) {
		return !empty(o);
	}
}
