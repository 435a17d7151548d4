/*
 * Walks local paths to collect files and directories for deployment. It leaves out entries whose
 * names end in .svn or .zdeploy, and also .db in getAllFiles. getAllFiles maps each normalized
 * file path in the whole tree to its last-modified time. getFiles does the same for one level
 * only. getAllDirs lists every directory path. sortFileModel orders FileModel arrays with
 * directories first.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileListUtil {

	public static Mapx<String, Long> getAllFiles(String filePath) {
		Mapx<String, Long> map = new Mapx<String, Long>();
		File file = new File(filePath);
		// A missing path yields an empty map, not an error.
		if (!file.exists()) {
			return map;
		}
		// A file path gives a one-entry map of itself.
		if (file.isFile()) {
			map.put(FileUtil.normalizePath(file.getPath()), file.lastModified());
			return map;
		}
		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File f) {
				// The filter also applies to directories, so a folder named x.svn is not descended
				// into.
				if (f.getName().endsWith(".svn") || f.getName().endsWith(".db") || f.getName().endsWith(".zdeploy")) {
					return false;
				}
				return true;
			}
		});
		// listFiles returns null on an I/O error; that case is treated as an empty directory.
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Child maps are merged in; keys are full paths, so entries from different
					// subtrees do not overwrite each other.
					map.putAll(getAllFiles(f.getPath()));
				} else {
					map.put(FileUtil.normalizePath(f.getPath()), f.lastModified());
				}
			}
		}
		return map;
	}

	public static ArrayList<String> getAllDirs(String filePath) {
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(filePath);
		if (!file.exists()) {
			return list;
		}
		if (file.isFile()) {
			return list;
		}
		// The starting directory is added before its descendants, so each directory appears before
		// those inside it.
		list.add(file.getPath());
		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.getName().endsWith(".svn") || f.getName().endsWith(".zdeploy")) {
					return false;
				}
				return true;
			}
		});
		if (files != null) {
			for (File f : files) {
				// .zdeploy directories are already filtered out; this check repeats the test
				// ignoring case.
				if (f.isDirectory() && !f.getName().equalsIgnoreCase(".zdeploy")) {
					list.addAll(getAllDirs(f.getPath()));
				}
			}
		}
		return list;
	}

	public static Mapx<String, Long> getFiles(String filePath) {
		Mapx<String, Long> map = new Mapx<String, Long>();
		File file = new File(filePath);
		// A path ending in .zdeploy returns empty even if it exists.
		if (filePath.endsWith(".zdeploy")) {
			return map;
		}
		if (!file.exists()) {
			return map;
		}
		if (file.isFile()) {
			map.put(FileUtil.normalizePath(file.getPath()), file.lastModified());
			return map;
		}
		File[] files = file.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.getName().endsWith(".svn") || f.getName().endsWith(".zdeploy")) {
					return false;
				}
				return true;
			}
		});
		if (files != null) {
			for (File f : files) {
				// Subdirectories are skipped; only the direct files are listed.
				if (f.isFile()) {
					map.put(FileUtil.normalizePath(f.getPath()), f.lastModified());
				}
			}
		}
		return map;
	}

	/**
	 * 优先排序目录，其次文件名
	 */
	public static void sortFileModel(FileModel[] arr) {
		Arrays.sort(arr, new Comparator<FileModel>() {
			public int compare(FileModel f1, FileModel f2) {
				// In a mixed pair the directory sorts first. Otherwise names compare
				// case-sensitively, so "B" sorts before "a".
				if (f1.isDirectory() && !f2.isDirectory()) {
					return -1;
				}
				if (f2.isDirectory() && !f1.isDirectory()) {
					return 1;
				}
				return f1.getName().compareTo(f2.getName());
			}
		});
	}
}
