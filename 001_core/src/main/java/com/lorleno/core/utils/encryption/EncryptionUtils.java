/*
 * Static helpers that hash bytes or strings with a named MessageDigest algorithm; the named
 * shortcuts route through the two encry overloads, and a failure yields null rather than an
 * exception.
 */
package com.lorleno.core.utils.encryption;

import com.lorleno.core.utils.json.base64.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptionUtils {

	public static final String KEY_SHA = "SHA";

	public static final String KEY_SHA1 = "SHA1";

	public static final String KEY_SHA256 = "SHA-256";

	public static final String KEY_MD5 = "MD5";

	/**
	 * MAC算法可选以下多种算法
	 * 
	 * <pre>
	 * HmacMD5
	 * HmacSHA1
	 * HmacSHA256
	 * HmacSHA384
	 * HmacSHA512
	 * </pre>
	 */
	public static final String KEY_MAC = "HmacMD5";

	private EncryptionUtils() {
	}

	public static byte[] sha1(byte[] bs) {
		return encry(KEY_SHA1, bs);
	}

	public static byte[] sha1(String msg) {
		return encry(KEY_SHA1, msg);
	}

	public static byte[] sha256(byte[] bs) {
		return encry(KEY_SHA256, bs);
	}

	public static byte[] sha256(String msg) {
		return encry(KEY_SHA256, msg);
	}

	public static byte[] md5(byte[] bs) {
		return encry(KEY_MD5, bs);
	}

	public static byte[] md5(String msg) {
		return encry(KEY_MD5, msg);
	}

	/**
	 * Strings are hashed as their UTF-8 bytes; a null message returns null without touching
	 * MessageDigest.
	 */
	public static byte[] encry(String key, String msg) {
		if (null == msg) {
			return null;
		}
		try {
			return encry(key, msg.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An algorithm name unknown to the installed providers prints the stack trace and returns
	 * null. Output length depends on the algorithm: 16 bytes for MD5, 20 for SHA1, 32 for SHA-256.
	 */
	public static byte[] encry(String key, byte[] msg) {
		try {
			MessageDigest md = MessageDigest.getInstance(key);
			return md.digest(msg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) throws UnsupportedEncodingException {
		String str = "dlsjlk和中文有没有可能fd";
		byte[] sha1 = sha1(str.getBytes("utf8"));
		String encode = Base64.encode(sha1);
		System.out.println(encode + "===========" + encode.length() + ","
				+ sha1.length);
	}
}
