/*
 * Holds one token's settings, filled field by field from a decoded 112-byte record by
 * SeedFileReader.readSeed and read back through public fields or accessors. Most accessors get or
 * set a single field unchanged. The two byte-copy helpers limit their input: setUcTokenTypeString
 * takes at most 8 bytes from a source array, and writePrivateData copies into the fixed
 * privateData buffer created by the constructor. toString prints every field on its own line for
 * logging.
 */
package com.dc.engine.core;

import com.dc.engine.core.util.CryptoUtil;

/**
 * Token信息类。
 */
public final class TokenData {
    /** 序列号（数值） */
    public long ulSerialNumber;
    /** 序列号（数字字符串） */
    public String ucSerialNumber = "";
    /** token ulPRNLen */
    public long ulPRNLen;
    /** token interval */
    public long ulInterval;
    /** Token开始时间 */
    public long ulBirth;
    /** Token失效时间 */
    public long ulDeath;
    /** Token型号 */
    public char cTokenType;
    /** 是否硬件Token */
    public char cIsHardwareToken;
    /** 加密算法 */
    public char cAlgorithmSData;
    /** 加密算法 */
    public char cAlgorithmToken;
    /** token状态 */
    public int iState;
    /** 是否生效  */
    public char cEnabled;
    /** Token是否分配（使用） */
    public char cAssigned;
    /** 次数PRN */
    public char cNextPRNMode;
    /** pin码是否未生效 */
    public char cPINDisabled;
    /** 上次登录时间 */
    public long ulLastlogin;
    /** 用户登录名 */
    public String ucUserLoginID = "";
    /** 用户的名 */
    public String ucUserFirstName = "";
    /** 用户的姓 */
    public String ucUserLastName = "";
    /** 最大错误pin码次数 */
    public int iMaxBadPins;
    /** 下一个口令模式阈值 */
    public int iNextTokencodeModeThreshold;
    /** 最大重复次数 */
    public int iMaxRepeateds;
    /** 最大下一个口令模式错误次数  */
    public int iMaxBadNextTokencodes;
    /** 时间窗口精度 */
    public int iPrecision;
    /** 大时间窗口 */
    public int iLargeWindowSeconds;
    /** 中时间窗口 */
    public int iMediumWindowSeconds;
    /** 小时间窗口 */
    public int iSmallWindowSeconds;
    /** token类型 */
    public String ucTokenTypeString = "";
    /** token种子长度 */
    public int iSeedLen;
    /** 保留字段 */
    public String ucReserved = "";
    /** 保留加密数据 */
    public byte[] privateData = null;

    /**
     * Token信息类。
     */
    public TokenData() {
        // privateData is always created with 232 bytes. readSeed fills only its first 16, and
        // writePrivateData never enlarges it.
        privateData = new byte[232];
    }

    /**
     * 获取序列号（数字字符串）。
     * @return 序列号
     */
    public final String getUcSerialNumber() {
        // readSeed sets this to the decimal text of ulSerialNumber, so the two always agree after
        // a record is loaded.
        return ucSerialNumber;
    }

    public final long getUlPRNLen() {
        // readSeed fills this from record bytes 20 to 23.
        return ulPRNLen;
    }

    public final long getUlInterval() {
        // readSeed fills this from bytes 24 to 27. The same value divides the window seconds when
        // the window steps are computed.
        return ulInterval;
    }

    public final long getUlBirth() {
        // readSeed fills this from bytes 28 to 31, and ulDeath from bytes 32 to 35.
        return ulBirth;
    }

    /**
     * 获取Token失效时间。
     * @return Token失效时间
     */
    public final long getUlDeath() {
        return ulDeath;
    }

    /**
     * 获取Token型号。
     * @return Token型号
     */
    public final char getCTokenType() {
        return cTokenType;
    }

    /**
     * 获取是否硬件Token标志。
     * @return 标志
     */
    public final char getCIsHardwareToken() {
        return cIsHardwareToken;
    }

    /**
     * 获取加密算法。
     * @return 加密算法
     */
    public final char getCAlgorithmToken() {
        return cAlgorithmToken;
    }

