/*
 * Holds one token record as fields, filled from a fixed 192-byte little-endian layout by the
 * byte-array constructor and then read or changed one field at a time through getters and setters.
 * Text fields come from fixed-width slots decoded with CryptoUtil.readCString, and the 32-bit
 * numbers come from CryptoUtil.readUint32LE. The three byte arrays are allocated by both
 * constructors at 16, 20 and 4 bytes, and the array setters copy into them rather than replacing
 * them, so those lengths stay fixed within this class. toString dumps every field for inspection.
 */
package com.dc.engine.core;

import com.dc.engine.core.util.CryptoUtil;

/**
 * 种子
 * 
 */
public final class TokenSeed {
	// 保存种子数据结构的各个字段值
	byte[] seed = null;
	/**
	 * The string fields start empty and the numeric fields zero, and a record built from rejected
	 * input keeps these defaults.
	 */
	String ucPin = "";
	String ucUrgencyPassWord = "";
	/**
	 * Each int field receives an unsigned 32-bit read cast to int, so a stored 0xFFFFFFFF becomes
	 * -1 and any value above 2147483647 turns negative.
	 */
	int iNewToken;
	int iBadPins;
	int iBadTokencodes;
	int iRepeateds;
	int iBadNextTokencodes;
	int iState;
	/**
	 * Each flag holds one raw byte widened to char, which sign-extends, so a byte of 0x80 becomes
	 * char 0xFF80 and toString prints it as 65408.
	 */
	char cEnabled;
	char cAssigned;
	char cNextPRNMode;
	char cPINDisabled;
	/**
	 * Kept as a long without a cast, so the unsigned 32-bit value read at offset 76 stays in 0 to
	 * 4294967295.
	 */
	long lastSuccessLogin;
	String ucCurrentTokencode = "";
	String ucLastTokencode = "";
	String ucPreviousTokencode = "";
	String ucRePreviousTokencode = "";
	int ulSmallWndStep;
	int ulMediumWndStep;
	int ulLargeWndStep;
	int ulOffsetValue;
	/**
	 * Sized to the 20-byte and 4-byte slots at offsets 144 and 164.
	 */
	byte[] seedSnHash = null;
	byte[] seedEx = null;
	/**
	 * Only the parsing constructor fills this and no accessor here reads or writes it, so within
	 * this class it shows up only in toString.
	 */
	String ucReserved = "";

	/**
	 * 初始化
	 */
	public TokenSeed() {
		// Allocating here means getSeed and getSeedEx return zero-filled arrays on a fresh record,
		// and the array setters have a target to copy into.
		seed = new byte[16];
		seedSnHash = new byte[20];
		seedEx = new byte[4];
	}

