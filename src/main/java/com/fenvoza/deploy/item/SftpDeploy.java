/*
 * Deploy type "sftp" shaped like the FTP type: each getConnection call builds a new SFtpConn from
 * the config's host, port, user name and password.
 */
package com.fenvoza.deploy.item;

import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.deploy.util.conn.SFtpConn;
import com.fenvoza.schema.ZCDeployConfig;

public class SftpDeploy implements IDeployType {
	public static final String ID = "sftp";

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "SFTP";
	}

	@Override
	public AbstractDeployConn getConnection(ZCDeployConfig config) {
		return new SFtpConn(config.getHost(), config.getPort(), config.getUserName(), config.getPassword());
	}

}
