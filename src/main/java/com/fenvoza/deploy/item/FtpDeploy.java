/*
 * Deploy type registered under the ID "ftp"; each getConnection call builds a new FtpConn from the
 * config's host, port, user name and password.
 */
package com.fenvoza.deploy.item;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.deploy.util.conn.FtpConn;
import com.fenvoza.schema.ZCDeployConfig;

public class FtpDeploy implements IDeployType {
	public static final String ID = "ftp";

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "FTP";
	}

	@Override
	public AbstractDeployConn getConnection(ZCDeployConfig config) {
		return new FtpConn(config.getHost(), config.getPort(), config.getUserName(), config.getPassword());
	}

}
