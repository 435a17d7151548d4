/*
 * Registers a System-group log menu entry whose fixed ID, display name and detail page point to
 * the deploy log view.
 */
package com.fenvoza.deploy.item;

import com.fenvoza.platform.ILogMenu;

/**
 * 实时日志显示配置
 */
public class DeployRealTimeLog implements ILogMenu {
	public static final String ID = "DeployRealTime";

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "分发日志";
	}

	public String getDetailURL() {
		return "logs/deployLog.zhtml";
	}

	public String getGroupID() {
		return "System";
	}

}
