/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.extend;

public interface IExtendItem {
	String getExtendItemID();

	String getExtendItemName();
}
