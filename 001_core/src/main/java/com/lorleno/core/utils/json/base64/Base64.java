/*
 * Thin wrapper over java.util.Base64 that turns decoding errors into a checked exception.
 */
package com.lorleno.core.utils.json.base64;

/**
 * 标准Base64编码(带填充, 不换行)
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) throws Base64DecodingException {
		try {
			return java.util.Base64.getDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			// Malformed characters or padding are reported with the JDK's own message.
			throw new Base64DecodingException(e.getMessage());
		}
	}
}
