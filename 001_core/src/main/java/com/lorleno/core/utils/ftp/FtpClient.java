/*
 * Wraps an Apache Commons Net FTPClient session that is connected, logged in and switched to
 * binary mode in the constructor, then used by every later call until close. Listing methods
 * return entry names only, and transfer methods turn a false library result into an IOException
 * carrying the server reply.
 */
package com.lorleno.core.utils.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FtpClient implements IFtpClient {

	private FTPClient client;

	/**
	 * On a refused login the connection is dropped before the IOException is thrown with the
	 * server reply.
	 */
	public FtpClient(String remoteAddress, int port, String user, String password)
			throws SocketException, IOException {
		client = new FTPClient();
		client.connect(remoteAddress, port);
		if (!client.login(user, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP登录失败：" + reply.trim());
		}
		// Transfers are binary, so files arrive unchanged.
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * listFiles returns directories as well as files, so subdirectory names appear here too; a
	 * null listing gives an empty list.
	 */
	public List<String> getAllFiles(String remotepath) throws IOException {
		FTPFile[] listFiles = client.listFiles(remotepath);
		List<String> list = new ArrayList<String>();
		if (null != listFiles) {
			for (FTPFile f : listFiles) {
				list.add(f.getName());
			}
		}
		return list;
	}

	public List<String> getAllDirectories(String remotePath) throws IOException {
		FTPFile[] directories = client.listDirectories(remotePath);
		List<String> list = new ArrayList<String>();
		if (null != directories) {
			for (FTPFile f : directories) {
				list.add(f.getName());
			}
		}
		return list;
	}

	/**
	 * Creates the local directory and file when missing. An existing file is truncated and
	 * overwritten, and deleted when the transfer fails. The remote source is remotePath + "/" + name.
	 */
	public void download(String remotePath, String name, String localPath)
			throws IOException {
		File f = new File(localPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(f, name);
		if (!f.exists()) {
			f.createNewFile();
		}
		// The stream is closed before checking the result so the partial file can be deleted on
		// failure.
		OutputStream os = new FileOutputStream(f);
		boolean done = client
				.retrieveFile(remotePath + "/" + name,
						os);
		os.close();
		if (!done) {
			f.delete();
			throw new IOException("下载失败：" + remotePath + "/" + name + " " + client.getReplyString().trim());
		}
	}

	public void upload(String remotePath, String name, String localPath)
			throws IOException {
		File f = new File(localPath, name);
		if (!f.exists()) {
			throw new IOException("本地文件不存在：" + f);
		}
		// The working directory change stays in effect on the session, so later relative paths
		// resolve against remotePath.
		if (!client.changeWorkingDirectory(remotePath)) {
			throw new IOException("远程目录无法进入：" + remotePath + " " + client.getReplyString().trim());
		}
		InputStream is = new FileInputStream(f);
		// 已切换到remotePath，直接按文件名保存
		boolean done = client.storeFile(name, is);
		is.close();
		if (!done) {
			throw new IOException("上传失败：" + remotePath + "/" + name + " " + client.getReplyString().trim());
		}
	}

	/**
	 * Logout and disconnect failures are each printed and swallowed, so disconnect is still
	 * attempted when logout fails.
	 */
	public void close() {
		try {
			client.logout();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (client.isConnected()) {
				client.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
