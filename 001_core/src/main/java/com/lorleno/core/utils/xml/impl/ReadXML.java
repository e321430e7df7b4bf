/*
 * Collects every XML file found under a classpath path, whether in a directory tree or inside a
 * jar, as parsed XMLParse objects. readXML visits each classpath location for that path, readDir
 * walks directories recursively in sorted name order, and readJar scans the entries under a jar
 * prefix. Parser-setup and URI errors surface as IOException.
 */
package com.lorleno.core.utils.xml.impl;

import com.lorleno.core.utils.plain.Log;
import com.lorleno.core.utils.xml.IReadXML;
import com.lorleno.core.utils.xml.IXMLParse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;

/**
 * 从classpath的目录(文件夹或jar包内)读取其下所有的xml文件
 */
public class ReadXML implements IReadXML {

	/**
	 * readModXML reads the classpath path "XML".
	 */
	private static final String MOD_XML_PATH = "XML";

	@Override
	public List<IXMLParse> readXML(String resourcePath) throws IOException {
		List<IXMLParse> list = new ArrayList<IXMLParse>();
		// Returns every matching location on the classpath, so several jars and directories can
		// all add files to one list.
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(resourcePath);
		try {
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("jar".equals(url.getProtocol())) {
					readJar((JarURLConnection) url.openConnection(), list);
				} else {
					// Any URL that is not a jar URL is treated as a file URL.
					readDir(new File(url.toURI()), list);
				}
			}
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		return list;
	}

	@Override
	public List<IXMLParse> readModXML() throws IOException {
		return readXML(MOD_XML_PATH);
	}

	private void readDir(File dir, List<IXMLParse> list) throws ParserConfigurationException {
		File[] files = dir.listFiles();
		// listFiles gives null when the path is not a readable directory, and that location is
		// then skipped.
		if (null == files)
			return;
		// Sorting gives a stable order; a subdirectory is read at its sorted place among the
		// files.
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory())
				readDir(file, list);
			else if (file.getName().toLowerCase().endsWith(".xml")) {
				Log.getLog(getClass()).i("读取配置文件: " + file);
				// Only the name suffix is checked, case-insensitively, so "a.XML" is read too.
				list.add(new XMLParse(file));
			}
		}
	}

	private void readJar(JarURLConnection conn, List<IXMLParse> list) throws IOException, ParserConfigurationException {
		JarFile jar = conn.getJarFile();
		String prefix = conn.getEntryName();
		// The trailing slash keeps prefix "XML" from matching entries under "XMLx/".
		if (!prefix.endsWith("/"))
			prefix += "/";
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			// Matches entries at any depth under the prefix, in the order they are stored in the
			// jar, not sorted.
			if (!entry.isDirectory() && name.startsWith(prefix) && name.toLowerCase().endsWith(".xml")) {
				Log.getLog(getClass()).i("读取配置文件: " + jar.getName() + "!/" + name);
				InputStream in = jar.getInputStream(entry);
				try {
					// The stream is closed as soon as the constructor returns, so XMLParse must
					// read what it needs there.
					list.add(new XMLParse(in));
				} finally {
					in.close();
				}
			}
		}
	}
}
