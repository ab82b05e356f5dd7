/*
 * Exposes static base64 encode and decode over one shared CertUtil instance, whose decode table is
 * built once when the class loads, and rethrows any IOException as RuntimeException.
 */
package com.dc.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Codec {
	
	private static final CertUtil codec = new CertUtil();

	/**
	 * 针对字节数组进行编码
	 * 
	 * @param data
	 *            待编码的字节数组
	 * @return 返回编码后的字节数组
	 */
	public static byte[] encode(byte[] data) {
		// Preallocates four characters per started group of three bytes, so 5 bytes give (7 / 3)
		// << 2 = 8.
		int len = (data.length + 2) / 3 << 2;

		ByteArrayOutputStream byteos = new ByteArrayOutputStream(len);

		try {
			codec.encode(data, 0, data.length, byteos);
		} catch (IOException e) {
			throw new RuntimeException("exception encoding base64 string: " + e);
		}

		return byteos.toByteArray();
	}

	/**
	 * 针对字符串进行解码
	 * 
	 * @param data
	 *            待解码的字符串
	 * @return 返回解码后的字节数组
	 */
	public static byte[] decode(String data) {
		// This is only a capacity hint; ByteArrayOutputStream grows as needed, so a wrong estimate
		// loses no data.
		int len = (data.length() / 4) * 3;

		ByteArrayOutputStream byteos = new ByteArrayOutputStream(len);

		try {
			codec.decode(data, byteos);
		} catch (IOException e) {
			throw new RuntimeException("exception decoding base64 string: " + e);
		}

		return byteos.toByteArray();
	}
}
