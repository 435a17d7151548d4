/*
 * Serves the deploy-log screens: a directory tree under a publish platform root, a paged file list
 * that compares each file's modification time with its last recorded deploy time, and a snapshot
 * of the deploy queue. bindTree loads the config by ID and joins the site root with ParentID, or
 * with the config's source directory when ParentID is empty. It checks the result with isUnder and
 * walks it recursively with addDir. bindLogDetail merges the stored deploy log with the files
 * found on disk, pages the merged map and colors each row by its state. bindRealTimeLogs lists the
 * items in DeployManager's queue with their config name, paths, size and progress.
 */
package com.fenvoza.deploy.ui;

import com.fenvoza.contentcore.bl.SiteBL;
import com.fenvoza.contentcore.util.PublishPlatformUtil;
import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.bl.DeployLogBL;
import com.fenvoza.deploy.util.DeployCache;
import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.framework.UIFacade;
import com.fenvoza.framework.annotation.Alias;
import com.fenvoza.framework.annotation.Priv;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.i18n.Lang;
import com.fenvoza.framework.ui.control.DataGridAction;
import com.fenvoza.framework.ui.control.TreeAction;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.ObjectUtil;
import com.fenvoza.framework.utility.ServletUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

/**
 * 分发日志UI
 */

@Alias("DeployLog")
public class DeployLogUI extends UIFacade {
	/**
	 * 绑定树形结构数据
	 * 
	 * @param ta
	 */

	@Priv("DataChannel.Deploy")
	public void bindTree(TreeAction ta) {
		DataTable dt = new DataTable();
		dt.insertColumn("ID");
		dt.insertColumn("ParentID");
		dt.insertColumn("Name");

		// 获取id
		long id = $L("ID");
		// An ID of 0 stands for a missing or unparseable request value; an empty table is still
		// bound so the tree control receives a response.
		if (id == 0) {
			fail(Lang.get("Common.InvalidID") + ":" + $V("ID"));
			ta.bindData(dt);
			return;
		}
		// 获取配置文件内容
		ZCDeployConfig config = new ZCDeployConfig();
		config.setID(id);
		config.fill();
		// 获取当前站点编号
		long siteID = SiteBL.getCurrentSite();
		// A SiteID request parameter overrides the current site; Long.parseLong throws on a
		// non-numeric value.
		if (ObjectUtil.notEmpty($V("SiteID"))) {
			siteID = Long.parseLong($V("SiteID"));
		}
		// 获取站点根路径
		String siteRoot = PublishPlatformUtil.getPublishPlatformRoot(siteID, config.getPlatformID());
		if (StringUtil.isNull(siteRoot)) {
			ta.bindData(dt);
			return;
		}
		// 获取平台根路径下所有的路径
		String path = siteRoot;
		String parentID = ServletUtil.getChineseParameter("ParentID");
		if (StringUtil.isEmpty(parentID)) {
			parentID = config.getSourceDir();
		}
		path += parentID;
		path = FileUtil.normalizePath(path);
		File dir = new File(path);
		// Rejects ParentID values such as "../" that normalize to a location outside the platform
		// root.
		if (!dir.exists() || !isUnder(siteRoot, dir)) {
			ta.bindData(dt);
			return;
		}
		addDir(siteRoot, dt, dir);

		ta.setRootText(Lang.get("Contentcore.RootDirectoryOfSite"));
		ta.bindData(dt);

	}

	/**
	 * Compares normalized absolute paths by whole name components through Path.startsWith, so
	 * "/site/ab" is not under "/site/a". A path string the file system cannot parse yields false.
	 */
	private static boolean isUnder(String root, File f) {
		try {
			Path base = new File(root).toPath().toAbsolutePath().normalize();
			return f.toPath().toAbsolutePath().normalize().startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Each node's ID is its path relative to prefix, ending in '/', and its ParentID is the
	 * enclosing directory's relative path. For example, with prefix "/www/" and dir "/www/img",
	 * subdirectory "a" becomes ID "img/a/" with ParentID "img/". The substring relies on the
	 * normalized absolute path starting with prefix. Recursion loads the whole subtree at once,
	 * and plain files are never added.
	 */
	private void addDir(String prefix, DataTable dt, File dir) {
		String parentID = FileUtil.normalizePath(dir.getAbsolutePath());
		if (!parentID.endsWith("/")) {
			parentID += "/";
		}
		parentID = parentID.substring(prefix.length());
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.getName().equals(".svn") || f.getName().equals(".temp")) {
				continue;
			}
			// 屏蔽.zdeploy目录
			if (f.getName().equals(".zdeploy")) {
				continue;
			}

			if (f.isDirectory()) {
				String id = parentID + f.getName().trim() + "/";
				dt.insertRow(new Object[] { id, parentID, f.getName().trim() });
				addDir(prefix, dt, f);
			}
		}
	}

