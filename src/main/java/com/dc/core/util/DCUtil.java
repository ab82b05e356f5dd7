/*
 * Static byte helpers that write and read the numeric, character and string fields of a DCSHPDATA
 * record, passing the 4-byte cases to CryptoUtil.
 */
package com.dc.core.util;

import com.dc.engine.core.util.CryptoUtil;

/**
 * DCSHPDATA记录字段的字节转换（4字节数值为小端序）
 */
public final class DCUtil {

	/**
	 * 数值的低4字节（小端序）
	 */
	public static byte[] toBytes(long value) {
		return CryptoUtil.longToBytesLE(value);
	}

	/**
	 * 整数的4字节（小端序）
	 */
	public static byte[] toBytes(int value) {
		return CryptoUtil.intToBytesLE(value);
	}

	/**
	 * 字符的1字节
	 */
	public static byte[] toBytes(char value) {
		return new byte[] { (byte) value };
	}

	/**
	 * 从idx读取4字节无符号数值（小端序）
	 */
	public static long readLong(byte[] buf, int idx) {
		return CryptoUtil.readUint32LE(buf, idx);
	}

	/**
	 * 从idx读取4字节整数（小端序）
	 */
	public static int readInt(byte[] buf, int idx) {
		// The cast keeps the low 32 bits of the long, so a stored 0xFFFFFFFF reads back as -1.
		return (int) CryptoUtil.readUint32LE(buf, idx);
	}

	/**
	 * 从idx读取1字节字符
	 */
	public static char readChar(byte[] buf, int idx) {
		// Masking with 0xff gives 0 to 255, so byte -1 reads as char 255 rather than a
		// sign-extended value.
		return (char) (buf[idx] & 0xff);
	}

	/**
	 * 从idx读取最多count字节的字符串，遇0结束
	 */
	public static String readString(byte[] buf, int idx, int count) {
		return CryptoUtil.readCString(buf, idx, count);
	}
}