	/**
	 * 初始化并赋值
	 * 
	 * @param content
	 *            字节数据
	 */
	public TokenSeed(byte[] content) {
		// The arrays are allocated before the length check, so a null or wrong-length input still
		// gives a record with zero-filled arrays and every other field at its default.
		seed = new byte[16];
		// The slots run from offset 0 to 191 without gaps: 16 seed, 12 pin, 20 password, six ints
		// to 72, four flag bytes to 76, login to 80, four 12-byte codes to 128, four ints to 144,
		// 20 hash, 4 extra, 24 reserved; this is why exactly 192 bytes are required.
		seedSnHash = new byte[20];
		seedEx = new byte[4];
		// 校验长度
		if (content == null || content.length != 192)
			return;

		// 从content的下标为0开始复制16个字节到seed
		System.arraycopy(content, 0, seed, 0, 16);

		// 从content的下标为16开始的12个字节转为字符串，即ucPin
		ucPin = CryptoUtil.readCString(content, 16, 12);

		// 从content的下标为28开始的20个字节转为字符串，即ucUrgencyPassWord
		ucUrgencyPassWord = CryptoUtil.readCString(content, 28, 20);

		// 从content的下标为48开始的4个字节转为整型，即iNewToken
		iNewToken = (int) CryptoUtil.readUint32LE(content, 48);

		// 从content的下标为52开始的4个字节转为整型，即iBadPins
		iBadPins = (int) CryptoUtil.readUint32LE(content, 52);

		// 从content的下标为56开始的4个字节转为整型，即iBadTokencodes
		iBadTokencodes = (int) CryptoUtil.readUint32LE(content, 56);

		// 从content的下标为60开始的4个字节转为整型，即iRepeateds
		iRepeateds = (int) CryptoUtil.readUint32LE(content, 60);

		// 从content的下标为64开始的4个字节转为整型，即iBadNextTokencodes
		iBadNextTokencodes = (int) CryptoUtil.readUint32LE(content, 64);

		// 从content的下标为68开始的4个字节转为整型，即iState
		iState = (int) CryptoUtil.readUint32LE(content, 68);

		// 从content的下标为72开始的1个字节，即cEnabled
		cEnabled = (char) content[72];

		// 从content的下标为73开始的1个字节，即cAssigned
		cAssigned = (char) content[73];

		// 从content的下标为74开始的1个字节，即cNextPRNMode
		cNextPRNMode = (char) content[74];

		// 从content的下标为75开始的1个字节，即cPINDisabled
		cPINDisabled = (char) content[75];

		// 从content的下标为76开始的4个字节转为long值，即lastSuccessLogin
		lastSuccessLogin = CryptoUtil.readUint32LE(content, 76);

		// 从content的下标为80开始的12个字节转为字符串，即ucCurrentTokencode
		ucCurrentTokencode = CryptoUtil.readCString(content, 80, 12);

		// 从content的下标为92开始的12个字节转为字符串，即ucLastTokencode
		ucLastTokencode = CryptoUtil.readCString(content, 92, 12);

		// 从content的下标为104开始的12个字节转为字符串，即ucPreviousTokencode
		ucPreviousTokencode = CryptoUtil.readCString(content, 104, 12);

		// 从content的下标为116开始的12个字节转为字符串，即ucRePreviousTokencode
		ucRePreviousTokencode = CryptoUtil.readCString(content, 116, 12);

		// 从content的下标为128开始的4个字节转为整型，即ulSmallWndStep
		ulSmallWndStep = (int) CryptoUtil.readUint32LE(content, 128);

		// 从content的下标为132开始的4个字节转为整型，即ulMediumWndStep
		ulMediumWndStep = (int) CryptoUtil.readUint32LE(content, 132);

		// 从content的下标为136开始的4个字节转为整型，即ulLargeWndStep
		ulLargeWndStep = (int) CryptoUtil.readUint32LE(content, 136);

		// 从content的下标为140开始的4个字节转为整型，即ulOffsetValue
		ulOffsetValue = (int) CryptoUtil.readUint32LE(content, 140);

		// 从content的下标为144开始复制20个字节到seedSnHash
		System.arraycopy(content, 144, seedSnHash, 0, 20);

		// 从content的下标为164开始复制4个字节到seedEx
		System.arraycopy(content, 164, seedEx, 0, 4);

		// 从content的下标为168开始的24个字节转为字符串，即ucReserved
		ucReserved = CryptoUtil.readCString(content, 168, 24);
	}

	/**
	 * 获得字节数组
	 * 
	 * @return 字节数组
	 */
	public final byte[] getSeed() {
		// Returns the internal array itself, so writes through the result change this record.
		return seed;
	}

	/**
	 * 赋值字节数组（总是从bValue的开头复制）
	 * 
	 * @param bValue
	 *            字节数组
	 * @param pos
	 *            位置（未使用）
	 * @param len
	 *            长度（未使用）
	 */
	public final void setSeed(byte[] bValue, int pos, int len) {
		if (bValue == null) {
			return;
		}
		// At most 16 bytes are copied from index 0; with a 10-byte input only seed[0] to seed[9]
		// change and bytes 10 to 15 keep their old values.
		int copyLength = 16;
		if (copyLength > bValue.length) {
			copyLength = bValue.length;
		}
		System.arraycopy(bValue, 0, seed, 0, copyLength);
	}

