/*
 * Runs deploy transfers over SFTP using JSch. connect opens a session and an sftp channel, kept in
 * one field that the other operations use, and disconnect closes both. upload builds and enters
 * the target directory through the recursive mkdir, then streams the file while reporting to a
 * listener. That listener is used once and recreated on demand by getDeployListener. Errors are
 * printed rather than thrown, so results come back only through return values and isConnected.
 */
package com.fenvoza.deploy.util.conn;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.deploy.util.listener.IDeployListener;
import com.fenvoza.deploy.util.listener.SftpDeployListener;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class SFtpConn extends AbstractDeployConn {
    private ChannelSftp sftp = null;
    private String host;
    private int port;
    private String username;
    private String password;

    public SFtpConn(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        lnr = new SftpDeployListener();
    }

    public void connect() {
        // Calling connect again while the channel is open keeps the existing session instead of
        // opening a second one.
        if (isConnected()) {
            LogUtil.debug("SFTP：" + host + " has connected.");
            return;
        }

        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(username, host, port);
            if (password != null) {
                session.setPassword(password);
            }
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            session.setTimeout(60000);
            session.connect();
            Channel channel = session.openChannel("sftp");
            channel.connect();
            LogUtil.debug("Connected successfully to ftpHost = " + host + ",as ftpUserName = " + username + ", returning: " + channel);
            sftp = (ChannelSftp) channel;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if (sftp == null) {
            return;
        }
        if (sftp.isConnected()) {
            try {
                // The session is closed before the channel, and the field is cleared only when
                // both calls succeed.
                sftp.getSession().disconnect();
                sftp.disconnect();
                sftp = null;
                LogUtil.debug("SFTP：connect closed.");
            } catch (JSchException e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public boolean isConnected() {
        if (sftp == null) {
            return false;
        } else {
            return sftp.isConnected();
        }
    }

    public boolean upload(String srcFile, String tarFile) {
        lastActiveTime = System.currentTimeMillis();
        LogUtil.debug("upload file " + srcFile + " to " + tarFile);
        boolean flag = true;
        try {
            tarFile = FileUtil.normalizePath(tarFile);
            // "/site/a.html" creates and enters "/site/", while a name whose last slash is at
            // index 1 or below, or absent, goes to the root.
            if (tarFile.lastIndexOf("/") > 1) {
                String dir = tarFile.substring(0, tarFile.lastIndexOf("/") + 1);
                this.mkdir(dir);
                sftp.cd(dir);
            } else {
                sftp.cd("/");
            }
            File file = new File(srcFile);
            // The directory is already created by this point, and a missing source still returns
            // true, counting as uploaded.
            if (!file.exists()) {
                LogUtil.warn("deploy file not exists：" + srcFile);
                return true;
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                if (lnr != null) {
                    lnr.setFileSize(file.length());
                    // The cast requires any listener held here to be an SftpDeployListener; its
                    // file size is set before the transfer starts.
                    sftp.put(fis, tarFile, (SftpDeployListener) lnr, ChannelSftp.OVERWRITE);
                    lnr = null; // 监听器只服务一次传输，下一个文件通过getDeployListener()取新的
                } else {
                    sftp.put(fis, tarFile, ChannelSftp.OVERWRITE);
                }
            }
        } catch (SftpException | IOException e) {
            e.printStackTrace();
            flag = false;
        }
        if (flag) {
            LogUtil.info("文件SFTP上传成功:" + srcFile);
        }
        return flag;
    }

    // 创建多层目录文件,如果有ftp服务器已存在该文件,则不创建,如果无,则创建
    public boolean mkdir(String path) {
        lastActiveTime = System.currentTimeMillis();
        boolean flag = true;

        try {
            sftp.cd(path);
        } catch (SftpException e) {
            try {
                sftp.mkdir(path);
            } catch (SftpException e1) {
                while (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                // A path made only of slashes reduces to empty here, which ends the recursion at
                // the root.
                if (StringUtil.isEmpty(path)) {
                    return flag;
                }
                String parentPath = path.substring(0, path.lastIndexOf("/") + 1);
                this.mkdir(parentPath);
                try {
                    sftp.mkdir(path);
                } catch (SftpException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return flag;
    }

    public void download(String targetPath, String savePath) {
        lastActiveTime = System.currentTimeMillis();
        try {
            // Only a path whose first slash lies past index 0 gets a directory: "a/b.txt" changes
            // to "a", while "/a/b.txt" leaves the directory empty.
            String directory = "";
            // 获取文件所在根路径
            if (targetPath.indexOf("/") > 0) {
                // 获得路径下的最后一个/之前的路径
                directory = targetPath.substring(0, targetPath.lastIndexOf("/"));
            }

            sftp.cd(directory);
            File file = new File(savePath);
            // 下载文件
            try (FileOutputStream fos = new FileOutputStream(file)) {
                sftp.get(targetPath, fos);
            } catch (SftpException e) {
                file.delete(); // 下载失败时不留下空的或不完整的文件
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean delete(String deleteFile) {
        lastActiveTime = System.currentTimeMillis();
        boolean flag = true;

        try {
            sftp.rm(deleteFile);
        } catch (Exception e) {
            // A message of exactly "No such file" is treated as success, so removing an already
            // absent file returns true.
            if (!"No such file".equals(e.getMessage())) {
                e.printStackTrace();
                flag = false;
            }
        }
        if (flag) {
            LogUtil.debug("SFTP删除文件" + deleteFile);
        }
        return flag;
    }

    /**
     * 获取指定路径下的所有文件
     */
    public FileModel[] listFiles(String directory) {
        lastActiveTime = System.currentTimeMillis();
        // Returns an empty array, never null, when no channel is open or the listing fails.
        if (sftp == null || !isConnected()) {
            return new FileModel[0];
        }
        Vector<LsEntry> vector = null;
        try {
            vector = sftp.ls(directory);
        } catch (SftpException e) {
        }
        if (vector == null) {
            return new FileModel[0];
        }
        FileModel[] arr = new FileModel[vector.size()];
        int index = 0;
        for (Iterator<LsEntry> iter = vector.iterator(); iter.hasNext();) {
            LsEntry entry = iter.next();
            FileModel m = new FileModel();
            m.setName(entry.getFilename());
            m.setSize(entry.getAttrs().getSize());
            long mTime = entry.getAttrs().getMTime();
            // SFTP times are in seconds, so they are scaled to milliseconds: an mtime of 1500
            // becomes 1500000 ms, and an mtime of 0 falls back to the access time.
            m.setLastModifyTime(new Date(mTime == 0 ? entry.getAttrs().getATime() * 1000L : mTime * 1000));
            m.setDirectory(entry.getAttrs().isDir());
            arr[index] = m;
            index++;
        }
        FileListUtil.sortFileModel(arr);
        return arr;
    }

    @Override
    public IDeployListener getDeployListener() {
        if (lnr == null) {
            lnr = new SftpDeployListener();
        }
        return lnr;
    }

}
