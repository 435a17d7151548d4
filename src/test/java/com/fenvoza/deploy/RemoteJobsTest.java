/*
 * Starts an embedded Apache FtpServer and an Apache MINA SSHD SFTP server on loopback once for the
 * class, each rooted at its own folder under the test host root. Each test adds deploy configs
 * through TestHost, writes source files below the site root, then runs the "task" action or calls
 * UI methods, and checks what lands in the server home folders. server() builds the connection
 * part of a config query with the port each server actually bound. writeDelay is shared between
 * the test thread and the SFTP write listener to slow uploads down. All tests share one host,
 * database and pending queue, and each test uses its own config names and folders.
 */
package com.fenvoza.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvoza.deploy.util.DeployItem;
import com.fenvoza.deploy.util.DeployManager;
import com.fenvoza.deploy.util.conn.SFtpConn;
import com.fenvoza.example.DeployHost;
import com.fenvoza.framework.data.DataRow;
import com.fenvoza.framework.utility.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FTP and SFTP deploys against servers started on 127.0.0.1.
 */
public class RemoteJobsTest {
	static final File FtpHome = new File(TestHost.Root, "ftp-home");

	static final File SftpHome = new File(TestHost.Root, "sftp-home");

	static FtpServer ftp;

	static int ftpPort;

	static SshServer sshd;

	/**
	 * Milliseconds slept before each SFTP write request; 0 means no delay. It is volatile because
	 * the test thread sets it and SSHD's threads read it.
	 */
	static volatile long writeDelay;

