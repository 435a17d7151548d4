/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.schedule;

import com.fenvoza.framework.extend.IExtendItem;

public abstract class SystemTask implements IExtendItem {
	public abstract void execute();

	public abstract String getDefaultCronExpression();
}
