/*
 * Drives the loaded plug-in through the shared host from TestHost.get. It uses the same
 * "Alias.method Key=Value" commands the host reads from standard input, plus "task" and "publish".
 * It then checks answers, DeployCache, the queue and files on disk. Most configs use the local
 * method, and each test has its own config names and folders.
 */
package com.fenvoza.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvoza.deploy.service.DeployTypeService;
import com.fenvoza.deploy.util.DeployCache;
import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.example.DeployHost;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.data.DataTable;
import com.fenvoza.framework.i18n.Lang;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each job with the method local, through the loaded plug-in as the host calls it.
 */
public class LocalJobsTest {
	/**
	 * Returns the whole Answer so tests can read status, message, response and table.
	 */
	private static DeployHost.Answer call(String line) throws Exception {
		return TestHost.get().call(line);
	}

	/**
	 * Collects one column as strings in row order, because several tests compare the result with
	 * List.of.
	 */
	private static List<String> column(DataTable dt, String column) {
		List<String> list = new ArrayList<>();
		for (DataRow row : dt) {
			list.add(row.getString(column));
		}
		return list;
	}

	@Test
	public void loadRegistersEveryPart() throws Exception {
		String registered = String.join("\n", TestHost.get().registered);
		for (String part : new String[] { "deploy type local: 本地分发", "deploy type ftp", "deploy type sftp", "deploy type sersync", "cache provider Deploy",
				"task com.fenvoza.deploy.service.impl.DeployTask", "AfterStaticFileChange action", "privileges DataChannel.Deploy", "log menu DeployRealTime",
				"UI DeployCompare" }) {
			assertTrue(registered.contains(part), part);
		}
		assertEquals("本地分发", DeployHost.text(DeployTypeService.getInstance().get("local").getExtendItemName()));
	}

	@Test
	public void addNormalisesPathsAndRefusesADuplicateName() throws Exception {
		long id = TestHost.add("Name=j2&Method=local&SourceDir=\\j2&TargetDir=/t&Enable=Y&FileFilter=a/");
		DeployHost.Answer init = call("Deploy.init ID=" + id);
		assertEquals("/j2/", init.response.get("SourceDir"));
		assertEquals("/t/", init.response.get("TargetDir"));
		assertEquals("a", init.response.get("FileFilter"));
		assertEquals("pc", init.response.get("PlatformID"));
		DeployHost.Answer again = call("Deploy.add Name=j2&Method=local&SourceDir=/x&TargetDir=/x");
		assertEquals(0, again.status);
		assertEquals(Lang.get("Common.Name") + Lang.get("Common.Exists"), again.message);
	}

	@Test
	public void editKeepsItsNameRefreshesTheCacheAndRefusesAnotherName() throws Exception {
		long id = TestHost.add("Name=j3&Method=local&SourceDir=/j3&TargetDir=/t&Enable=Y");
		TestHost.add("Name=j3-other&Method=local&SourceDir=/j3&TargetDir=/t&Enable=Y");
		assertEquals("/t/", DeployCache.getDeployConfig(id).getTargetDir());
		assertEquals(1, call("Deploy.edit ID=" + id + "&Name=j3&TargetDir=/t2&Port=").status);
		assertEquals("/t2/", DeployCache.getDeployConfig(id).getTargetDir());
		assertEquals(0, call("Deploy.edit ID=" + id + "&Name=j3-other").status);
		assertEquals(0, call("Deploy.edit ID=999999&Name=j3-none").status);
	}

	@Test
	public void delRemovesRowsAndCacheEntries() throws Exception {
		long a = TestHost.add("Name=j4a&Method=local&SourceDir=/j4&TargetDir=/t&Enable=Y");
		long b = TestHost.add("Name=j4b&Method=local&SourceDir=/j4&TargetDir=/t&Enable=Y");
		assertEquals("j4a", DeployCache.getDeployConfig(a).getName());
		assertEquals(1, call("Deploy.del IDs=" + a + "," + b).status);
		assertNull(DeployCache.getDeployConfig(a));
		assertFalse(column(call("DeployList.getDeployDataTable").table, "Name").contains("j4b"));
	}

