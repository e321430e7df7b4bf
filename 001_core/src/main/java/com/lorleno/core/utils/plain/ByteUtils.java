/*
 * Converts an int to four little-endian bytes and back, so 258 becomes {2, 1, 0, 0}.
 */
package com.lorleno.core.utils.plain;

public class ByteUtils {

	/**
	 * 整型转换成4位字节数组
	 * @param length
	 * @return
	 */
	public static byte[] toBytes(int length) {
		byte[] b = new byte[4];
		for(int i = 0;i < b.length; i ++){
			b[i] = (byte)((length>>(8*i))&0xff);
		}

		return b;
	}

	/**
	 * 字节数组转整形
	 * @param bytes
	 * @return
	 */
	public static int toInteger(byte[] bytes) {
		int r = 0;
		for(int i = 0; i < bytes.length; i ++){
			r += (bytes[i] & 0xff) << (8*i);
		}
		return r;
	}
}
