/* Stand-in for the content management platform that loads the plug-in (not its real code). */
package com.fenvoza.framework.utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
	/**
	 * Back slashes become slashes and repeated slashes one.
	 */
	public static String normalizePath(String path) {
		return path == null ? null : path.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static boolean mkdir(String path) {
		File f = new File(path);
		return f.mkdirs() || f.isDirectory();
	}

	public static String readText(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return null;
		}
	}

	public static boolean writeText(String path, String text) {
		return writeText(path, text, "UTF-8");
	}

	public static boolean writeText(String path, String text, String charset) {
		File f = new File(path);
		try {
			mkdir(f.getAbsoluteFile().getParent());
			Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
			return true;
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Deletes a file or a folder with all it holds; true when nothing is left at the path.
	 */
	public static boolean delete(String path) {
		File f = new File(path);
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c.getPath());
			}
		}
		return f.delete() || !f.exists();
	}

	/**
	 * Copies a file or a folder, making the target's parent folders.
	 */
	public static boolean copy(String src, String dest) {
		File s = new File(src);
		File d = new File(dest);
		try {
			if (s.isDirectory()) {
				mkdir(dest);
				for (File c : s.listFiles()) {
					if (!copy(c.getPath(), new File(d, c.getName()).getPath())) {
						return false;
					}
				}
				return true;
			}
			mkdir(d.getAbsoluteFile().getParent());
			Files.copy(s.toPath(), d.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			return true;
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return false;
		}
	}
}
