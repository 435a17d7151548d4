/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework;

/**
 * Setting: cms.userName, the signed-in user (default admin); no sign-in is done here.
 */
public class User {
	public static String getUserName() {
		return System.getProperty("cms.userName", "admin");
	}
}