	/**
	 * 获取ucPin
	 * 
	 * @return ucPin
	 */
	public final String getPin() {
		return ucPin;
	}

	/**
	 * 设置ucUrgencyPassWord
	 * 
	 * @param bValue
	 *            字节数组
	 * @param pos
	 *            位置
	 * @param len
	 *            长度（未使用）
	 */
	public final void setUrgencyPassWord(byte[] bValue, int pos, int len) {
		if (bValue == null) {
			return;
		}
		// A pos equal to bValue.length passes this check and leads to a copy length of zero.
		if (pos < 0 || pos > bValue.length) {
			return;
		}
		// The read is capped at the 20-byte slot width or the bytes left after pos, whichever is
		// smaller; a 25-byte array with pos 10 gives 15 bytes.
		int copyLength = 20;
		if (copyLength > (bValue.length - pos)) {
			copyLength = bValue.length - pos;
		}
		// Unlike the byte-array setters, this replaces the whole string rather than overwriting
		// part of it.
		ucUrgencyPassWord = CryptoUtil.readCString(bValue, pos, copyLength);
	}

	/**
	 * 获取iNewToken
	 * 
	 * @return iNewToken
	 */
	public final int getNewToken() {
		return iNewToken;
	}

	/**
	 * 赋值iNewToken
	 * 
	 * @param iValue
	 *            iNewToken
	 */
	public final void setNewToken(int iValue) {
		iNewToken = iValue;
	}

	/**
	 * 获取iBadPins
	 * 
	 * @return iBadPins
	 */
	public final int getBadPins() {
		return iBadPins;
	}

	/**
	 * 设置iBadPins
	 * 
	 * @param iValue
	 *            iBadPins
	 */
	public final void setBadPins(int iValue) {
		iBadPins = iValue;
	}

	/**
	 * 获取iBadTokencodes
	 * 
	 * @return iBadTokencodes
	 */
	public final int getBadTokencodes() {
		return iBadTokencodes;
	}

	/**
	 * 设置iBadTokencodes
	 * 
	 * @param iValue
	 *            iBadTokencodes
	 */
	public final void setBadTokencodes(int iValue) {
		iBadTokencodes = iValue;
	}

	/**
	 * 获取iRepeateds
	 * 
	 * @return iRepeateds
	 */
	public final int getRepeateds() {
		return iRepeateds;
	}

	/**
	 * 设置iRepeateds
	 * 
	 * @param iValue
	 *            iRepeateds
	 */
	public final void setRepeateds(int iValue) {
		iRepeateds = iValue;
	}

	/**
	 * 获取iBadNextTokencodes
	 * 
	 * @return iBadNextTokencodes
	 */
	public final int getBadNextTokencodes() {
		return iBadNextTokencodes;
	}

	/**
	 * 设置iBadNextTokencodes
	 * 
	 * @param iValue
	 *            iBadNextTokencodes
	 */
	public final void setBadNextTokencodes(int iValue) {
		iBadNextTokencodes = iValue;
	}

	/**
	 * 获取iState
	 * 
	 * @return iState
	 */
	public final int getState() {
		return iState;
	}

	/**
	 * 设置iState
	 * 
	 * @param iValue
	 *            iState
	 */
	public final void setState(int iValue) {
		iState = iValue;
	}

	/**
	 * 设置cEnabled
	 * 
	 * @param cValue
	 *            cEnabled
	 */
	public final void setEnabled(char cValue) {
		// Within this class cAssigned and cPINDisabled have no setter and are set only by the
		// parsing constructor.
		cEnabled = cValue;
	}

	/**
	 * 设置cNextPRNMode
	 * 
	 * @param cValue
	 *            cNextPRNMode
	 */
	public final void setNextPRNMode(char cValue) {
		cNextPRNMode = cValue;
	}

