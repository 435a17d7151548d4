/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import java.util.ArrayList;
import java.util.List;

public class Errorx {
	private static final ThreadLocal<List<String>> errors = ThreadLocal.withInitial(ArrayList::new);

	public static void clear() {
		errors.get().clear();
	}

	public static void addError(String message) {
		errors.get().add(message);
	}

	public static boolean hasError() {
		return !errors.get().isEmpty();
	}

	public static String getAllMessage() {
		return String.join("\n", errors.get());
	}
}
