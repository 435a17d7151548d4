/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.extend.plugin;

public class PluginException extends Exception {
	private static final long serialVersionUID = 1L;

	public PluginException(String message) {
		super(message);
	}
}