	/**
	 * 绑定右侧文件列表
	 * 
	 * @param dga
	 */

	@Priv("DataChannel.Deploy")
	public void bindLogDetail(DataGridAction dga) {
		long configID = $L("ID");
		String dir = $V("LogDir");
		if (configID == 0) {
			return;
		}
		ZCDeployConfig dc = new ZCDeployConfig();
		dc.setID(configID);
		if (!dc.fill()) {
			fail(Lang.get("Common.InvalidID") + ":" + $V("ID"));
			return;
		}
		// An empty LogDir falls back to the source directory, and "/" becomes "" so that siteRoot
		// + dir names the root itself.
		if (StringUtil.isNull(dir)) {
			dir = dc.getSourceDir();
		}
		if ("/".equals(dir)) {
			dir = "";
		}
		String siteRoot = SiteUtil.getSiteRoot(SiteBL.getCurrentSite(), dc.getPlatformID());
		if (!isUnder(siteRoot, new File(siteRoot + dir))) {
			return;
		}
		// 获取分发记录，log中的key为绝对路径
		Mapx<String, Long> logMap = DeployLogBL.readLog(siteRoot + dir, Long.toString(configID));
		Mapx<String, Long> m = FileListUtil.getFiles(siteRoot + dir);
		// Files on disk that are missing from the log are added with time 0, meaning never
		// deployed. The lookup uses the normalized key, but the insert uses the raw key.
		for (String key : m.keySet()) {
			if (!logMap.containsKey(FileUtil.normalizePath(key))) {
				logMap.put(key, 0L);
			}
		}
		// 分页信息
		int i = 0;
		// For page index 1 with size 20, start is 20 and end is 40; because i is counted from 1,
		// rows 21 to 40 are emitted.
		int start = dga.getPageIndex() * dga.getPageSize();
		int end = (dga.getPageIndex() + 1) * dga.getPageSize();
		dga.setTotal(logMap.size());

		DataTable dt = new DataTable();
		dt.insertColumns(new String[] { "Path", "LastDeployTime", "LastModifyTime", "BgColor" });
		// 绑定文件列表，并进行高亮处理
		for (String key : logMap.keySet()) {
			i++;
			if (i <= start) {
				continue;
			}
			if (i > end) {
				break;
			}

			// Strips siteRoot + dir so the path shows relative to the listed directory.
			String path = key.substring(siteRoot.length() + dir.length());
			String lastDeployTime = "";// 上次分发时间
			String lastModifyTime = "";// 上次修改时间
			String bgColor = "";// 背景颜色
			File f = new File(key);
			// An entry that is in the log but gone from disk is shown orange. An existing file
			// modified after its last deploy is shown yellow, which includes every never-deployed
			// file, since its logged time is 0.
			if (!f.exists()) {
				bgColor = "#FFDDBB";// 橘色：表示删除
			} else {
				if (f.lastModified() > logMap.get(key)) {
					bgColor = "#FFEEAA";// 黄色：表示修改
				}
				lastModifyTime = DateUtil.toDateTimeString(new Date(f.lastModified()));
			}
			// A logged time of 0 leaves the deploy-time column blank.
			if (logMap.get(key) > 0) {
				lastDeployTime = DateUtil.toDateTimeString(new Date(logMap.get(key)));
			}
			dt.insertRow(new Object[] { path, lastDeployTime, lastModifyTime, bgColor });
		}

		dga.bindData(dt);
	}

	/**
	 * 绑定实时分发日志
	 * 
	 * @param dga
	 */
	@Priv
	public void bindRealTimeLogs(DataGridAction dga) {
		// When the queue is empty, nothing is bound.
		List<DeployItem> list = DeployManager.getInstance().getDeployList();
		if(list == null || list.size() == 0)
			return;
		DataTable dt = new DataTable();
		dt.insertColumns(new String[] { "SourceFile", "ConfigName", "SourceDirectory", "DestinationDirectory", "Size","Status" });
		for (DeployItem di : list) {
			// Queue items whose config is not found in DeployCache are left out of the list.
			ZCDeployConfig config = DeployCache.getDeployConfig(di.configid);
			if (config == null) {
				continue;
			}
			String status = "waiting";
			if(di.listener!=null){
				status = di.listener.getPercent();
			}
			// Splits at the last '/': "/www/a/b.html" gives the name "b.html" and the directory
			// "/www/a/". A path without '/' gives the whole string as the name and "" as the
			// directory.
			dt.insertRow(new Object[] { di.sPath.substring(di.sPath.lastIndexOf("/") + 1), config.getName(),
					di.sPath.substring(0, di.sPath.lastIndexOf("/") + 1), di.tPath.substring(0, di.tPath.lastIndexOf("/") + 1),
					new File(di.sPath).length(),status });
		}
		dga.bindData(dt);
	}
}
