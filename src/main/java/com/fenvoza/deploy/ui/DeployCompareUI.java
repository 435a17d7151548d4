/*
 * Backs a compare screen that shows a deploy config's local source files beside its target files
 * and can upload chosen site paths. bindGrid lists directories on local disk under the site root,
 * while bindTargetGrid lists the target through the connection ActiveConnManager returns for the
 * config. Both load the config from the request ID, move up a level when the Path parameter ends
 * in "/..", filter by SearchName, page the result through getPageFiles and prepend a ".." row once
 * below the starting directory. isInside confines the local lookups and the uploads to their base
 * directory.
 */
package com.fenvoza.deploy.ui;

import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.IDeployType;
import com.fenvoza.deploy.bl.DeployBL;
import com.fenvoza.deploy.privilege.DeployPriv;
import com.fenvoza.deploy.service.DeployTypeService;
import com.fenvoza.deploy.util.ActiveConnManager;
import com.fenvoza.deploy.util.FileListUtil;
import com.fenvoza.deploy.util.FileModel;
import com.fenvoza.deploy.util.conn.AbstractDeployConn;
import com.fenvoza.deploy.util.conn.LocalConn;
import com.fenvoza.deploy.util.conn.SersyncConn;
import com.fenvoza.framework.UIFacade;
import com.fenvoza.framework.annotation.Alias;
import com.fenvoza.framework.annotation.Priv;
import com.fenvoza.framework.collection.Mapx;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.i18n.Lang;
import com.fenvoza.framework.i18n.LangMapping;
import com.fenvoza.framework.ui.control.DataGridAction;
import com.fenvoza.framework.utility.DateUtil;
import com.fenvoza.framework.utility.Errorx;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.framework.utility.StringUtil;
import com.fenvoza.platform.util.PlatformUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Alias ( "DeployCompare")
public class DeployCompareUI extends UIFacade {
	// Returns with nothing bound when no ID is given, reports an error when the config's method
	// has no registered deploy type, and binds nothing when the requested path lies outside the
	// site root.
	@Priv ( DeployPriv.MenuID)
	public void bindGrid(DataGridAction dga) {
		long deployID = $L("ID");
		if (deployID == 0) {
			return;
		}
		ZCDeployConfig config = new ZCDeployConfig();
		config.setID(deployID);
		config.fill();
		String siteRoot = SiteUtil.getSiteRoot(config.getSiteID(), config.getPlatformID());
		// Without a Path parameter the listing starts at the config's source dir under the site
		// root.
		String sourceDir = siteRoot + config.getSourceDir();
		if (StringUtil.isNotEmpty(dga.getParam("Path"))) {
			sourceDir = dga.getParam("Path");
			// Drops the trailing "/.." along with the segment before it, e.g. /site/a/b/.. gives
			// /site/a: indexOf finds the slash before "..", minus one cuts into b, and lastIndexOf
			// then finds the slash before b.
			if (sourceDir.endsWith("/..")) {
				sourceDir = sourceDir.substring(0, sourceDir.substring(0, sourceDir.indexOf("/..") - 1).lastIndexOf("/"));
			}
		}
		// When the site root ends in a slash and sourceDir does not, a slash is appended, e.g.
		// /site/a becomes /site/a/; an empty sourceDir becomes "/".
		if ((siteRoot.length() > 0) && (siteRoot.charAt(siteRoot.length() - 1) == '/')
				&& ((sourceDir.length() == 0) || (sourceDir.charAt(sourceDir.length() - 1) != '/'))) {
			sourceDir = sourceDir + '/';
		}
		IDeployType deploy = DeployTypeService.getInstance().get(config.getMethod());
		if (deploy == null) {
			Errorx.addError(Lang.get("Deploy.Compare.FailedMsg1") + config.getMethod());
			return;
		}
		// Uses the canonical-path check so a Path parameter outside the site root leaves the grid
		// unbound.
		if (!isInside(siteRoot, sourceDir)) {
			return;
		}
		// Filtering happens before paging, and the total is the filtered count, so the pager
		// matches the search.
		FileModel[] files = searchFiles(getLocalFiles(FileUtil.normalizePath(sourceDir), config), dga.getParam("SearchName"));
		DataTable dt = getPageFiles(files, dga.getPageSize(), dga.getPageIndex());
		dga.setTotal(files == null ? 0 : files.length);
		// The ".." row is added only when the path relative to the site root is longer than the
		// configured source dir; its six values match the paging columns, and its Path ends in
		// /.., which the branch above turns into the parent.
		if (config.getSourceDir().length() < sourceDir.substring(siteRoot.length()).length()) {
			dt.insertRow(new Object[] { PlatformUtil.getFileIcon("/"), "..", "Y", "", "", sourceDir + "/.." }, 0);
		}
		dga.bindData(dt);
	}