    /**
     * 设置Token状态。
     * @param state 状态
     */
    public final void setIState(int state) {
        this.iState = state;
    }

    /**
     * 获取Token是否生效。
     * @return 生效标志
     */
    public final char getCEnabled() {
        return cEnabled;
    }

    /**
     * 设置Token是否生效。
     * @param enabled 生效标志（0或1）
     */
    public final void setCEnabled(char enabled) {
        this.cEnabled = enabled;
    }

    /**
     * 获取Token是否分配（使用）。
     * @return 分配标志
     */
    public final char getCAssigned() {
        return cAssigned;
    }

    /**
     * 设置是否次数PRN。
     * @param nextPrn 0（否）1（是）
     */
    public final void setCNextPRNMode(char nextPrn) {
        this.cNextPRNMode = nextPrn;
    }

    /**
     * 获取是否次数PRN。
     * @return 0（否）1（是）
     */
    public final char getCNextPRNMode() {
        return cNextPRNMode;
    }

    /**
     * 获取pin码是否未生效。
     * @return 标志
     */
    public final char getCPINDisabled() {
        return cPINDisabled;
    }

    /**
     * 获取上次登录时间。
     * @return 上次登录时间
     */
    public final long getUlLastlogin() {
        return ulLastlogin;
    }

    /**
     * 获取最大错误pin码次数。
     * @return 最大错误pin码次数
     */
    public final int getIMaxBadPins() {
        return iMaxBadPins;
    }

    /**
     * 获取下一个口令模式阈值。
     * @return 下一个口令模式阈值
     */
    public final int getINextTokencodeModeThreshold() {
        return iNextTokencodeModeThreshold;
    }

    /**
     * 获取最大重复次数。
     * @return 最大重复次数
     */
    public final int getIMaxRepeateds() {
        return iMaxRepeateds;
    }

    /**
     * 获取最大下一个口令模式错误次数。
     * @return 最大下一个口令模式错误次数
     */
    public final int getIMaxBadNextTokencodes() {
        return iMaxBadNextTokencodes;
    }

    /**
     * 设置大时间窗口。
     * @param seconds 大时间窗口
     */
    public final void setILargeWindowSeconds(int seconds) {
        // Changing a window here does not recompute the step counts that readSeed derived from the
        // original seconds.
        this.iLargeWindowSeconds = seconds;
    }

    /**
     * 获取中时间窗口。
     * @return 中时间窗口
     */
    public final int getIMediumWindowSeconds() {
        return iMediumWindowSeconds;
    }

    /**
     * 设置中时间窗口。
     * @param seconds 中时间窗口
     */
    public final void setIMediumWindowSeconds(int seconds) {
        this.iMediumWindowSeconds = seconds;
    }

    /**
     * 获取小时间窗口。
     * @return 小时间窗口
     */
    public final int getISmallWindowSeconds() {
        return iSmallWindowSeconds;
    }

    /**
     * 设置小时间窗口。
     * @param seconds 小时间窗口
     */
    public final void setISmallWindowSeconds(int seconds) {
        this.iSmallWindowSeconds = seconds;
    }

    /**
     * 设置token类型（字符串），最多读取8字节。
     * @param array   token类型
     * @param offset  偏移量
     * @param len     长度（未使用）
     */
    public final void setUcTokenTypeString(byte[] array, int offset, int len) {
        // A null array, a negative offset or an offset past the end is ignored, and the current
        // string is kept.
        if (array == null) {
            return;
        }
        if (offset < 0) {
            return;
        }
        if (offset > array.length) {
            return;
        }
        // At most 8 bytes are read, fewer near the end of the array. Example: a 112-byte record at
        // offset 92 has 20 bytes left, so 8 are used. At offset 108 only 4 would be used, and an
        // offset equal to the length gives a zero-length read.
        if (8 <= array.length - offset) {
            this.ucTokenTypeString = CryptoUtil.readCString(array, offset, 8);
        } else {
            len = array.length - offset;
            this.ucTokenTypeString = CryptoUtil.readCString(array, offset, len);
        }
    }

    /**
     * 获取token种子长度。
     * @return token种子长度
     */
    public final int getISeedLen() {
        return iSeedLen;
    }

