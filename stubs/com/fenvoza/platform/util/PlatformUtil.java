/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.platform.util;

public class PlatformUtil {
	/**
	 * The icon of a folder (name ending in /) or of a file's extension.
	 */
	public static String getFileIcon(String name) {
		if (name.endsWith("/")) {
			return "icons/extension/folder.gif";
		}
		int i = name.lastIndexOf('.');
		return "icons/extension/" + (i < 0 ? "file" : name.substring(i + 1).toLowerCase()) + ".gif";
	}
}
