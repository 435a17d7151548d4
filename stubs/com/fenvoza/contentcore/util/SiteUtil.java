/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.contentcore.util;

import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.schema.ZCSite;

import java.io.File;

/**
 * A site's root is the folder of its ID under the web root, without a trailing /. Setting:
 * cms.webRoot (default target/wwwroot).
 */
public class SiteUtil {
	public static String getSiteRoot(long siteID) {
		return FileUtil.normalizePath(new File(System.getProperty("cms.webRoot", "target/wwwroot"), String.valueOf(siteID)).getAbsolutePath());
	}

	public static String getSiteRoot(long siteID, String platformID) {
		return getSiteRoot(siteID);
	}

	public static ZCSite getDAO(long siteID) {
		ZCSite site = new ZCSite();
		site.setID(siteID);
		site.fill();
		return site;
	}
}
