/*
 * Starts an Apache FtpServer on loopback whose temporary home holds the file a.bin and the folder
 * docs, with one user who has write permission. FtpClient then lists the home, downloads and
 * uploads a.bin byte for byte, and meets errors for a missing file and for stores it cannot make.
 * A login with a wrong password must fail. The server is stopped in finally.
 */
package com.lorleno.core.utils.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

public class FtpClientTest {

	@Test
	public void listsUploadsAndDownloadsBinaryUnchanged() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		new File(home, "docs").mkdir();
		byte[] bytes = new byte[1024];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i % 7 == 0 ? '\n' : i % 11 == 0 ? '\r' : i);
		Files.write(new File(home, "a.bin").toPath(), bytes);

		int port;
		// The port is found by binding port 0 and releasing it for the FTP listener.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("lorleno");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the server would refuse the upload into docs.
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			FtpClient client = new FtpClient("127.0.0.1", port, "lorleno", "secret");
			try {
				List<String> all = client.getAllFiles("/");
				// getAllFiles lists files and folders alike, while getAllDirectories lists only
				// docs.
				assertTrue(all.toString(), all.contains("a.bin") && all.contains("docs"));
				assertEquals(Collections.singletonList("docs"), client.getAllDirectories("/"));

				File local = Files.createTempDirectory("ftplocal").toFile();
				client.download("/", "a.bin", local.getPath());
				assertArrayEquals(bytes, Files.readAllBytes(new File(local, "a.bin").toPath()));

				// Uploads the a.bin just downloaded into the server's docs folder.
				client.upload("/docs", "a.bin", local.getPath());
				assertArrayEquals(bytes, Files.readAllBytes(new File(home, "docs/a.bin").toPath()));

				// a missing file or folder, and a file stored over the folder docs, are errors; no empty file is left
				try {
					client.download("/", "none.bin", local.getPath());
					fail("missing file downloaded");
				} catch (IOException e) {
					assertFalse(new File(local, "none.bin").exists());
				}
				// A local file named docs: /none does not exist, and in / the name docs is already
				// a folder.
				Files.write(new File(local, "docs").toPath(), bytes);
				for (String folder : new String[] { "/none", "/" }) {
					try {
						client.upload(folder, "docs", local.getPath());
						fail("stored in " + folder);
					} catch (IOException e) {
					}
				}
			} finally {
				client.close();
			}
			try {
				// The constructor logs in, so a wrong password throws IOException there.
				new FtpClient("127.0.0.1", port, "lorleno", "wrong");
				fail("logged in with a wrong password");
			} catch (IOException e) {
			}
		} finally {
			server.stop();
		}
	}
}
