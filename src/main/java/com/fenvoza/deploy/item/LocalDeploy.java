/*
 * Deploy type "local" whose getConnection ignores the config and returns a new LocalConn; its
 * display name is an @{} language placeholder.
 */
package com.fenvoza.deploy.item;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.deploy.util.conn.LocalConn;
import com.fenvoza.schema.ZCDeployConfig;

public class LocalDeploy implements IDeployType {
	public static final String ID = "local";

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "@{Deploy.LocalDeploy}";
	}

	@Override
	public AbstractDeployConn getConnection(ZCDeployConfig config) {
		return new LocalConn();
	}
}
