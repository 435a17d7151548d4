/*
 * Sets the contract that every deploy connection fulfils: open and close a link, upload, delete,
 * download and list files. The base class also holds a shared last-activity time and an optional
 * transfer listener, which subclasses fill in.
 */
package com.fenvoza.deploy.util.conn;

import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.deploy.util.listener.IDeployListener;

public abstract class AbstractDeployConn {
    /**
     * Stays 0 until a subclass records an operation time.
     */
    protected long           lastActiveTime = 0;
    protected IDeployListener lnr;

    public AbstractDeployConn() {
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean upload(String sPath, String tPath);

    public abstract boolean delete(String filePath);

    public abstract void download(String filePath, String savePath);

    public abstract FileModel[] listFiles(String directory);

    public IDeployListener getDeployListener() {
        return lnr;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }
}
