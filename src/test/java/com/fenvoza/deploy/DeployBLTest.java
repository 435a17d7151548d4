/*
 * Checks DeployBL against configs created through TestHost.add, files written under the site by
 * TestHost.write, and the queue read back with TestHost.take. Each test uses its own folder and
 * config names, so queue entries from one test do not match another's IDs.
 */
package com.fenvoza.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvoza.deploy.bl.DeployBL;
import com.fenvoza.deploy.bl.DeployLogBL;
import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.framework.utility.FileUtil;
import com.fenvoza.schema.ZCDeployConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DeployBLTest {
	/**
	 * Reloads the saved row by ID so DeployBL sees every stored column.
	 */
	private static ZCDeployConfig config(long id) {
		ZCDeployConfig config = new ZCDeployConfig();
		config.setID(id);
		config.fill();
		return config;
	}

	@Test
	public void scanQueuesNewChangedAndRemovedFilesButNotLoggedOnes() throws Exception {
		long id = TestHost.add("Name=bl-scan&Method=local&SourceDir=/bl-scan&TargetDir=/remote&Enable=N");
		String fresh = TestHost.write("/bl-scan/a/new.html", "new");
		String kept = TestHost.write("/bl-scan/a/kept.html", "kept");
		String changed = TestHost.write("/bl-scan/changed.html", "changed");
		String removed = TestHost.write("/bl-scan/a/removed.html", "removed");
		DeployItem k = new DeployItem(id, DeployItem.DeployType.UPLOAD, kept, "");
		DeployItem r = new DeployItem(id, DeployItem.DeployType.UPLOAD, removed, "");
		DeployLogBL.updateLogs(Arrays.asList(k, r), new File(kept).lastModified(), id);
		DeployLogBL.updateLogs(Arrays.asList(new DeployItem(id, DeployItem.DeployType.UPLOAD, changed, "")), new File(changed).lastModified() - 5000, id);
		FileUtil.delete(removed);

		DeployBL.scan(config(id));

		List<DeployItem> queued = TestHost.take(id);
		// A count of exactly 3 shows that kept.html was not queued.
		assertEquals(3, queued.size());
		for (DeployItem di : queued) {
			if (di.sPath.equals(fresh)) {
				assertEquals(DeployItem.DeployType.UPLOAD, di.deployType);
				assertEquals("/remote/bl-scan/a/new.html", di.tPath);
			} else if (di.sPath.equals(changed)) {
				assertEquals(DeployItem.DeployType.UPLOAD, di.deployType);
			} else {
				assertEquals(removed, di.sPath);
				assertEquals(DeployItem.DeployType.DELETE, di.deployType);
				assertEquals("/remote/bl-scan/a/removed.html", di.tPath);
			}
		}
	}

	@Test
	public void scanLeavesOutFilteredFiles() throws Exception {
		// The filter "skip/\nold.html" is URL-encoded so the newline survives the query string.
		// Both lines become prefixes under /bl-filter/.
		long id = TestHost.add("Name=bl-filter&Method=local&SourceDir=/bl-filter/&TargetDir=/remote&Enable=N&FileFilter=" + java.net.URLEncoder.encode("skip/\nold.html", "UTF-8"));
		String sent = TestHost.write("/bl-filter/index.html", "i");
		TestHost.write("/bl-filter/skip/a.html", "a");
		TestHost.write("/bl-filter/old.html", "o");

		DeployBL.scan(config(id));

		List<DeployItem> queued = TestHost.take(id);
		assertEquals(1, queued.size());
		assertEquals(sent, queued.get(0).sPath);
	}

	@Test
	public void tryToDeployQueuesForEnabledConfigsHoldingTheFile() throws Exception {
		long enabled = TestHost.add("Name=bl-try&Method=local&SourceDir=/bl-try/&TargetDir=/t&Enable=Y");
		long other = TestHost.add("Name=bl-try-other&Method=local&SourceDir=/bl-other/&TargetDir=/t&Enable=Y");
		long disabled = TestHost.add("Name=bl-try-off&Method=local&SourceDir=/bl-try/&TargetDir=/t&Enable=N");
		long sersync = TestHost.add("Name=bl-try-sersync&Method=sersync&SourceDir=/bl-try/&TargetDir=m&Host=127.0.0.1&Enable=N");
		new ZCDeployConfig().query().forEach(c -> {
			if (c.getID() == sersync) {
				c.setEnable("Y");
				c.update();
			}
		});
		String path = TestHost.write("/bl-try/p.html", "p");

		// The first call runs while the file exists and queues UPLOAD. The call after deleting it
		// queues DELETE, in that order.
		DeployBL.tryToDeploy(path);
		FileUtil.delete(path);
		DeployBL.tryToDeploy(path);

		List<DeployItem> queued = TestHost.take(enabled);
		assertEquals(2, queued.size());
		assertEquals(DeployItem.DeployType.UPLOAD, queued.get(0).deployType);
		assertEquals("/t/bl-try/p.html", queued.get(0).tPath);
		assertEquals(DeployItem.DeployType.DELETE, queued.get(1).deployType);
		assertTrue(TestHost.take(other).isEmpty());
		assertTrue(TestHost.take(disabled).isEmpty());
		assertTrue(TestHost.take(sersync).isEmpty());
	}
}
