/*
 * Turns deploy configs into entries in DeployManager's queue. scan compares the files under a
 * config's source folder with the per-folder logs that DeployLogBL reads: new or newer files are
 * queued as uploads, and logged files that are gone are queued as deletes. tryToDeploy queues one
 * published path for every enabled config, other than those using sersync, whose source folder
 * holds it. Both skip paths under the config's filters and build the remote path through addFile.
 */
package com.fenvoza.deploy.bl;

import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.Q;
import com.fenvoza.framework.orm.DAOSet;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the files a config must send and puts them in DeployManager's queue; the scheduled task
 * sends the queue.
 */
public class DeployBL {

	/**
	 * 扫描源目录：新文件及.zdeploy日志之后修改过的文件加入上传队列，日志中有记录但已不存在的文件加入删除队列
	 */
	public static void scan(ZCDeployConfig config) {
		String siteRoot = SiteUtil.getSiteRoot(config.getSiteID(), config.getPlatformID());
		String sourceDir = FileUtil.normalizePath(siteRoot + config.getSourceDir());
		List<String> filters = getFilters(config);
		Mapx<String, Long> files = FileListUtil.getAllFiles(sourceDir);
		Mapx<String, Mapx<String, Long>> logs = new Mapx<String, Mapx<String, Long>>();
		for (String dir : FileListUtil.getAllDirs(sourceDir)) {
			dir = FileUtil.normalizePath(dir);
			// Logs are read per folder and keyed by the config ID, so configs sharing a folder
			// keep separate records.
			Mapx<String, Long> log = DeployLogBL.readLog(dir, config.getID() + "");
			logs.put(dir, log);
			for (String path : log.keySet()) {
				// A logged path counts as removed only when it is missing from the listing and
				// also absent on disk.
				if (!files.containsKey(path) && !new File(path).exists() && !isFiltered(path, filters)) {
					addFile(config, DeployItem.DeployType.DELETE, path, siteRoot);
				}
			}
		}
		for (String path : files.keySet()) {
			// The log is found through the file's folder, the text before the last "/".
			// "/site/a/new.html" looks up "/site/a", so this key must match the normalized folder
			// strings stored above.
			Mapx<String, Long> log = logs.get(path.substring(0, path.lastIndexOf("/")));
			Long time = log == null ? null : log.get(path);
			// Queues when the file was never logged or was modified after the logged time. An
			// equal time is skipped.
			if (!isFiltered(path, filters) && (time == null || files.get(path) > time)) {
				addFile(config, DeployItem.DeployType.UPLOAD, path, siteRoot);
			}
		}
	}

	/**
	 * 发布的文件（完整路径）加入每个源目录包含它的已启用分发配置的队列，sersync方式除外
	 */
	public static void tryToDeploy(String path) {
		DAOSet<ZCDeployConfig> set = new ZCDeployConfig().query(new Q("where Enable=? and Method!=? ", new Object[] { "Y", "sersync" }));
		for (ZCDeployConfig config : set) {
			String siteRoot = SiteUtil.getSiteRoot(config.getSiteID(), config.getPlatformID());
			if (path.startsWith(FileUtil.normalizePath(siteRoot + config.getSourceDir())) && !isFiltered(path, getFilters(config))) {
				// Existence at call time picks the type, so a second call after the file is
				// deleted queues a DELETE for the same path.
				addFile(config, new File(path).exists() ? DeployItem.DeployType.UPLOAD : DeployItem.DeployType.DELETE, path, siteRoot);
			}
		}
	}

	/**
	 * 过滤路径每行一个，相对于源目录；扫描、发布和DeployCompareUI的本地文件列表共用
	 */
	public static List<String> getFilters(ZCDeployConfig config) {
		List<String> filterFiles = new ArrayList<String>();
		if (StringUtil.isNotEmpty(config.getFileFilter())) {
			for (String ff : config.getFileFilter().split("\\n")) {
				// Each line becomes a full path prefix. With source "/f/", the filter "skip/"
				// covers everything under "/f/skip/".
				filterFiles.add(FileUtil.normalizePath(SiteUtil.getSiteRoot(config.getSiteID()) + config.getSourceDir() + ff));
			}
		}
		return filterFiles;
	}

	public static boolean isFiltered(String path, List<String> filters) {
		for (String f : filters) {
			// This is a plain prefix test, so the filter "old.html" also matches "old.html.bak".
			if (path.startsWith(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 目标路径为目标目录加上文件在站点根目录下的路径
	 */
	private static void addFile(ZCDeployConfig config, DeployItem.DeployType type, String path, String siteRoot) {
		// Strips the site root. Site root "/site", path "/site/bl-scan/a/new.html" and target
		// "/remote" give "/remote/bl-scan/a/new.html".
		String targetPath = FileUtil.normalizePath(config.getTargetDir() + "/" + path.substring(siteRoot.length()));
		DeployManager.getInstance().addFile(config.getID(), type, path, targetPath);
	}
}