	/**
	 * 获取lastSuccessLogin
	 * 
	 * @return lastSuccessLogin
	 */
	public final long getLastSuccessLogin() {
		return lastSuccessLogin;
	}

	/**
	 * 设置lastSuccessLogin
	 * 
	 * @param iValue
	 *            lastSuccessLogin
	 */
	public final void setLastSuccessLogin(long iValue) {
		// Accepts any long, while a value parsed by the constructor always lies between 0 and
		// 4294967295.
		lastSuccessLogin = iValue;
	}

	/**
	 * 获取ucCurrentTokencode
	 * 
	 * @return ucCurrentTokencode
	 */
	public final String getCurrentTokencode() {
		return ucCurrentTokencode;
	}

	/**
	 * 设置ucCurrentTokencode
	 * 
	 * @param uValue
	 *            ucCurrentTokencode
	 */
	public final void setCurrentTokencode(String uValue) {
		// Each of the four tokencode setters changes only its own field; nothing here moves values
		// between current, last, previous and re-previous.
		ucCurrentTokencode = uValue;
	}

	/**
	 * 获取ucLastTokencode
	 * 
	 * @return ucLastTokencode
	 */
	public final String getLastTokencode() {
		return ucLastTokencode;
	}

	/**
	 * 设置ucLastTokencode
	 * 
	 * @param uValue
	 *            ucLastTokencode
	 */
	public final void setLastTokencode(String uValue) {
		ucLastTokencode = uValue;
	}

	/**
	 * 获取ucPreviousTokencode
	 * 
	 * @return ucPreviousTokencode
	 */
	public final String getPreviousTokencode() {
		return ucPreviousTokencode;
	}

	/**
	 * 设置ucPreviousTokencode
	 * 
	 * @param uValue
	 *            ucPreviousTokencode
	 */
	public final void setPreviousTokencode(String uValue) {
		ucPreviousTokencode = uValue;
	}

	/**
	 * 获取ucRePreviousTokencode
	 * 
	 * @return ucRePreviousTokencode
	 */
	public final String getRePreviousTokencode() {
		return ucRePreviousTokencode;
	}

	/**
	 * 设置ucRePreviousTokencode
	 * 
	 * @param uValue
	 *            ucRePreviousTokencode
	 */
	public final void setRePreviousTokencode(String uValue) {
		ucRePreviousTokencode = uValue;
	}

	/**
	 * 获取ulSmallWndStep
	 * 
	 * @return ulSmallWndStep
	 */
	public final int getSmallWndStep() {
		return ulSmallWndStep;
	}

	/**
	 * 设置ulSmallWndStep
	 * 
	 * @param value
	 *            ulSmallWndStep
	 */
	public final void setSmallWndStep(int value) {
		ulSmallWndStep = value;
	}

	/**
	 * 获取ulMediumWndStep
	 * 
	 * @return ulMediumWndStep
	 */
	public final int getMediumWndStep() {
		return ulMediumWndStep;
	}

	/**
	 * 设置ulMediumWndStep
	 * 
	 * @param value
	 *            ulMediumWndStep
	 */
	public final void setMediumWndStep(int value) {
		ulMediumWndStep = value;
	}

	/**
	 * 获取ulLargeWndStep
	 * 
	 * @return ulLargeWndStep
	 */
	public final int getLargeWndStep() {
		return ulLargeWndStep;
	}

	/**
	 * 设置ulLargeWndStep
	 * 
	 * @param value
	 *            ulLargeWndStep
	 */
	public final void setLargeWndStep(int value) {
		ulLargeWndStep = value;
	}

	/**
	 * 获取ulOffsetValue
	 * 
	 * @return ulOffsetValue
	 */
	public final int getOffsetValue() {
		return ulOffsetValue;
	}

	/**
	 * 设置ulOffsetValue
	 * 
	 * @param value
	 *            ulOffsetValue
	 */
	public final void setOffsetValue(int value) {
		ulOffsetValue = value;
	}

