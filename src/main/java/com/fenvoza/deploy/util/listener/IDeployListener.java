package com.fenvoza.deploy.util.listener;

public abstract interface IDeployListener {
	/**
	 * Bytes expected in total; getPercent is measured against this size.
	 */
	public abstract void setFileSize(long filesize);

	public abstract String getPercent();
}
