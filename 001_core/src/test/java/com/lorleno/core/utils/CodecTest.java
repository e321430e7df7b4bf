/*
 * Checks round trips through Base64 and ZipUtils, the MD5, SHA-1 and SHA-256 digests from
 * EncryptionUtils, and the UUID to byte and hex conversions in UUIDUtils.
 */
package com.lorleno.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lorleno.core.utils.encryption.EncryptionUtils;
import com.lorleno.core.utils.json.base64.Base64;
import com.lorleno.core.utils.json.base64.Base64DecodingException;
import com.lorleno.core.utils.plain.UUIDUtils;
import com.lorleno.core.utils.zip.ZipUtils;

import java.math.BigInteger;
import java.util.UUID;

import org.junit.Test;

public class CodecTest {

	@Test
	public void zippedTextTravelsAsBase64() throws Exception {
		// Non-ASCII JSON and repeated words are zipped, then carried as Base64 text.
		String text = "{\"名字\":\"长文本\"} repeated repeated repeated repeated";
		String wire = Base64.encode(ZipUtils.zipString(text));
		assertEquals(text, ZipUtils.unZipString(Base64.decode(wire)));
	}

	@Test(expected = Base64DecodingException.class)
	public void badBase64IsRefused() throws Exception {
		Base64.decode("not base64!");
	}

	@Test
	public void digestsOfUtf8Text() throws Exception {
		// These are the standard MD5 and SHA-1 digests of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(EncryptionUtils.md5("abc")));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(EncryptionUtils.sha1("abc")));
		// SHA-256 gives 32 bytes for any input.
		assertEquals(32, EncryptionUtils.sha256("中文").length);
		// main runs only to show that it does not throw.
		EncryptionUtils.main(new String[0]);
	}

	@Test
	public void uuidBytesAndText() {
		UUID id = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
		byte[] bytes = UUIDUtils.getBytes(id);
		// The bytes follow the UUID's text order, so 0x01 comes first and 0xef last.
		assertEquals(0x01, bytes[0]);
		assertEquals((byte) 0xef, bytes[15]);
		assertEquals(id, UUIDUtils.getUUID(bytes));
		// 32 hex digits without dashes give the same 16 bytes.
		assertArrayEquals(bytes, UUIDUtils.getBytes("0123456789abcdef0123456789abcdef"));
		// The same input gives an equal result on each call.
		assertEquals(UUIDUtils.MD5Of("x"), UUIDUtils.MD5Of("x"));
	}

	/**
	 * Signum 1 reads the bytes as unsigned, and a width of two digits per byte keeps leading
	 * zeros; 16 bytes use "%032x".
	 */
	private static String hex(byte[] bs) {
		return String.format("%0" + bs.length * 2 + "x", new BigInteger(1, bs));
	}
}
