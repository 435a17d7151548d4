/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.extend.plugin;

public abstract class AbstractPlugin {
	public abstract void start() throws PluginException;

	public abstract void stop() throws PluginException;
}
