/*
 * Creates, edits, deletes and looks up deploy configurations for the current site. add and edit
 * normalize input the same way: the platform defaults to "pc", the source directory gets a
 * trailing '/', the target directory gets one except for the sersync method, and a trailing '/' is
 * cut from the file filter. A name must be unique within the site before anything is written.
 * After a successful update, edit replaces the cached config, drops pooled connections so they
 * reopen with the new settings, and then reloads or terminates the sersync deploy. add starts
 * sersync only for an enabled sersync config.
 */
package com.fenvoza.deploy.ui;

import com.fenvoza.contentcore.bl.SiteBL;
import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.bl.SersyncDeployBL;
import com.fenvoza.deploy.service.DeployTypeService;
import com.fenvoza.deploy.util.ActiveConnManager;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.framework.UIFacade;
import com.fenvoza.framework.User;
import com.fenvoza.framework.annotation.Alias;
import com.fenvoza.framework.annotation.Priv;
import com.fenvoza.framework.cache.CacheManager;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.data.Q;
import com.fenvoza.framework.i18n.Lang;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.platform.util.NoUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.Date;
import java.util.List;

/**
 * 分发配置UI
 *
 */


@Alias("Deploy")
public class DeployUI extends UIFacade {

	@Priv("DataChannel.Deploy")
	public void init() {
		long id = $L("ID");
		if (id != 0) {
			ZCDeployConfig deploy = new ZCDeployConfig();
			deploy.setID(id);
			if (deploy.fill()) {
				Response.putAll(deploy.toMapx());
				// For sersync, Host may hold several hosts separated by '/'; "a/b" sets isMoreHost
				// to true.
				if ("sersync".equals(deploy.getMethod())) {
					$S("isMoreHost", deploy.getHost().split("/").length > 1);
				}
			}
		}
	}

	@Priv("DataChannel.Deploy")
	public DataTable getHostList() {
		String host = $V("Host");
		DataTable dt = new DataTable();
		dt.insertColumns(new String[] { "Value", "Text" });
		// Each host gets its index as the value: "a/b" gives the rows ("0","a") and ("1","b").
		if (StringUtil.isNotEmpty(host)) {
			String[] hostarr = host.split("/");
			for (int i = 0; i < hostarr.length; i++) {
				dt.insertRow(new Object[] { i + "", hostarr[i] });
			}
		}
		return dt;
	}

	@Priv("DataChannel.Deploy.Add")
	public void add() {
		String name = $V("Name");
		// An empty name skips the uniqueness check; id 0 means no existing record is excluded.
		if (StringUtil.isNotEmpty(name) && isNameExists(name, 0)) {
			fail(Lang.get("Common.Name") + Lang.get("Common.Exists"));
			return;
		}

		ZCDeployConfig deploy = new ZCDeployConfig();
		deploy.setID(NoUtil.getMaxID("ZCDeploy"));
		deploy.setSiteID(SiteBL.getCurrentSite());
		// Fields from the request overwrite the record's values, including the SiteID just set if
		// the request carries one.
		deploy.setValue(Request);
		if (StringUtil.isNull(deploy.getPlatformID())) {
			deploy.setPlatformID("pc");
		}
		// 路径
		String sourceDir = FileUtil.normalizePath(deploy.getSourceDir());
		if (!sourceDir.endsWith("/")) {
			sourceDir += "/";
		}
		deploy.setSourceDir(sourceDir);
		String targetDir = FileUtil.normalizePath(deploy.getTargetDir());
		// A sersync target directory keeps its form without a trailing '/' being added.
		if (!"sersync".equals(deploy.getMethod())) {
			if (!targetDir.endsWith("/")) {
				targetDir += "/";
			}
		}
		deploy.setTargetDir(targetDir);
		// 过滤路径
		if (StringUtil.isNotEmpty(deploy.getFileFilter())) {
			String fileFilter = FileUtil.normalizePath(deploy.getFileFilter());
			if (fileFilter.endsWith("/")) {
				fileFilter = fileFilter.substring(0, fileFilter.length() - 1);
			}
			deploy.setFileFilter(fileFilter);
		}

		deploy.setAddTime(new Date());
		deploy.setAddUser(User.getUserName());
		if (deploy.insert()) {
			String startSersyncLog = "";
			//如果为sersync方式且已启用,添加完成后立即创建分发
			if("sersync".equals(deploy.getMethod()) && "Y".equals(deploy.getEnable())){
				startSersyncLog += SersyncDeployBL.createSersyncDeploy(deploy);
			}
			success(Lang.get("Common.ExecuteSuccess")+"！"+startSersyncLog);
		} else {
			fail(Lang.get("Common.ExecuteFailed"));
		}
	}