    /**
     * 设置token种子长度。
     * @param seedLen token种子长度
     */
    public final void setISeedLen(int seedLen) {
        this.iSeedLen = seedLen;
    }

    /**
     * 写入token种子保留加密数据。
     * @param offsetPrivate privateData偏移量
     * @param array         写入数据
     * @param offsetArray   array偏移量（未使用，始终从0开始复制）
     * @param len           长度
     */
    public final void writePrivateData(int offsetPrivate, byte[] array, int offsetArray, int len) {
        // A negative destination offset, a null source or a non-positive length leaves privateData
        // unchanged.
        if (offsetPrivate < 0) {
            return;
        }
        if (array == null) {
            return;
        }
        if (len <= 0) {
            return;
        }
        // The length is clamped to the source size, and copying always starts at source index 0,
        // whatever offsetArray says. Example: len 20 with a 16-byte array copies 16 bytes.
        if (len <= array.length) {
            // The destination range is not clamped: if offsetPrivate plus len exceeds 232,
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(array, 0, privateData, offsetPrivate, len);
        } else {
            len = array.length;
            System.arraycopy(array, 0, privateData, offsetPrivate, len);
        }
    }

    /**
     * 打印Token信息。
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("getUlSerialNumber             :" + this.ulSerialNumber);
        sb.append("\ngetUcSerialNumber             :" + this.ucSerialNumber);
        sb.append("\ngetUlPRNLen                   :" + this.ulPRNLen);
        sb.append("\ngetUlInterval                 :" + this.ulInterval);
        sb.append("\ngetUlBirth                    :" + this.ulBirth);
        sb.append("\ngetUlDeath                    :" + this.ulDeath);
        // Char fields are cast to int so their numeric codes are printed rather than raw
        // characters, which may not be printable.
        sb.append("\ngetCTokenType                 :" + (int) this.cTokenType);
        sb.append("\ngetCIsHardwareToken           :" + (int) this.cIsHardwareToken);
        sb.append("\ngetCAlgorithmSData            :" + (int) this.cAlgorithmSData);
        sb.append("\ngetCAlgorithmToken            :" + (int) this.cAlgorithmToken);
        sb.append("\ngetIState                     :" + this.iState);
        sb.append("\ngetCEnabled                   :" + (int) this.cEnabled);
        sb.append("\ngetCAssigned                  :" + (int) this.cAssigned);
        sb.append("\ngetCNextPRNMode               :" + (int) this.cNextPRNMode);
        sb.append("\ngetCPINDisabled               :" + (int) this.cPINDisabled);
        sb.append("\ngetUlLastlogin                :" + this.ulLastlogin);
        sb.append("\ngetUcUserLoginID              :" + this.ucUserLoginID);
        sb.append("\ngetUcUserFirstName            :" + this.ucUserFirstName);
        sb.append("\ngetUcUserLastName             :" + this.ucUserLastName);
        sb.append("\ngetIMaxBadPins                :" + this.iMaxBadPins);
        sb.append("\ngetINextTokencodeModeThreshold:" + this.iNextTokencodeModeThreshold);
        sb.append("\ngetIMaxRepeateds              :" + this.iMaxRepeateds);
        sb.append("\ngetIMaxBadNextTokencodes      :" + this.iMaxBadNextTokencodes);
        sb.append("\ngetIPrecision                 :" + this.iPrecision);
        sb.append("\ngetILargeWindowSeconds        :" + this.iLargeWindowSeconds);
        sb.append("\ngetIMediumWindowSeconds       :" + this.iMediumWindowSeconds);
        sb.append("\ngetISmallWindowSeconds        :" + this.iSmallWindowSeconds);
        sb.append("\ngetUcTokenTypeString          :" + this.ucTokenTypeString);
        sb.append("\ngetISeedLen                   :" + this.iSeedLen);
        sb.append("\ngetUcReserved                 :" + this.ucReserved);

        // Concatenating the array prints its type and identity hash, not the bytes it holds.
        sb.append("\ngetUcPrivateData              :" + this.privateData);

        return sb.toString();
    }
}
