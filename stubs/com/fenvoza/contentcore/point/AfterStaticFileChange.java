/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.contentcore.point;

/**
 * The point fired after a static file is published, with the file's full path.
 */
public abstract class AfterStaticFileChange {
	public abstract void execute(String path, long siteID);

	public abstract boolean isUsable();
}
