/*
 * One queued upload or delete of a file for a deploy configuration, with source and target paths
 * and the listener set at deploy time.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.deploy.util.listener.IDeployListener;

public class DeployItem {
	public IDeployListener listener;

	public static enum DeployType {
		UPLOAD, DELETE
	}

	public long configid = 0;

	public DeployType deployType;

	public String sPath;

	public String tPath;

	public DeployItem(long configid, DeployType deployType, String sPath, String tPath) {
		this.configid = configid;
		this.deployType = deployType;
		this.sPath = sPath;
		this.tPath = tPath;
	}

	/**
	 * 判断两个分发文件相同的标准为：源文件配置相同，分发类型相同，源文件相同。
	 */
	public boolean eq(DeployItem di) {
		if (di == null) {
			return false;
		} else {
			// The target path is ignored and the source path is compared without case, so
			// /a/B.html and /a/b.html count as one item; di.sPath must be non-null.
			if (configid == di.configid && di.deployType == deployType && di.sPath.equalsIgnoreCase(sPath)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
