/*
 * Scheduled job that runs every two minutes by default. It calls DeployBL.scan for each enabled
 * configuration whose method is not sersync, then drains the DeployManager queue. Finally it
 * disconnects connections idle for over two minutes in both ActiveConnManager and DeployManager,
 * which keep separate connection maps.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.deploy.bl.DeployBL;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.framework.data.Q;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.schedule.SystemTask;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.Collection;

public class DeployTask extends SystemTask {
	public static final String ID = "com.fenvoza.deploy.service.impl.DeployTask";

	public void execute() {
		LogUtil.debug("Deploy timing task start...");
		long s = System.currentTimeMillis();

		// 启用后所有配置都要轮询实时同步的方式除外
		DAOSet<ZCDeployConfig> set = new ZCDeployConfig().query(new Q("where Enable=? and Method!=? ", new Object[] { "Y", "sersync" }));
		for (ZCDeployConfig config : set) {
			DeployBL.scan(config);
		}

		DeployManager.getInstance().deploy();

		//connMap缓存的时候可能出现一直没被使用的连接，导致长连接数据无法释放，这里做专门的处理实现连接的释放
		Collection<AbstractDeployConn> conns = ActiveConnManager.getInstance().getDeployConnList();
		for (AbstractDeployConn conn : conns) {
			// Idle means the last activity is more than 120000 ms old; the connection stays in the
			// map after disconnect.
			if (System.currentTimeMillis() - conn.getLastActiveTime() > 1000 * 60 * 2) {
				conn.disconnect();
			}
		}
		DeployManager.getInstance().freeConnect();

		LogUtil.debug("Deploy timing task cost: " + (System.currentTimeMillis() - s));
	}

	public String getExtendItemID() {
		return ID;
	}

	public String getExtendItemName() {
		return "@{Platform.DeployTask}";
	}

	public String getDefaultCronExpression() {
		// Five-field cron: every minute divisible by 2.
		return "*/2 * * * *";
	}
}
