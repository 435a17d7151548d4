/*
 * Produces directory listings from rsync daemons, while connecting, uploading and deleting do
 * nothing and report success. listFiles picks the host and target at hostIndex from the
 * slash-separated config values and maps the requested path onto that target. It then runs rsync
 * --list-only on a separate thread, waits for it, and parses the text output into a DataTable.
 * That table is turned into sorted FileModel entries.
 */
package com.fenvoza.deploy.util.conn;

import com.fenvoza.deploy.bl.SersyncDeployBL;
import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.deploy.util.LinuxCommandExecutorThread;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.util.ArrayList;

public class SersyncConn extends AbstractDeployConn {
    private ZCDeployConfig config;
    /**
     * Selects which host and target pair is queried; the field is public, so callers can change it
     * between listings.
     */
    public int             hostIndex = 0;

    public SersyncConn(ZCDeployConfig config) {
        this.config = config;
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean upload(String sPath, String tPath) {
        // Reports success without transferring anything.
        return true;
    }

    @Override
    public boolean delete(String filePath) {
        return true;
    }

    @Override
    public void download(String filePath, String savePath) {

    }

    @Override
    public FileModel[] listFiles(String directory) {
        LogUtil.info("执行的命令是" + directory + config);
        if (config == null || !SersyncDeployBL.sersyncEnable()) {
            return new FileModel[0];
        }
        // Host and target lists are split on "/" and paired by position.
        String[] hosts = config.getHost().split("/");
        String[] targets = config.getTargetDir().split("/");
        // 查询文件列表
        DataTable fileDT = getRemoteFileList(directory, ".zdeploy", hosts, targets);
        FileModel[] arr = new FileModel[fileDT.getRowCount()];
        int index = 0;
        for (DataRow fileRow : fileDT) {
            FileModel m = new FileModel();
            // 文件大小，文件最后修改日期，文件最后修改时间，文件名称
            m.setName(fileRow.getString("FileName"));
            m.setSize(fileRow.getLong("FileSize"));
            // The date and time columns are joined with a space and parsed as yyyy/MM/dd HH:mm:ss,
            // matching the fields taken from the rsync output.
            m.setLastModifyTime(DateUtil.parse(fileRow.getString("LastModifyDate") + " " + fileRow.getString("LastModifyTime"), "yyyy/MM/dd HH:mm:ss"));
            m.setDirectory("Y".equals(fileRow.getString("DirFlag")));// 权限列以d开头的是文件夹
            arr[index] = m;
            index++;
        }
        FileListUtil.sortFileModel(arr);
        return arr;
    }

    private DataTable getRemoteFileList(String directory, String filterDir, String[] hosts, String[] targets) {
        if (directory.endsWith(".")) { // 如果是.结束，则直接返回空，优化不必要的.判断
            return new DataTable();
        }
        ArrayList<String> command = new ArrayList<>();
        command.add("rsync");
        command.add("--list-only");
        // The --exclude pair drops entries named .zdeploy from the listing.
        command.add("--no-h"); // 文件大小不分组，如4096而非4,096
        command.add("--exclude");
        command.add(filterDir);
        String host = "";
        String target = "";
        // A hostIndex past the end, or host and target counts that differ, yields an empty table
        // without running rsync.
        if (hostIndex < hosts.length && hosts.length == targets.length) {
            host = hosts[hostIndex];
            target = targets[hostIndex];
            if (!SersyncDeployBL.isPermitContinue(host, target)) {
                return new DataTable();
            }
            String rootPath = config.getTargetDir() + config.getSourceDir();
            // A request for the configured root maps straight to the target. Otherwise, the part
            // of directory after rootPath (searched from index 1) is appended to the target, and a
            // trailing slash is enforced.
            if (rootPath.equals(directory)) { // 根路径转化
                directory = target;
            } else {
                directory = target + directory.substring(directory.indexOf(rootPath, 1) + rootPath.length());
                if (!directory.endsWith("/")) {
                    directory += "/";// 最后一个是/结尾
                }
            }
            command.add("rsync://" + host + "/" + directory);
            LogUtil.info("执行的命令是" + StringUtil.join(command));
            LinuxCommandExecutorThread executorThread = new LinuxCommandExecutorThread(command);
            executorThread.start();
            try {
                // join blocks until the command finishes; if interrupted, the stack trace is
                // printed and whatever result the thread holds is parsed.
                executorThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String executeResult = executorThread.result;
            if (StringUtil.isNotEmpty(executeResult)) {
                return getRemoteFileList(executeResult); // 解析执行结果
            }
            return new DataTable();
        } else {
            return new DataTable();
        }
    }

    private DataTable getRemoteFileList(String executeResult) {
        String[] lines = executeResult.split("\n");
        DataTable fileDT = new DataTable();
        fileDT.insertColumn("FileSize");
        fileDT.insertColumn("LastModifyDate");
        fileDT.insertColumn("LastModifyTime");
        fileDT.insertColumn("FileName");
        fileDT.insertColumn("DirFlag");// 5 colums
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Splitting on single spaces turns runs of padding into empty tokens, which are
            // skipped, as is token 0, the permission string.
            String[] lineArr = lines[i].split(" ");// 文件大小，文件最后修改日期，文件最后修改时间，文件名称
            ArrayList<String> remoteFileDetail = new ArrayList<>();
            for (int j = 0; j < lineArr.length; j++) {
                if (j > 0 && StringUtil.isNotEmpty(lineArr[j])) {
                    remoteFileDetail.add(lineArr[j]);
                    if (remoteFileDetail.size() == 3) {
                        // After size, date and time, the file name is everything following the
                        // time and one space, so names with spaces survive. For example, tokens
                        // "-rw-r--r--", "", "120", date, time, "my", "file" give size 120, name
                        // "my file" and DirFlag N.
                        remoteFileDetail.add(line.substring(line.indexOf(remoteFileDetail.get(2) + " ") + remoteFileDetail.get(2).length() + 1));// 行中剩余部分为文件名，可能包含空格
                        remoteFileDetail.add(lineArr[0].startsWith("d") ? "Y" : "N");
                        break;
                    }
                }
            }
            // A line with fewer than three fields, such as a trailing empty line, still calls
            // insertRow with only the values it found.
            fileDT.insertRow(remoteFileDetail.toArray());
        }
        return fileDT;
    }


}
