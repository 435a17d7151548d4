/*
 * Plain holder for one listing entry's name, size, last modification time, folder flag and path,
 * with one getter and setter per field and no checks.
 */
package com.fenvoza.deploy.util;

import java.util.Date;

/**
 * A file or folder as a deploy connection or the local folder lists it.
 */
public class FileModel {
	private String name;

	private long size;

	/**
	 * Stays null until a caller sets it.
	 */
	private Date lastModifyTime;

	private boolean directory;

	private String path;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