	@Priv("DataChannel.Deploy.Edit")
	public void edit() {
		long id = $L("ID");
		String name = $V("Name");
		if (StringUtil.isNotEmpty(name) && isNameExists(name, id)) {
			fail(Lang.get("Common.Name") + Lang.get("Common.Exists"));
			return;
		}

		ZCDeployConfig deploy = new ZCDeployConfig();
		deploy.setID(id);
		if (!deploy.fill()) {
			fail(Lang.get("Common.InvalidID"));
			return;
		}
		deploy.setValue(Request);
		if (StringUtil.isNull(deploy.getPlatformID())) {
			deploy.setPlatformID("pc");
		}
		// An empty Port is stored as null rather than as an empty string.
		deploy.setPort(StringUtil.isEmpty($V("Port")) ? null : $V("Port"));
		// 路径
		String sourceDir = FileUtil.normalizePath(deploy.getSourceDir());
		if (!sourceDir.endsWith("/")) {
			sourceDir += "/";
		}
		deploy.setSourceDir(sourceDir);
		String targetDir = FileUtil.normalizePath(deploy.getTargetDir());
		if (!"sersync".equals(deploy.getMethod())) {
			if (!targetDir.endsWith("/")) {
				targetDir += "/";
			}
		}
		deploy.setTargetDir(targetDir);
		// 过滤路径
		if (StringUtil.isNotEmpty(deploy.getFileFilter())) {
			String fileFilter = FileUtil.normalizePath(deploy.getFileFilter());
			if (fileFilter.endsWith("/")) {
				fileFilter = fileFilter.substring(0, fileFilter.length() - 1);
			}
			deploy.setFileFilter(fileFilter);
		}
		deploy.setModifyTime(new Date());
		deploy.setModifyUser(User.getUserName());
		if (deploy.update()) {
			CacheManager.set("Deploy", "DeployConfig", deploy.getID(), deploy);
			//移除原有连接,以便按新配置重新建立连接池
			ActiveConnManager.getInstance().remove(deploy.getID());
			DeployManager.getInstance().removeConn(deploy.getID());
			//如果为sersync方式,编辑成功后重新加载分发
			String reloadSersyncLog = "";
			// Any method other than sersync terminates the sersync deploy for this ID, which
			// covers a config switched away from sersync.
			if("sersync".equals(deploy.getMethod())){
				reloadSersyncLog += SersyncDeployBL.reloadSersyncDeploy(deploy);
			}else{
				SersyncDeployBL.terminateSersyncDeploy(deploy.getID());
			}
			success(Lang.get("Common.ExecuteSuccess")+"！"+reloadSersyncLog);
		} else {
			fail(Lang.get("Common.ExecuteFailed"));
		}
	}

	@Priv("DataChannel.Deploy.Delete")
	public void del() {
		String ids = $V("IDs");
		// IDs is handed whole to the in() clause; the matching rows are deleted with a backup copy
		// kept.
		DAOSet<ZCDeployConfig> set = new ZCDeployConfig().query(new Q().where().in("ID", ids));
		if (set.deleteAndBackup()) {
			//删除相应的缓存项
			for(ZCDeployConfig deploy:set){
				CacheManager.remove("Deploy", "DeployConfig", deploy.getID());
				SersyncDeployBL.terminateSersyncDeploy(deploy.getID());
			}
			success(Lang.get("Common.ExecuteSuccess"));
		} else {
			fail(Lang.get("Common.ExecuteFailed"));
		}
	}

	@Priv
	public DataTable getMethodData() {
		List<IDeployType> dTypes = DeployTypeService.getInstance().getAll();
		DataTable dt = new DataTable();
		dt.insertColumns(new String[] { "ID", "Name" });
		for (IDeployType dType : dTypes) {
			// The sersync method is offered only when SersyncDeployBL reports it as enabled.
			if("sersync".equals(dType.getExtendItemID()) && !SersyncDeployBL.sersyncEnable()){
				continue;
			}
			dt.insertRow(new Object[] { dType.getExtendItemID(), dType.getExtendItemName() });
		}
		return dt;
	}

	/**
	 * Counts configs in the current site that have this name. A non-zero id excludes that record,
	 * so an edit does not conflict with its own name.
	 */
	private boolean isNameExists(String name, long id) {
		Q qb = new Q("select count(1) from ZCDeployConfig where SiteID=? and Name=?", new Object[] {
				SiteBL.getCurrentSite(), name });
		if (id != 0) {
			qb.append(" and ID<>?", new Object[] { id });
		}
		int count = qb.executeInt();
		if (count > 0) {
			return true;
		}
		return false;
	}
}
