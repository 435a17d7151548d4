/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.platform;

import com.fenvoza.framework.extend.IExtendItem;

public interface ILogMenu extends IExtendItem {
	String getDetailURL();

	String getGroupID();
}
