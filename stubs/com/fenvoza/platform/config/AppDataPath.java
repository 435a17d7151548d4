/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.platform.config;

import com.fenvoza.framework.utility.FileUtil;

import java.io.File;

/**
 * Setting: cms.appDataPath, the app data folder (default target/appdata/).
 */
public class AppDataPath {
	public static String getValue() {
		return FileUtil.normalizePath(new File(System.getProperty("cms.appDataPath", "target/appdata")).getAbsolutePath() + "/");
	}
}
