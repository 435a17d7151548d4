/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final String Format_DateTime = "yyyy-MM-dd HH:mm:ss";

	public static String toDateTimeString(Date date) {
		return date == null ? "" : new SimpleDateFormat(Format_DateTime).format(date);
	}

	public static Date parse(String s, String format) {
		try {
			return new SimpleDateFormat(format).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date parseDateTime(String s) {
		Date d = parse(s, Format_DateTime);
		return d != null ? d : parse(s, "yyyy-MM-dd");
	}
}
