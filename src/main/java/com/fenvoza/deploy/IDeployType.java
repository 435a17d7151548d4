/*
 * Extension item that builds a deploy connection for a given deploy config.
 */
package com.fenvoza.deploy;

import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.framework.extend.IExtendItem;
import com.fenvoza.schema.ZCDeployConfig;

public interface IDeployType extends IExtendItem {

	public AbstractDeployConn getConnection(ZCDeployConfig config);
}