	/**
	 * 设置seedSnHash（总是从bValue的开头复制）
	 * 
	 * @param bValue
	 *            seedSnHash
	 * @param pos
	 *            位置（未使用）
	 * @param len
	 *            长度（未使用）
	 */
	public final void setSeedSnHash(byte[] bValue, int pos, int len) {
		if (bValue == null) {
			return;
		}
		// Same truncation rule as setSeed but with the 20-byte limit, so a shorter input leaves
		// the tail of the old hash in place.
		int copyLength = 20;
		if (copyLength > bValue.length) {
			copyLength = bValue.length;
		}
		System.arraycopy(bValue, 0, seedSnHash, 0, copyLength);
	}

	/**
	 * 获取seedEx
	 * 
	 * @return seedEx
	 */
	public final byte[] getSeedEx() {
		// Returns the internal array, so callers share and can change it.
		return seedEx;
	}

	/**
	 * 设置seedEx
	 * 
	 * @param bValue
	 *            seedEx
	 * @param pos
	 *            位置
	 * @param len
	 *            长度（未使用）
	 */
	public final void setSeedEx(byte[] bValue, int pos, int len) {
		if (bValue == null) {
			return;
		}
		// Unlike setSeed and setSeedSnHash this honours pos: a 6-byte array with pos 4 copies only
		// 2 bytes, into seedEx[0] and seedEx[1], leaving seedEx[2] and seedEx[3] unchanged.
		if (pos < 0 || pos > bValue.length) {
			return;
		}
		int copyLength = 4;
		if (copyLength > (bValue.length - pos)) {
			copyLength = bValue.length - pos;
		}
		System.arraycopy(bValue, pos, seedEx, 0, copyLength);
	}

	@Override
	public final String toString() {
		// One line per field in declaration order, each label padded to the same width before the
		// colon.
		StringBuffer output = new StringBuffer();
		output.append("getUcSeed               :" + seed);
		output.append("\ngetUcPin                :" + ucPin);
		output.append("\ngetUcUrgencyPassWord    :" + ucUrgencyPassWord);
		output.append("\ngetINewToken            :" + iNewToken);
		output.append("\ngetIBadPins             :" + iBadPins);
		output.append("\ngetIBadTokencodes       :" + iBadTokencodes);
		output.append("\ngetIRepeateds           :" + iRepeateds);
		output.append("\ngetIBadNextTokencodes   :" + iBadNextTokencodes);
		output.append("\ngetIState               :" + iState);
		// The int cast prints the flag's character code, so a flag byte of 1 shows as 1 rather
		// than as a control character.
		output.append("\ngetCEnabled             :" + (int) cEnabled);
		output.append("\ngetCAssigned            :" + (int) cAssigned);
		output.append("\ngetCNextPRNMode         :" + (int) cNextPRNMode);
		output.append("\ngetCPINDisabled         :" + (int) cPINDisabled);
		output.append("\ngetUlLastSuccessLogin   :" + lastSuccessLogin);
		output.append("\ngetUcCurrentTokencode   :" + ucCurrentTokencode);
		output.append("\ngetUcLastTokencode      :" + ucLastTokencode);
		output.append("\ngetUcPreviousTokencode  :" + ucPreviousTokencode);
		output.append("\ngetUcRePreviousTokencode:" + ucRePreviousTokencode);
		output.append("\ngetUlSmallWndStep       :" + ulSmallWndStep);
		output.append("\ngetUlMediumWndStep      :" + ulMediumWndStep);
		output.append("\ngetUlLargeWndStep       :" + ulLargeWndStep);
		output.append("\ngetUlOffsetValue        :" + ulOffsetValue);
		output.append("\ngetUcSeedSnHash         :" + seedSnHash);
		output.append("\ngetUcSeedEx             :" + seedEx);
		output.append("\ngetUcReserved           :" + ucReserved);
		return output.toString();
	}
}