	@BeforeAll
	public static void startServers() throws Exception {
		// TestHost.get() deletes Root on its first call, so it must run before the home folders
		// are created, or they would be wiped.
		TestHost.get();
		FtpHome.mkdirs();
		SftpHome.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port. The real port is read after start(), because
		// before that the listener still reports 0.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("deploy");
		user.setPassword("secret");
		user.setHomeDirectory(FtpHome.getPath());
		// Without WritePermission the FTP user could not create folders, upload or delete.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		ftpPort = factory.getListener("default").getPort();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated on first start and stored under Root.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(TestHost.Root, "hostkey.ser").toPath()));
		// Only the user name and password used by server() are accepted, so a config with any
		// other password fails to log in.
		sshd.setPasswordAuthenticator((u, p, s) -> u.equals("deploy") && p.equals("secret"));
		SftpSubsystemFactory sftp = new SftpSubsystemFactory.Builder().build();
		// writing() is called for each SFTP write request. Sleeping there stretches an upload so
		// the progress test can see it in flight. An interrupt is rethrown as an IOException,
		// which fails that write.
		sftp.addSftpEventListener(new SftpEventListener() {
			@Override
			public void writing(ServerSession session, String remoteHandle, FileHandle localHandle, long offset, byte[] data, int dataOffset, int dataLen)
					throws IOException {
				try {
					Thread.sleep(writeDelay);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
		sshd.setSubsystemFactories(List.of(sftp));
		// Every session is rooted at SftpHome, so a remote path like /site maps to SftpHome/site.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(SftpHome.toPath()));
		sshd.start();
	}

	@AfterAll
	public static void stopServers() throws Exception {
		ftp.stop();
		sshd.stop();
	}

	static String server(String method, String password) {
		return "Method=" + method + "&Host=127.0.0.1&Port=" + (method.equals("ftp") ? ftpPort : sshd.getPort()) + "&UserName=deploy&Password=" + password;
	}

	static File home(String method) {
		return method.equals("ftp") ? FtpHome : SftpHome;
	}

	@Test
	public void taskUploadsAndDeletesOnBothServers() throws Exception {
		for (String method : new String[] { "ftp", "sftp" }) {
			// As the assertions show, files arrive under TargetDir plus the source folder name:
			// home/site/task-ftp/index.html.
			long id = TestHost.add("Name=task-" + method + "&SourceDir=/task-" + method + "&TargetDir=/site&Enable=Y&" + server(method, "secret"));
			TestHost.write("/task-" + method + "/index.html", "index");
			String gone = TestHost.write("/task-" + method + "/sub/gone.html", "gone");
			TestHost.get().run("task");
			File remote = new File(home(method), "site/task-" + method);
			assertEquals("index", FileUtil.readText(new File(remote, "index.html")), method);
			assertTrue(new File(remote, "sub/gone.html").exists(), method);
			// After a successful send, a marker named after the config ID is found in .zdeploy
			// next to the sent file's local folder.
			assertTrue(new File(TestHost.siteRoot() + "/task-" + method + "/sub/.zdeploy/" + id).exists(), method);

			// Deleting the local file and running the task again must remove the remote copy as
			// well.
			FileUtil.delete(gone);
			TestHost.get().run("task");
			assertFalse(new File(remote, "sub/gone.html").exists(), method);
		}
	}

	@Test
	public void compareListsAndUploadsOnBothServers() throws Exception {
		for (String method : new String[] { "ftp", "sftp" }) {
			// This config is disabled; its files are sent by the explicit DeployCompare.upload
			// call below.
			long id = TestHost.add("Name=cmp-" + method + "&SourceDir=/cmp-" + method + "&TargetDir=/cmp&Enable=N&" + server(method, "secret"));
			String a = TestHost.write("/cmp-" + method + "/a.html", "a");
			TestHost.write("/cmp-" + method + "/dir/b.html", "b");
			// UploadFiles is a comma separated list of full paths. The folder entry sends its
			// contents too, as the dir/b.html check shows.
			DeployHost.Answer up = TestHost.get().call("DeployCompare.upload ConfigID=" + id + "&UploadFiles=" + a + "," + TestHost.siteRoot() + "/cmp-" + method + "/dir");
			assertEquals(1, up.status, method + up.message);
			assertTrue(new File(home(method), "cmp/cmp-" + method + "/dir/b.html").exists(), method);
			List<String> names = new ArrayList<>();
			for (DataRow row : TestHost.get().call("DeployCompare.bindTargetGrid ID=" + id).table) {
				names.add(row.getString("Name") + " " + row.getString("Size"));
			}
			// The folder comes first with an empty size. The one-byte a.html is shown as "1 KB".
			assertEquals(List.of("dir ", "a.html 1 KB"), names, method);
		}
	}

	@Test
	public void aWrongPasswordLeavesOnlyThatConfigUnsent() throws Exception {
		long bad = TestHost.add("Name=bad-ftp&SourceDir=/bad&TargetDir=/bad&Enable=Y&" + server("ftp", "wrong"));
		String target = TestHost.target("good");
		// This local config is run by the same task and must still be sent even though the FTP
		// config fails.
		TestHost.add("Name=good&Method=local&SourceDir=/good&TargetDir=" + target + "&Enable=Y");
		TestHost.write("/bad/a.html", "a");
		TestHost.write("/good/a.html", "a");
		TestHost.get().run("task");
		assertTrue(new File(target + "/good/a.html").exists());
		assertFalse(new File(FtpHome, "bad/bad/a.html").exists());
		// The failed config gets no .zdeploy marker, and take(bad) shows none of its items are
		// left in the pending queue.
		assertFalse(new File(TestHost.siteRoot() + "/bad/.zdeploy/" + bad).exists());
		assertTrue(TestHost.take(bad).isEmpty());
	}

	@Test
	public void aRefusedUploadIsReportedAndNotLogged() throws Exception {
		for (String method : new String[] { "ftp", "sftp" }) {
			// A plain file named blocked sits where the target folder would be created, so
			// creating that folder fails on both servers.
			FileUtil.writeText(new File(home(method), "blocked").getPath(), "a file where the target folder should be");
			long id = TestHost.add("Name=blocked-" + method + "&SourceDir=/blocked-" + method + "&TargetDir=/blocked&Enable=Y&" + server(method, "secret"));
			TestHost.write("/blocked-" + method + "/dir/a.html", "a");
			TestHost.get().run("task");
			// The refused upload is not logged with a marker, and the explicit upload answers
			// status 0.
			assertFalse(new File(TestHost.siteRoot() + "/blocked-" + method + "/dir/.zdeploy/" + id).exists(), method);
			DeployHost.Answer up = TestHost.get().call("DeployCompare.upload ConfigID=" + id + "&UploadFiles=" + TestHost.siteRoot() + "/blocked-" + method + "/dir");
			assertEquals(0, up.status, method);
		}
	}

	@Test
	public void sftpReconnectsAfterADropAndReportsEachTransfer() throws Exception {
		long id = TestHost.add("Name=drop&SourceDir=/drop&TargetDir=/drop&Enable=Y&" + server("sftp", "secret"));
		TestHost.write("/drop/a.html", "a");
		TestHost.get().run("task");
		// Closing every session on the server side drops the connection the plug-in holds open.
		for (Session s : sshd.getActiveSessions()) {
			s.close(true);
		}
		TestHost.write("/drop/b.html", "b");
		File b = new File(SftpHome, "drop/drop/b.html");
		// Reruns the task up to 50 times, 100 ms apart (about 5 seconds), until b.html arrives,
		// which allows for a run that fails on the dropped connection.
		for (int i = 0; i < 50 && !b.exists(); i++) {
			Thread.sleep(100);
			TestHost.get().run("task");
		}
		assertTrue(b.exists());

		DeployManager.getInstance().addFile(id, DeployItem.DeployType.UPLOAD, TestHost.write("/drop/c.html", "c"), "/drop/drop/c.html");
		// The item is peeked before deploy() so that its listener can be read once the queue has
		// been processed.
		DeployItem item = DeployManager.getInstance().getPendingList().peek();
		DeployManager.getInstance().deploy();
		assertEquals("100%", item.listener.getPercent());

		SFtpConn conn = new SFtpConn("127.0.0.1", sshd.getPort(), "deploy", "secret");
		conn.connect();
		File saved = new File(TestHost.Root, "missing.html");
		// Downloading a remote file that does not exist must not leave a local file behind.
		conn.download("drop/missing.html", saved.getPath());
		conn.disconnect();
		assertFalse(saved.exists());
	}

	@Test
	public void sftpProgressReachesTheRealTimeLog() throws Exception {
		TestHost.add("Name=progress&SourceDir=/progress&TargetDir=/progress&Enable=Y&" + server("sftp", "secret"));
		// Two 2 MiB files with a 30 ms sleep per write request keep each transfer running long
		// enough to be polled.
		TestHost.write("/progress/big.bin", "x".repeat(2 * 1024 * 1024));
		TestHost.write("/progress/next.bin", "x".repeat(2 * 1024 * 1024));
		writeDelay = 30;
		// The task runs on its own thread so this thread can poll the real-time log meanwhile. An
		// exception only ends that thread, and the assertions below then fail.
		Thread task = new Thread(() -> {
			try {
				TestHost.get().run("task");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		task.start();
		List<String> seen = new ArrayList<>();
		while (task.isAlive()) {
			DeployHost.Answer a = TestHost.get().call("DeployLog.bindRealTimeLogs");
			// A Status ending in % marks a transfer in progress; the first row's SourceFile is
			// recorded.
			if (a.table != null && a.table.getRowCount() > 0 && a.table.get(0).getString("Status").endsWith("%")) {
				seen.add(a.table.get(0).getString("SourceFile"));
			}
			Thread.sleep(100);
		}
		// The delay is reset before the assertions so that a failure does not slow later tests.
		writeDelay = 0;
		assertTrue(seen.contains("big.bin") && seen.contains("next.bin"), seen.toString());
		// next.bin must arrive whole: 2 * 1024 * 1024 = 2097152 bytes.
		assertEquals(2 * 1024 * 1024, new File(SftpHome, "progress/progress/next.bin").length());
	}
}
