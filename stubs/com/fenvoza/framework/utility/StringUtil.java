/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import java.util.Collection;
import java.util.regex.Pattern;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Null, blank or the text "null".
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
	}

	/**
	 * IDs separated by commas, digits only.
	 */
	public static boolean checkID(String ids) {
		return ids != null && ids.matches("\\d+(,\\d+)*");
	}

	public static boolean isDigit(String s) {
		return s != null && s.matches("\\d+");
	}

	public static String join(Collection<?> list) {
		return join(list, ",");
	}

	public static String join(Collection<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(o);
		}
		return sb.toString();
	}

	/**
	 * Splits on the separator as plain text, leaving out empty parts.
	 */
	public static String[] splitEx(String s, String separator) {
		if (s == null) {
			return new String[0];
		}
		return Pattern.compile(Pattern.quote(separator)).splitAsStream(s).filter(p -> !p.isEmpty()).toArray(String[]::new);
	}
}
