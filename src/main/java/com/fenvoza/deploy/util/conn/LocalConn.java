/*
 * Treats the local file system as a deploy target. Connecting is a no-op, isConnected always
 * reports true, and uploads, downloads and deletes are plain copies and deletions through
 * FileUtil.
 */
package com.fenvoza.deploy.util.conn;

import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.util.Date;

public class LocalConn extends AbstractDeployConn {
    @Override
    public void connect() {
        return;
    }

    @Override
    public void disconnect() {
        return;
    }

    @Override
    public boolean upload(String sPath, String tPath) {
        return FileUtil.copy(sPath, tPath);
    }

    @Override
    public void download(String filePath, String savePath) {
        FileUtil.copy(filePath, savePath);
    }

    @Override
    public boolean delete(String filePath) {
        return FileUtil.delete(filePath);
    }

    @Override
    public FileModel[] listFiles(String directory) {
        File dir = new File(directory);
        // A missing path, a regular file or an unreadable directory yields null rather than an
        // empty array, so callers must check for null.
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        FileModel[] arr = new FileModel[files.length];
        int index = 0;
        for (File f : files) {
            FileModel m = new FileModel();
            m.setName(f.getName());
            m.setSize(f.length());
            m.setLastModifyTime(new Date(f.lastModified()));
            m.setDirectory(f.isDirectory());
            // Among the listings here, only this one fills in the full path of each entry.
            m.setPath(f.getPath());
            arr[index] = m;
            index++;
        }
        FileListUtil.sortFileModel(arr);
        return arr;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

}
