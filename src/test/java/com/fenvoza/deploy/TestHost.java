package com.fenvoza.deploy;

import com.fenvoza.contentcore.util.SiteUtil;
import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.example.DeployHost;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One host for all tests, loaded as the example host loads the plug-in, on folders under
 * target/test-host.
 */
public class TestHost {
	public static final File Root = new File("target/test-host").getAbsoluteFile();

	private static DeployHost host;

	public static synchronized DeployHost get() throws Exception {
		if (host == null) {
			FileUtil.delete(Root.getPath());
			System.setProperty("cms.appDataPath", Root + "/appdata");
			System.setProperty("cms.webRoot", Root + "/wwwroot");
			host = DeployHost.load();
			// the plug-in loads its sersync configs in a thread of its own
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith(DeployPlugin.class.getName())) {
					t.join();
				}
			}
		}
		return host;
	}

	public static String siteRoot() {
		return SiteUtil.getSiteRoot(1);
	}

	/**
	 * Writes a file below the site root and gives its full path.
	 */
	public static String write(String path, String text) {
		String full = siteRoot() + path;
		FileUtil.writeText(full, text);
		return full;
	}

	public static String target(String name) {
		return FileUtil.normalizePath(Root + "/targets/" + name);
	}

	/**
	 * Adds a config through Deploy.add and gives its ID.
	 */
	public static long add(String query) throws Exception {
		DeployHost.Answer a = get().call("Deploy.add " + query);
		if (a.status != 1) {
			throw new AssertionError(a.message);
		}
		return id(query.replaceAll("^(.*&)?Name=([^&]*).*", "$2"));
	}

	public static long id(String name) throws Exception {
		for (DataRow row : get().call("DeployList.getDeployDataTable").table) {
			if (row.getString("Name").equals(name)) {
				return row.getLong("ID");
			}
		}
		throw new AssertionError("not added: " + name);
	}

	/**
	 * The queued items of one config, taken out of the queue.
	 */
	public static List<DeployItem> take(long configID) {
		List<DeployItem> list = new ArrayList<>();
		for (DeployItem di : DeployManager.getInstance().getPendingList()) {
			if (di.configid == configID) {
				list.add(di);
			}
		}
		DeployManager.getInstance().getPendingList().removeAll(list);
		return list;
	}
}
