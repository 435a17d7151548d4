/*
 * Deploy type "sersync" that hands the whole ZCDeployConfig to a new SersyncConn, unlike the FTP
 * and SFTP types, which pass only host, port and credentials.
 */
package com.fenvoza.deploy.item;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.deploy.util.conn.SersyncConn;
import com.fenvoza.schema.ZCDeployConfig;

public class SersyncDeploy implements IDeployType {
	public static final String ID = "sersync";

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "@{Deploy.Sersync}";
	}

	@Override
	public AbstractDeployConn getConnection(ZCDeployConfig config) {
		return new SersyncConn(config);
	}
}
