/*
 * Keeps per-directory deploy logs that record which files each deploy config handled and when.
 * Each log is stored at <dir>/.zdeploy/<configid> as lines of the form path=time. updateLogs
 * groups deploy items by parent directory, merges upload times into each directory's log and
 * removes deleted paths, using readLog and writeLog for the file access. cleanLogs removes one
 * config's log files across a whole directory tree.
 */
package com.fenvoza.deploy.bl;

import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.NumberUtil;
import com.fenvoza.framework.utility.ObjectUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.io.File;
import java.util.List;

public class DeployLogBL {
	public static final String DeployLogDir = ".zdeploy/";

	/**
	 * 递归删除指定目录及其子目录下.zdeploy目录中该配置的日志文件
	 * 
	 * @param dir
	 * @param configid
	 */
	public static void cleanLogs(File dir, long configid) {
		File[] files = dir.listFiles();
		String logDir = FileUtil.normalizePath(dir.getPath() + "/" + DeployLogDir);
		// The log for this config is deleted before the listing is checked, so an empty directory
		// still loses its own log before recursion stops.
		if (new File(logDir + configid).exists()) {
			FileUtil.delete(logDir + configid);
		}
		if ((files == null) || (files.length <= 0)) {
			return;
		}
		for (File f : files)
			if (f.isDirectory())
				cleanLogs(f, configid);
	}

	/**
	 * 更新日志记录文件
	 * 
	 * @param files
	 * @param time
	 * @param configid
	 */
	public static void updateLogs(List<DeployItem> files, long time, long configid) {
		updateLogs(files, time, configid + "");
	}

	/**
	 * 更新日志记录文件
	 * 
	 * @param files
	 * @param time
	 * @param configid
	 */
	public static synchronized void updateLogs(List<DeployItem> files, long time, String configid) {
		Mapx<String, Mapx<String, Long>> mapUpload = groupByDir(files, time, DeployItem.DeployType.UPLOAD);
		Mapx<String, Mapx<String, Long>> mapDelete = groupByDir(files, time, DeployItem.DeployType.DELETE);
		// Directories with both uploads and deletes are handled here, then dropped from mapDelete
		// so the second loop does not rewrite them. Deletes are applied after the upload merge, so
		// a path both uploaded and deleted in one batch ends up absent. Example: at time 100,
		// uploading a/b.html and deleting a/c.html both group under dir a; that log gains
		// a/b.html=100 and loses a/c.html in a single write.
		for (String dir : mapUpload.keySet()) {
			Mapx<String, Long> logs = readLog(dir, configid);
			logs.putAll(mapUpload.get(dir));
			if (mapDelete.containsKey(dir)) {
				Mapx<String, Long> temp = mapDelete.get(dir);
				for (String key : temp.keySet())
					logs.remove(key);
				mapDelete.remove(dir);
			}
			writeLog(logs, dir, configid + "");
		}
		// Directories with only deletes: the paths are removed from the existing log and the log
		// is rewritten, even if it becomes empty.
		for (String dir : mapDelete.keySet()) {
			Mapx<String, Long> logs = readLog(dir, configid);
			Mapx<String, Long> temp = mapDelete.get(dir);
			for (String key : temp.keySet())
				logs.remove(key);
			writeLog(logs, dir, configid);
		}
	}

	/**
	 * 读取日志文件
	 * 
	 * @param dir
	 * @param configid
	 * @return
	 */
	public static Mapx<String, Long> readLog(String dir, String configid) {
		File logFile = new File(dir + "/" + DeployLogDir + configid);
		Mapx<String, Long> map = new Mapx<String, Long>();
		if (!logFile.exists()) {
			return map;
		}
		String logs = FileUtil.readText(logFile);
		if (StringUtil.isEmpty(logs)) {
			return map;
		}
		for (String line : logs.split("\\n")) {
			if (ObjectUtil.empty(line)) {
				continue;
			}
			// Splits at the last '=' so a path that itself contains '=' stays whole. index>0 drops
			// lines with an empty key, and values that are not a long are skipped.
			int index = line.lastIndexOf("=");
			if (index > 0) {
				String k = line.substring(0, index);
				String v = line.substring(index + 1).trim();
				if (NumberUtil.isLong(v)) {
					map.put(k, Long.valueOf(v));
				}
			}
		}
		return map;
	}

	/**
	 * 写通用日志文件
	 * 
	 * @param map
	 * @param logDir
	 * @param configID
	 * @return
	 */
	private static boolean writeLog(Mapx<String, Long> map, String logDir, String configID) {
		StringBuilder sb = new StringBuilder();
		for (String id : map.keySet()) {
			sb.append(FileUtil.normalizePath(id));
			sb.append("=");
			sb.append(map.get(id));
			sb.append("\n");
		}
		// Creates the .zdeploy directory first, since a log for a directory not seen before has
		// nowhere to go yet.
		FileUtil.mkdir(logDir + "/" + DeployLogDir);
		String file = logDir + "/" + DeployLogDir + configID;
		return FileUtil.writeText(file, sb.toString());
	}

	/**
	 * 文件列表转化为Mapx
	 * 
	 * @param files
	 * @param time
	 * @param deployType
	 * @return
	 */
	private static Mapx<String, Mapx<String, Long>> groupByDir(List<DeployItem> files, long time,
			DeployItem.DeployType deployType) {
		Mapx<String, Mapx<String, Long>> map = new Mapx<String, Mapx<String, Long>>();
		for (DeployItem di : files) {
			if (di.deployType != deployType)
				continue;
			String path = FileUtil.normalizePath(di.sPath);
			// Paths with no '/' have no parent directory and are left out of the logs.
			if (path.indexOf("/") < 0) {
				continue;
			}
			// Example: x/y/z.html groups under x/y, with key x/y/z.html mapped to time.
			String dir = path.substring(0, path.lastIndexOf("/"));
			Mapx<String, Long> m = map.get(dir);
			if (m == null) {
				m = new Mapx<String, Long>();
				map.put(dir, m);
			}

			map.get(dir).put(path, Long.valueOf(time));
		}
		return map;
	}
}
