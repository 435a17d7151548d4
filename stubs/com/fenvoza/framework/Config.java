/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework;

import com.fenvoza.framework.utility.FileUtil;

import java.io.File;

/**
 * Setting: cms.contextPath, the context folder (default stubs/, where tools/sersync2 lies).
 */
public class Config {
	public static String getContextRealPath() {
		return FileUtil.normalizePath(new File(System.getProperty("cms.contextPath", "stubs")).getAbsolutePath() + "/");
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}
}