	@Test
	public void initMethodChoicesAndHostList() throws Exception {
		long id = TestHost.add("Name=j5&Method=sersync&SourceDir=/j5&TargetDir=m1/m2&Host=127.0.0.1/127.0.0.2&Enable=N");
		assertEquals(true, call("Deploy.init ID=" + id).response.get("isMoreHost"));
		assertEquals(List.of("127.0.0.1", "127.0.0.2"), column(call("Deploy.getHostList Host=127.0.0.1/127.0.0.2").table, "Text"));
		assertEquals(List.of("0", "1"), column(call("Deploy.getHostList Host=127.0.0.1/127.0.0.2").table, "Value"));
		String saved = DeployPlugin.sersyncExcuteFilePath;
		try {
			DeployPlugin.sersyncExcuteFilePath = saved + ".missing";
			assertEquals(List.of("local", "ftp", "sftp"), column(call("Deploy.getMethodData").table, "ID"));
			assertFalse(column(call("DeployList.bindTaskTree").table, "Name").contains("j5"));
		} finally {
			DeployPlugin.sersyncExcuteFilePath = saved;
		}
	}

	@Test
	public void listsTheSitesConfigsAsTreeAndTable() throws Exception {
		TestHost.add("Name=j6&Method=local&SourceDir=/j6&TargetDir=/t&Enable=Y");
		DeployHost.Answer tree = call("DeployList.bindTaskTree");
		// The root text is the current site's name, which load sets to "主站" when it inserts the
		// row without cms.siteName.
		assertEquals("主站", tree.rootText);
		assertTrue(column(tree.table, "Name").contains("j6"));
		assertTrue(column(call("DeployList.getDeployDataTable").table, "Name").contains("j6"));
	}

	@Test
	public void deployByHandQueuesTheFolder() throws Exception {
		long id = TestHost.add("Name=j7&Method=local&SourceDir=/j7&TargetDir=/t&Enable=N");
		String path = TestHost.write("/j7/a.html", "a");
		// A non-numeric IDs value is refused. A valid one queues the folder later, so the test
		// polls up to 100 times at 50 ms, about 5 seconds, until the queue for that ID is
		// non-empty.
		assertEquals(0, call("DeployList.deploy IDs=x").status);
		assertEquals(1, call("DeployList.deploy IDs=" + id).status);
		List<DeployItem> queued = new ArrayList<>();
		for (int i = 0; i < 100 && queued.isEmpty(); i++) {
			Thread.sleep(50);
			queued = TestHost.take(id);
		}
		assertEquals(path, queued.get(0).sPath);
	}

	@Test
	public void taskDeploysTheFolderAndClearRemovesTheLogs() throws Exception {
		String target = TestHost.target("j9");
		long id = TestHost.add("Name=j9&Method=local&SourceDir=/j9&TargetDir=" + target + "&Enable=Y");
		TestHost.write("/j9/index.html", "index");
		String gone = TestHost.write("/j9/sub/gone.html", "gone");
		TestHost.get().run("task");
		assertEquals("index", FileUtil.readText(new File(target + "/j9/index.html")));
		assertTrue(new File(target + "/j9/sub/gone.html").exists());
		assertTrue(new File(TestHost.siteRoot() + "/j9/sub/.zdeploy/" + id).exists());

		FileUtil.delete(gone);
		TestHost.get().run("task");
		assertFalse(new File(target + "/j9/sub/gone.html").exists());

		call("DeployList.clear ID=" + id);
		assertFalse(new File(TestHost.siteRoot() + "/j9/.zdeploy/" + id).exists());
		assertFalse(new File(TestHost.siteRoot() + "/j9/sub/.zdeploy/" + id).exists());
	}

	@Test
	public void publishQueuesTheFile() throws Exception {
		long id = TestHost.add("Name=j10&Method=local&SourceDir=/j10&TargetDir=/t&Enable=Y");
		String path = TestHost.write("/j10/p.html", "p");
		// The path is given with backslashes but must still be queued under its forward-slash
		// form.
		TestHost.get().run("publish " + path.replace('/', '\\'));
		assertEquals(path, TestHost.take(id).get(0).sPath);
	}

	@Test
	public void compareListsTheSourceFolderInsideTheSite() throws Exception {
		long id = TestHost.add("Name=j11&Method=local&SourceDir=/j11&TargetDir=/t&Enable=Y&FileFilter=hidden.html");
		TestHost.write("/j11/sub/b.html", "b");
		TestHost.write("/j11/a.html", "a");
		TestHost.write("/j11/hidden.html", "h");
		DeployHost.Answer a = call("DeployCompare.bindGrid ID=" + id);
		assertEquals(List.of("sub", "a.html"), column(a.table, "Name"));
		assertEquals(List.of("a.html"), column(call("DeployCompare.bindGrid ID=" + id + "&SearchName=A.").table, "Name"));
		assertEquals(List.of("a.html"), column(call("DeployCompare.bindGrid ID=" + id + "&SearchName=A.&PageSize=1").table, "Name"));
		String sub = TestHost.siteRoot() + "/j11/sub";
		DeployHost.Answer inSub = call("DeployCompare.bindGrid ID=" + id + "&Path=" + sub);
		assertEquals(List.of("..", "b.html"), column(inSub.table, "Name"));
		assertEquals(List.of("sub", "a.html"), column(call("DeployCompare.bindGrid ID=" + id + "&Path=" + sub + "/..").table, "Name"));
		assertNull(call("DeployCompare.bindGrid ID=" + id + "&Path=" + TestHost.Root).table);
	}

