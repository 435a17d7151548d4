/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.contentcore.util;

public class PublishPlatformUtil {
	public static String getPublishPlatformRoot(long siteID, String platformID) {
		return SiteUtil.getSiteRoot(siteID, platformID);
	}
}
