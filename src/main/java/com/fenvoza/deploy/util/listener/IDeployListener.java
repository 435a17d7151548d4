/*
 * Listeners take a total byte count and report progress as a percent string.
 */
package com.fenvoza.deploy.util.listener;

public interface IDeployListener {
	public void setFileSize(long filesize);

	public String getPercent();
}
