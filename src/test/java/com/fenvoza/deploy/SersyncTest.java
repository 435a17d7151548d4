/*
 * Runs an rsync daemon on loopback port 873 with three writable modules, m1 to m3, under the test
 * root. Then it checks the plug-in's sersync configs: enabled configs start sersync2 processes
 * that copy the source folder into a module, and disabling, switching method, deleting or stopping
 * the plug-in ends them. It also checks that the target grid lists each host's module. processes()
 * counts a config's sersync2 lines in ps output by its config file path, and waitFor() polls a
 * condition. The test needs rsync and ps on the PATH and the right to bind port 873.
 */
package com.fenvoza.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvoza.deploy.bl.SersyncDeployBL;
import com.fenvoza.deploy.util.LinuxCommandExecutorThread;
import com.fenvoza.example.DeployHost;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * sersync configs against an rsync daemon that the test starts on 127.0.0.1:873, through
 * stubs/tools/sersync2.
 */
public class SersyncTest {
	/**
	 * Holds one folder per module plus rsyncd.conf.
	 */
	static final File Modules = new File(TestHost.Root, "rsync");

	static Process daemon;

	@BeforeAll
	public static void startDaemon() throws Exception {
		// Called first because the host's first load wipes Root, which would delete the module
		// folders.
		TestHost.get();
		StringBuilder conf = new StringBuilder("use chroot = no\nuid = root\ngid = root\n");
		for (String m : new String[] { "m1", "m2", "m3" }) {
			new File(Modules, m).mkdirs();
			// For m1 this appends "[m1]", "path = <Root>/rsync/m1" and "read only = no" on
			// separate lines.
			conf.append("[" + m + "]\npath = " + Modules + "/" + m + "\nread only = no\n");
		}
		FileUtil.writeText(Modules + "/rsyncd.conf", conf.toString());
		// --no-detach keeps rsync in the foreground, so this Process is the daemon itself and
		// destroy() in stopDaemon reaches it.
		daemon = new ProcessBuilder("rsync", "--daemon", "--no-detach", "--address=127.0.0.1", "--port=873", "--config=" + Modules + "/rsyncd.conf").inheritIO().start();
		// Waits until a TCP connection to the daemon's port succeeds.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 873)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterAll
	public static void stopDaemon() throws Exception {
		// Calls terminate on an executor built from the same sersync command line the plug-in
		// uses, then destroys the rsync daemon.
		new LinuxCommandExecutorThread(SersyncDeployBL.sersyncCommand(DeployPlugin.sersyncExcuteFilePath, DeployPlugin.sersyncConfigDirPath)).terminate();
		daemon.destroy();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 seconds. The final check turns a timeout into an
		// assertion failure.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * sersync2 processes of this config, as ps shows them.
	 */
	static int processes(long id) {
		try {
			Process ps = new ProcessBuilder("ps", "-ef").start();
			String out = new String(ps.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int n = 0;
			for (String line : out.split("\n")) {
				// Lines containing grep are skipped so that a search process listing the same text
				// is not counted.
				if (line.contains("sersync2 -r -d -o " + SersyncDeployBL.getSersyncConfigFilePath(id)) && !line.contains("grep")) {
					n++;
				}
			}
			return n;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void anEnabledConfigSyncsItsFolderUntilItIsDisabled() throws Exception {
		TestHost.write("/ss/a.html", "a");
		// The 8 MiB file is synced to m1 along with a.html.
		TestHost.write("/ss/big.bin", "b".repeat(8 * 1024 * 1024));
		long id = TestHost.add("Name=ss&Method=sersync&SourceDir=/ss&TargetDir=m1&Host=127.0.0.1&Enable=Y");
		// An edit made right after the enabled add is expected to carry the running-task message
		// checked below.
		DeployHost.Answer reload = TestHost.get().call("Deploy.edit ID=" + id + "&Name=ss");
		assertTrue(reload.message.contains("已经有任务正在执行"), reload.message);
		assertTrue(new File(SersyncDeployBL.getSersyncConfigFilePath(id)).exists());
		waitFor(() -> new File(Modules, "m1/a.html").exists());
		// later.html is written after the first sync, so its arrival shows the folder is still
		// being watched.
		TestHost.write("/ss/later.html", "later");
		waitFor(() -> new File(Modules, "m1/later.html").exists());

		assertEquals(1, TestHost.get().call("Deploy.edit ID=" + id + "&Name=ss&Enable=N").status);
		// Disabling the config must leave no sersync2 process for it.
		waitFor(() -> processes(id) == 0);
	}

	@Test
	public void targetGridListsEachHostsModule() throws Exception {
		FileUtil.writeText(Modules + "/m2/sub/b.html", "b");
		FileUtil.writeText(Modules + "/m2/a.html", "x".repeat(5000));
		FileUtil.writeText(Modules + "/m3/c.html", "c");
		// Hosts and modules are '/' separated and paired by position: host 0 uses m2 and host 1
		// uses m3.
		long id = TestHost.add("Name=ss-grid&Method=sersync&SourceDir=/ss-grid&TargetDir=m2/m3&Host=127.0.0.1/127.0.0.1&Enable=N");
		List<String> names = new ArrayList<>();
		for (DataRow row : TestHost.get().call("DeployCompare.bindTargetGrid ID=" + id).table) {
			names.add(row.getString("Name") + " " + row.getString("Size"));
		}
		// The folder is listed first with an empty size. 5000 bytes are shown as "5 KB".
		assertEquals(List.of("sub ", "a.html 5 KB"), names);
		assertEquals("c.html", TestHost.get().call("DeployCompare.bindTargetGrid ID=" + id + "&HostIndex=1").table.get(0).getString("Name"));
	}

	@Test
	public void pluginStartsAndStopsEveryEnabledConfig() throws Exception {
		long a = TestHost.add("Name=ss-a&Method=sersync&SourceDir=/ss-a&TargetDir=m3&Host=127.0.0.1&Enable=Y");
		long b = TestHost.add("Name=ss-b&Method=sersync&SourceDir=/ss-b&TargetDir=m3&Host=127.0.0.1&Enable=Y");
		// Each config has exactly one process, and its DeployPlugin.map entry is no longer flagged
		// isRunning.
		waitFor(() -> processes(a) == 1 && processes(b) == 1 && !DeployPlugin.map.get(a).isRunning && !DeployPlugin.map.get(b).isRunning);
		// Stopping the plug-in ends both processes, and starting it again restarts every enabled
		// config.
		TestHost.get().plugin.stop();
		waitFor(() -> processes(a) == 0 && processes(b) == 0);
		TestHost.get().plugin.start();
		waitFor(() -> processes(a) == 1 && processes(b) == 1 && !DeployPlugin.map.get(a).isRunning && !DeployPlugin.map.get(b).isRunning);
		// Switching a to the local method and deleting b must both end their processes.
		assertEquals(1, TestHost.get().call("Deploy.edit ID=" + a + "&Name=ss-a&Method=local").status);
		assertEquals(1, TestHost.get().call("Deploy.del IDs=" + b).status);
		waitFor(() -> processes(a) == 0 && processes(b) == 0);
	}

	@Test
	public void aHostThatIsNotAnAddressIsRefused() throws Exception {
		// localhost is a name, not an address, so creating the sersync config file fails with the
		// expected message.
		DeployHost.Answer a = TestHost.get().call("Deploy.add Name=ss-name&Method=sersync&SourceDir=/ss-name&TargetDir=m1&Host=localhost&Enable=Y");
		assertTrue(a.message.contains("创建分发配置文件失败"), a.message);
		// TestHost.id still finds the config by name, but its sersync config file was not written.
		assertFalse(new File(SersyncDeployBL.getSersyncConfigFilePath(TestHost.id("ss-name"))).exists());
	}
}