	// Resolves both paths canonically and accepts the base itself or anything under base plus
	// separator, so /site2 does not count as inside /site; an IOException counts as outside.
	private static boolean isInside(String base, String path) {
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Returns null when the path is not an existing directory or cannot be listed; otherwise one
	// FileModel per entry that the config's filters do not exclude, sorted by FileListUtil.
	private static FileModel[] getLocalFiles(String path, ZCDeployConfig config) {
		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			// Filters are read once and captured by the anonymous FileFilter, which requires a
			// final local.
			final List<String> filterFiles = DeployBL.getFilters(config);
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return !DeployBL.isFiltered(FileUtil.normalizePath(file.getAbsolutePath()), filterFiles);
				}
			});
			if (files == null) {
				return null;
			}
			FileModel[] arr = new FileModel[files.length];
			int i = 0;
			for (File f : files) {
				FileModel m = new FileModel();
				m.setName(f.getName());
				m.setSize(f.length());
				m.setLastModifyTime(new Date(f.lastModified()));
				m.setDirectory(f.isDirectory());
				m.setPath(f.getPath());
				arr[i++] = m;
			}
			FileListUtil.sortFileModel(arr);
			return arr;
		}
		return null;
	}

	// Without a Path parameter the listing starts at target dir plus source dir, the counterpart
	// of where bindGrid starts.
	@Priv ( DeployPriv.MenuID)
	public void bindTargetGrid(DataGridAction dga) {
		long deployID = $L("ID");
		if (deployID == 0) {
			return;
		}
		ZCDeployConfig config = new ZCDeployConfig();
		config.setID(deployID);
		config.fill();
		String targetDir = config.getTargetDir();
		if (StringUtil.isNotEmpty(dga.getParam("Path"))) {
			targetDir = dga.getParam("Path");
			// Moves up one level as in bindGrid, and a trailing /. does the same, e.g. /t/a/b/..
			// and /t/a/b/. both give /t/a; /a/.. empties the string, which then falls back to "/".
			if (targetDir.endsWith("/..") || targetDir.endsWith("/.")) {
				targetDir = targetDir.substring(0, targetDir.substring(0, targetDir.lastIndexOf("/.") - 1).lastIndexOf("/"));
			}
			if (StringUtil.isEmpty(targetDir)) {
				targetDir = "/";
			}
		} else {
			targetDir = targetDir + config.getSourceDir();
		}
		targetDir = FileUtil.normalizePath(targetDir);
		IDeployType deploy = DeployTypeService.getInstance().get(config.getMethod());
		if (deploy == null) {
			Errorx.addError(Lang.get("Deploy.Compare.FailedMsg1") + config.getMethod());
			return;
		}
		AbstractDeployConn conn = ActiveConnManager.getInstance().getDeployConn(config);
		// For sersync the HostIndex request value is written onto the connection's hostIndex field
		// before listFiles runs.
		if (conn instanceof SersyncConn) {
			((SersyncConn) conn).hostIndex = Request.getInt("HostIndex");
		}
		// Only LocalConn targets are checked against the configured target dir; a path outside it
		// leaves the grid unbound.
		if (conn instanceof LocalConn && !isInside(config.getTargetDir(), targetDir)) {
			return;
		}
		FileModel[] files = searchFiles(conn.listFiles(targetDir), dga.getParam("SearchName"));
		DataTable dt = getPageFiles(files, dga.getPageSize(), dga.getPageIndex());
		// Every row gets the current directory as ParentDir, and the seven-value ".." row below
		// fills that column too.
		dt.insertColumn("ParentDir", targetDir);
		// Walks backwards so deleting a "." or ".." row does not shift rows not yet visited.
		for (int i = dt.getRowCount() - 1; i >= 0; i--) {
			if (dt.get(i).getString("Name").equals("..") || dt.get(i).getString("Name").equals(".")) {
				dt.deleteRow(i);
			}
		}
		// The ".." row appears only when targetDir is longer than target dir and source dir
		// together, that is, below the starting directory.
		if (config.getTargetDir().length() + config.getSourceDir().length() < targetDir.length()) {
			dt.insertRow(new Object[] { PlatformUtil.getFileIcon("/"), "..", "Y", "", "", targetDir + "/..", targetDir }, 0);
		}
		dga.setTotal(files == null ? 0 : files.length);
		dga.bindData(dt);
	}
	
    // Uploads the comma-separated UploadFiles paths for config ConfigID over a fresh connection
    // from the deploy type, records each failure in Errorx and reports all of them at the end.
    @Priv(DeployPriv.Add)
    public void upload(){
        long deployID = $L("ConfigID");
        String filePaths = $V("UploadFiles");
        if(StringUtil.isEmpty(filePaths) || deployID==0L){
            fail(Lang.get("Deploy.ErrorMsg1"));
            return;
        }
        ZCDeployConfig config = new ZCDeployConfig();
        config.setID( deployID );
        if(!config.fill()){
            fail( LangMapping.get("Common.InvalidID"));
            return;
        }
        IDeployType deployType = DeployTypeService.getInstance().get(config.getMethod());
        if (deployType == null) {
            fail(Lang.get("Deploy.Compare.FailedMsg1") + config.getMethod());
            return;
        }
        AbstractDeployConn conn = deployType.getConnection(config);
        // connect() must come before any upload; if the connection does not report itself
        // connected, the method stops before sending anything.
        conn.connect();
        if(!conn.isConnected()){
            fail("创建链接失败："+config.getName());
            return;
        }
        for(String path:StringUtil.splitEx(filePaths, ",")){
            path = FileUtil.normalizePath(path);
    		String siteRoot = SiteUtil.getSiteRoot(config.getSiteID(), config.getPlatformID());
    		// Paths outside the site root are recorded as failures and skipped without stopping
    		// the other paths.
    		if(!isInside(siteRoot, path)){
    		    Errorx.addError("Deploy failed："+"FilePath="+path);
    		    continue;
    		}
    		// Anything that is not a regular file is expanded through FileListUtil.getAllFiles and
    		// its keys are uploaded one by one.
    		if(!new File(path).isFile()){
                Mapx<String,Long> allFileMap = FileListUtil.getAllFiles(path);
                for(String filePath:allFileMap.keySet()){
                    // Target is the target dir plus the path after the site root prefix, e.g. root
                    // /site, target /var/www and /site/a/x.html give /var/www//a/x.html before
                    // normalizePath.
                    String targetPath=FileUtil.normalizePath(config.getTargetDir()+"/"+filePath.substring(siteRoot.length(),filePath.length()));
                    if(!conn.upload(filePath, targetPath)){
                        Errorx.addError("Deploy failed："+"FilePath="+filePath);
                    }
                }
            }else{
                String targetPath = FileUtil.normalizePath(config.getTargetDir()+"/"+path.substring(siteRoot.length(),path.length()));
                if(!conn.upload(path, targetPath )){
                    Errorx.addError("Deploy failed："+"FilePath="+path);
                }
            }
        }
        // Disconnects before reporting; success is sent only when Errorx holds no error.
        conn.disconnect();
        if(!Errorx.hasError()){
            success( Lang.get("Deploy.UploadSuccess") );
        }else{
            fail(Errorx.getAllMessage());
        }
    }

	/**
	 * Keeps the files whose names contain searchName, so that paging and the total count only matches.
	 */
	private static FileModel[] searchFiles(FileModel[] files, String searchName) {
		// Null input or an empty search returns the array as is; matching is a case-insensitive
		// substring test, so "Idx" matches index.html.
		if (files == null || StringUtil.isEmpty(searchName)) {
			return files;
		}
		ArrayList<FileModel> list = new ArrayList<FileModel>();
		for (FileModel fm : files) {
			if (fm.getName().toLowerCase().indexOf(searchName.toLowerCase()) >= 0) {
				list.add(fm);
			}
		}
		return list.toArray(new FileModel[0]);
	}

	// pageIndex is zero-based: with pageSize 20 and pageIndex 1, entries 21 to 40 are taken,
	// because i is counted before the start and end tests.
	public DataTable getPageFiles(FileModel[] files, int pageSize, int pageIndex) {
		DataTable dt = new DataTable();
		dt.insertColumns(new String[] { "Icon", "Name", "DirFlag", "Size", "LastModified", "Path" });
		if (files == null) {
			return dt;
		}
		int i = 0;
		int start = pageIndex * pageSize;
		int end = (pageIndex + 1) * pageSize;
		for (FileModel fm : files) {
			i++;
			if (i > start) {
				if (i > end) {
					break;
				}
				// .svn and .zdeploy are skipped after their slot has been counted, so a page
				// holding them returns fewer rows.
				if (!fm.getName().equals(".svn") && !fm.getName().equals(".zdeploy")) {
					String name = fm.getName();
					// The trailing slash is only used for the icon lookup; the Name column keeps
					// the bare name.
					if (fm.isDirectory()) {
						name = name + "/";
					}
					Date d = fm.getLastModifyTime();
					// Rounds up to whole KB, so 1 byte shows as 1 KB and 2049 bytes as 3 KB;
					// directories get an empty size.
					long sizeInKB = fm.getSize() / 1024;
					if (fm.getSize() % 1024 != 0) {
						sizeInKB++;
					}
					DecimalFormat df = new DecimalFormat("#,###");
					String size = df.format(sizeInKB) + " KB";
					dt.insertRow(new Object[] { PlatformUtil.getFileIcon(name), fm.getName(), fm.isDirectory() ? "Y" : "N", fm
							.isDirectory() ? "" : size, DateUtil.toDateTimeString(d), fm.getPath() != null ? FileUtil.normalizePath(fm.getPath()) : "" });
				}
			}
		}
		return dt;
	}

}
