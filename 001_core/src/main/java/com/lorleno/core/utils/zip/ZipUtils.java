/*
 * Gzip-compresses a string's UTF-8 bytes and restores the string from such bytes.
 */
package com.lorleno.core.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字符串(UTF-8)的gzip压缩与解压
 */
public class ZipUtils {

	public static byte[] zipString(String s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		gos.write(s.getBytes(StandardCharsets.UTF_8));
		// close writes the gzip trailer, so it must run before toByteArray.
		gos.close();
		return bos.toByteArray();
	}

	public static String unZipString(byte[] zip) throws IOException {
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(zip));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads in 4 KB chunks until the end; input that is not gzip raises an IOException.
		while ((n = gis.read(buf)) != -1)
			bos.write(buf, 0, n);
		gis.close();
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}
}
