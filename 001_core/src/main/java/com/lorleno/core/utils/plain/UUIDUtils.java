/*
 * Converts between UUIDs, their 16-byte big-endian form and their string form, and derives a UUID
 * from a string's MD5 digest.
 */
package com.lorleno.core.utils.plain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * UUID与16位字节数组互转, 高位在前
 */
public class UUIDUtils {

	private static final UUID EMPTY = new UUID(0L, 0L);

	public static byte[] getBytes(UUID uuid) {
		// The most significant long fills bytes 0 to 7 and the least significant long fills bytes
		// 8 to 15.
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
	}

	public static byte[] getBytes(String uuid) {
		return getBytes(valueOf(uuid));
	}

	/**
	 * UUID或字符串转为字节数组, 字节数组原样返回, null返回null
	 */
	public static byte[] getBytes(Object obj) {
		if (null == obj)
			return null;
		if (obj instanceof UUID)
			return getBytes((UUID) obj);
		if (obj instanceof byte[])
			return (byte[]) obj;
		// Any other object, String included, is parsed from its toString.
		return getBytes(obj.toString());
	}

	public static UUID getUUID(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		// Reads only the first 16 bytes; a shorter array throws BufferUnderflowException.
		return new UUID(bb.getLong(), bb.getLong());
	}

	/**
	 * 解析UUID字符串, 也接受不带"-"的32位十六进制
	 */
	public static UUID valueOf(String s) {
		if (s.length() == 32 && s.indexOf('-') < 0)
			s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-"
					+ s.substring(16, 20) + "-" + s.substring(20);
		return UUID.fromString(s);
	}

	/**
	 * 字符串的MD5值作为UUID, 同一字符串总得到同一UUID
	 */
	public static UUID MD5Of(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A 16-byte digest fills the UUID exactly; no version bits are set.
			return getUUID(md.digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static UUID getEmptyUUID() {
		return EMPTY;
	}
}
