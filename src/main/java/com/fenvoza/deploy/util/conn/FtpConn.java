/*
 * Pushes, deletes and lists deployment files on an FTP server through Apache Commons Net. connect
 * creates the one client that every later call uses, so it must succeed first, and disconnect
 * drops that client again. upload builds and enters the target directory through the recursive
 * mkdir, then stores the file in binary passive mode. Failures are logged or printed rather than
 * thrown, so callers learn of them only through return values or isConnected.
 */
package com.fenvoza.deploy.util.conn;

import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpConn extends AbstractDeployConn {
    private FTPClient        ftp;
    private String           host;
    private int              port;
    private String           username;
    private String           password;
    /**
     * This value is in milliseconds and applies to both the data connection and the control
     * socket, so a stalled transfer gives up after three minutes.
     */
    private static final int Timeout = 180 * 1000;

    public FtpConn(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Never throws: a refused greeting or a failed login closes the socket, and the resulting
     * IOException is only logged, so callers should check isConnected afterwards.
     */
    public void connect() {
        try {
            ftp = new FTPClient();
            ftp.connect(host, port);
            ftp.setDataTimeout(Timeout);
            ftp.setSoTimeout(Timeout);
            LogUtil.info("Connected to " + host + ".");
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                System.err.println("FTP server refused connection.");
                throw new IOException("FTP server refused connection.");
            }
            if (!ftp.login(username, password)) {
                ftp.logout();
                ftp.disconnect();
                throw new IOException("FTP server refused connection.");
            }
        } catch (IOException ex) {
            LogUtil.error("Connect to " + host + ":" + port + " Error:  " + ex);
        }
    }

    public void disconnect() {
        if (ftp == null) {
            return;
        }
        try {
            if (ftp.isConnected()) {
                // Nulling the client after a successful disconnect lets isConnected report false
                // and keeps the finally block from closing it a second time.
                ftp.disconnect();
                ftp = null;
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return;
        } finally {
            if (ftp != null && ftp.isConnected()) {
                try {
                    ftp.disconnect();
                    ftp = null;
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
            LogUtil.info("FTP：连接关闭");
        }
    }

    @Override
    public boolean isConnected() {
        return ftp == null ? false : ftp.isConnected();
    }

    /**
     * Returns false only when an exception escapes. For example, a path with no slash makes
     * lastIndexOf return -1, so substring throws.
     */
    public synchronized boolean mkdir(String path) throws Exception {
        boolean flag = true;
        try {
            // A successful change means the directory already exists, and it also leaves the
            // working directory there.
            if (!ftp.changeWorkingDirectory(path)) {
                if (!ftp.makeDirectory(path)) {
                    // Trims the last segment. For "/a/b/", the first pass only drops the trailing
                    // slash, giving "/a/b"; the next pass yields "/a", so ancestors are built
                    // before the retry below.
                    String parentPath = path.substring(0, path.lastIndexOf("/"));
                    this.mkdir(parentPath);
                    ftp.makeDirectory(path);
                    LogUtil.info("FTP创建文件夹：" + path);
                } else {
                    LogUtil.info("FTP创建文件夹：" + path);
                }
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    public synchronized boolean upload(String srcFile, String tarFile) {
        boolean retval = true;
        tarFile = FileUtil.normalizePath(tarFile);
        try {
            // Only a slash past index 1 counts as a directory part: "/site/a.html" gives "/site/"
            // to create and enter, while "/a.html" (slash at index 0) falls back to the root.
            if (tarFile.lastIndexOf("/") > 1) {
                String dir = tarFile.substring(0, tarFile.lastIndexOf("/") + 1);
                mkdir(dir);
                ftp.changeWorkingDirectory(dir);
            } else {
                ftp.changeWorkingDirectory("/");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputStream input = null;
        try {
            File file_in = new File(srcFile);
            if (file_in.isDirectory()) {
                throw new IOException("FTP cannot upload a directory.");
            }
            // A missing source only logs a warning and returns true, so the caller sees it as
            // uploaded.
            if (!file_in.exists()) {
                LogUtil.warn("deploy file not exists：" + srcFile);
                return true;
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            input = new FileInputStream(srcFile);
            // When storeFile returns false, the server has rejected the transfer, and its reply
            // text becomes the exception message logged below.
            if (!ftp.storeFile(tarFile, input)) {
                throw new IOException(ftp.getReplyString());
            }
            LogUtil.debug("上传文件:" + srcFile + " to " + tarFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            retval = false;
            LogUtil.error("上传文件失败：" + srcFile + " to " + tarFile + " Failure! " + ex);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * delete file from ftp server
     */
    public synchronized boolean delete(String filePath) {
        boolean flag = false;
        try {
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            flag = ftp.deleteFile(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (flag) {
            LogUtil.debug("FTP删除文件" + filePath);
        }
        return flag;
    }

    public void download(String filePath, String savePath) {

    }

    /**
     * 获取指定路径下的所有文件
     */
    public FileModel[] listFiles(String directory) {
        // On success, the working directory ends at "/" rather than wherever it was before the
        // call.
        FTPFile[] files = null;
        try {
            ftp.changeWorkingDirectory(directory);
            files = ftp.listFiles();
            ftp.changeWorkingDirectory("/");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A listing error leaves files null, which becomes an empty array rather than null.
        if (files == null) {
            return new FileModel[0];
        }
        FileModel[] arr = new FileModel[files.length];
        int index = 0;
        for (FTPFile f : files) {
            FileModel m = new FileModel();
            m.setName(f.getName());
            m.setSize(f.getSize());
            // Entries without a server timestamp get a null modification time.
            m.setLastModifyTime(f.getTimestamp() == null ? null : f.getTimestamp().getTime());
            m.setDirectory(f.isDirectory());
            arr[index] = m;
            index++;
        }
        FileListUtil.sortFileModel(arr);
        return arr;
    }

}
