/*
 * FTP session contract: list entry or directory names under a remote path, move one named file
 * between remote and local directories, then close.
 */
package com.lorleno.core.utils.ftp;

import java.io.IOException;
import java.util.List;

public interface IFtpClient {

	public List<String> getAllFiles(String remotePath) throws IOException;

	public List<String> getAllDirectories(String remotePath)
			throws IOException;

	public void download(String remotePath, String name, String localPath)
			throws IOException;

	public void upload(String remotePath, String name, String localPath)
			throws IOException;

	public void close();
}
