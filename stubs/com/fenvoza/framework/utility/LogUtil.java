/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

/**
 * Writes to standard error; debug lines only with -Dcms.debug=true.
 */
public class LogUtil {
	public static void debug(Object message) {
		if (Boolean.getBoolean("cms.debug")) {
			log("DEBUG", message);
		}
	}

	public static void info(Object message) {
		log("INFO", message);
	}

	public static void warn(Object message) {
		log("WARN", message);
	}

	public static void error(Object message) {
		log("ERROR", message);
	}

	private static void log(String level, Object message) {
		System.err.println(DateUtil.toDateTimeString(new java.util.Date()) + " " + level + " " + message);
	}
}
