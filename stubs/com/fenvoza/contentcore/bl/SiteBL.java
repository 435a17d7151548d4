/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.contentcore.bl;

/**
 * Setting: cms.siteID, the current site (default 1).
 */
public class SiteBL {
	public static long getCurrentSite() {
		return Long.parseLong(System.getProperty("cms.siteID", "1"));
	}
}