	@Test
	public void compareListsTheTargetFolderInsideTheTarget() throws Exception {
		String target = TestHost.target("j12");
		long id = TestHost.add("Name=j12&Method=local&SourceDir=/j12&TargetDir=" + target + "&Enable=N");
		FileUtil.writeText(target + "/j12/a.html", "a");
		assertEquals(List.of("a.html"), column(call("DeployCompare.bindTargetGrid ID=" + id).table, "Name"));
		assertNull(call("DeployCompare.bindTargetGrid ID=" + id + "&Path=" + TestHost.Root).table);
	}

	@Test
	public void uploadSendsChosenFilesAndFolders() throws Exception {
		String target = TestHost.target("j13");
		long id = TestHost.add("Name=j13&Method=local&SourceDir=/j13&TargetDir=" + target + "&Enable=N");
		String file = TestHost.write("/j13/a.html", "a");
		TestHost.write("/j13/dir/b.html", "b");
		DeployHost.Answer a = call("DeployCompare.upload ConfigID=" + id + "&UploadFiles=" + file + "," + TestHost.siteRoot() + "/j13/dir");
		assertEquals(Lang.get("Deploy.UploadSuccess"), a.message);
		assertTrue(new File(target + "/j13/a.html").exists());
		assertTrue(new File(target + "/j13/dir/b.html").exists());
		DeployHost.Answer none = call("DeployCompare.upload ConfigID=" + id);
		assertEquals(0, none.status);
		assertEquals("请选择要分发的文件和分发配置", none.message);
		assertEquals(0, call("DeployCompare.upload ConfigID=" + id + "&UploadFiles=" + TestHost.Root + "/x.html").status);
	}

	@Test
	public void logShowsTheTreeAndMarksChangedAndRemovedFiles() throws Exception {
		long id = TestHost.add("Name=j14&Method=local&SourceDir=/j14&TargetDir=" + TestHost.target("j14") + "&Enable=Y");
		String changed = TestHost.write("/j14/changed.html", "c");
		String removed = TestHost.write("/j14/removed.html", "r");
		TestHost.write("/j14/same.html", "s");
		TestHost.write("/j14/sub/x.html", "x");
		TestHost.get().run("task");
		new File(changed).setLastModified(System.currentTimeMillis() + 60000);
		FileUtil.delete(removed);

		assertEquals(List.of("/j14/sub/"), column(call("DeployLog.bindTree ID=" + id).table, "ID"));
		DataTable dt = call("DeployLog.bindLogDetail ID=" + id).table;
		for (DataRow row : dt) {
			String color = row.getString("Path").equals("changed.html") ? "#FFEEAA" : row.getString("Path").equals("removed.html") ? "#FFDDBB" : "";
			assertEquals(color, row.getString("BgColor"), row.getString("Path"));
			assertFalse(row.getString("LastDeployTime").isEmpty());
		}
		assertEquals(3, dt.getRowCount());
	}

	@Test
	public void realTimeLogShowsTheQueue() throws Exception {
		// The entry is added to the queue directly, and the table is read before take empties that
		// config's queue. This keeps the entry out of other tests.
		long id = TestHost.add("Name=j15&Method=local&SourceDir=/j15&TargetDir=/t&Enable=N");
		DeployManager.getInstance().addFile(id, DeployItem.DeployType.UPLOAD, TestHost.write("/j15/a.html", "a"), "/t/j15/a.html");
		DataTable dt = call("DeployLog.bindRealTimeLogs").table;
		TestHost.take(id);
		for (DataRow row : dt) {
			if (row.getString("ConfigName").equals("j15")) {
				assertEquals("a.html", row.getString("SourceFile"));
				assertEquals("/t/j15/", row.getString("DestinationDirectory"));
				assertEquals("waiting", row.getString("Status"));
				return;
			}
		}
		throw new AssertionError("not in the real-time log");
	}

	@Test
	public void decodeNamesTheMethod() throws Exception {
		DataTable dt = new DataTable();
		dt.insertColumn("Method");
		dt.insertRow(new Object[] { "ftp" });
		DeployTypeService.decode(dt, "Method");
		assertEquals("FTP", dt.get(0).getString("MethodName"));
	}
}
