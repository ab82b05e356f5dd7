/*
 * Generates and administers one-time passcodes for the single token record held in tokenData. For
 * time codes, getDynamicode validates the record's state, aligns the time to the token interval
 * with a drift correction, and builds a 20-byte key from the secret seed parts. It then passes
 * them by algorithm number to makeTokenCode or makeTokenCodeEx, which turn an RC6, AES or
 * HMAC-SHA1 output into a decimal string. Challenge, unlock and activation codes follow the same
 * pattern in makeResponseCode, makeResponseCodeTime, makeUnlockCode and the activation methods.
 * State changes check out the secret TokenSeed, update the public and secret copies together and
 * check both back in. Every step reports through the inherited errorCode, and a record must be
 * loaded first, for example with loadTokenBySn.
 */
package com.dc.engine.core;

import java.util.Date;

import com.dc.core.util.CertUtil;
import com.dc.engine.core.util.CryptoUtil;

/**
 * Each operation reports its outcome through the inherited errorCode as well as a null or false
 * return, and several public operations set it to 0 when they succeed. Some methods only set it on
 * failure, so a later isSuccess check passes only because an earlier step left errorCode at
 * success.
 */
public class DCSHDynamiCode extends DCSHEngine {

    /**
     * Public record of the one token this instance works on. It starts null and is set by
     * loadTokenBySn, makeActiveCodeByTokenSn or other code in this package. Most state changes
     * replace it with the object that checkInTokenSecretData returns, and operations that read it
     * fail with errorCode 206 while it is null.
     */
    TokenData tokenData = null;

    String pinForCheck = null;


    // CONSTRUCTOR
    public DCSHDynamiCode() {
        // Starting errorCode at 0 lets the isSuccess checks in later calls pass until something
        // fails; tokenData stays null until a record is loaded.
        errorCode = 0;
        logger.debug("init DCSHDynamiCode success , null == pdata ");
    }


    /**
     * Returns the live object the field refers to, so changes made by the caller are seen by this
     * instance and by later check-ins.
     */
    public final TokenData getTokenData() {
        return tokenData;
    }

    protected final String getPinForCheck() {
        return pinForCheck;
    }

    /**
     * Returns whole seconds since the Unix epoch minus two fixed offsets; the milliseconds are
     * dropped by the integer division. getDynamicode compares this shifted count against ulBirth,
     * ulDeath and lastSuccessLogin, and fromBaseTime undoes the shift.
     */
    public static long currentBaseTime() {
        Date timeNow = new Date();
        long t = timeNow.getTime() / 1000 - 1199116800 - 28800;
        return t;
    }

    private static long fromBaseTime(long time) {
        // Adds back exactly the offsets currentBaseTime removes, so
        // fromBaseTime(currentBaseTime()) is the current Unix time in seconds. The algorithm 9
        // branches and listDynamicodes use it to get epoch-based counts and display times.
        return time + 1199116800 + 28800;
    }


    /**
     * Turns an aligned base time and a seed into a decimal code for algorithm 2, 4, 7, 8, 9, 32 or
     * 48; getDynamicode calls it when cIsHardwareToken is 1. Failure returns null with errorCode
     * set, but success leaves errorCode untouched, so callers rely on it already holding success.
     */
    protected final String makeTokenCode(long time, byte[] seedData, int iSeedLen, int iPRNMode, int iAlgorithm) {
        logger.debug("enter makeTokenCode");

        // Negative time, a null seed and non-positive lengths or algorithm numbers are rejected
        // with errorCode 2 before any array is sized from them; a time of zero is accepted.
        if (time < 0 || seedData == null || iSeedLen <= 0 || iPRNMode <= 0 || iAlgorithm <= 0) {
            errorCode = 2;
            logger.error("makeTokenCode,DCSHEMBADARG error, error, error!!!");
            return null;
        }

        String tokenCode = new String();
        byte[] abySeed = new byte[20];
        char[] szCode = new char[iPRNMode];

        // abySeed is a 20-byte zero-padded copy of at most the first 20 seed bytes, so a 16-byte
        // seed leaves bytes 16 to 19 at zero. seedData must hold at least min(iSeedLen, 20) bytes.
        if (iSeedLen <= 20) {
            System.arraycopy(seedData, 0, abySeed, 0, iSeedLen);
        } else {
            System.arraycopy(seedData, 0, abySeed, 0, 20);
        }

        switch (iAlgorithm) {

            case 2: {

                // The 16-byte plaintext is the first four bytes of the longToBytesLE result
                // repeated four times. The first copy fills bytes 0-3, and each later copy
                // duplicates bytes 0-3 into the next quarter, so the copies must run in this
                // order.
                byte[] timeBlock = new byte[16];
                byte[] timeEncrypt = CryptoUtil.longToBytesLE(time);
                System.arraycopy(timeEncrypt, 0, timeBlock, 0, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 4, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 8, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 12, 4);

                byte[] seed = new byte[16];
                int len;
                // The RC6 key is 16 bytes: a shorter seed is zero-padded and a longer one is cut
                // to its first 16 bytes. This branch reads seedData directly rather than abySeed.
                if (iSeedLen < 16) {
                    len = iSeedLen;
                } else {
                    len = 16;
                }
                System.arraycopy(seedData, 0, seed, 0, len);

                byte[] cipherBlock = CryptoUtil.rc6Encrypt(timeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeTokenCode,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                // The low four bits of the last cipher byte pick a start index from 0 to 15, and
                // digits are read from there, wrapping once to the start of the block. Each
                // unsigned byte mod 10 plus 0x30 gives an ASCII digit. For offset 14 and six
                // digits the bytes read are 14, 15, 0, 1, 2 and 3, and a byte of 0xC8 (200) gives
                // '0'.
                int iOffset = cipherBlock[16 - 1] & 0x0F;

                for (int i = 0; i < iPRNMode; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }
                }
                tokenCode = String.copyValueOf(szCode);

                break;
            }


            case 4: {
                byte[] timeBlock = new byte[16];
                byte[] timeEncrypt = CryptoUtil.longToBytesLE(time);
                System.arraycopy(timeEncrypt, 0, timeBlock, 0, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 4, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 8, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 12, 4);

                byte[] seed = new byte[16];
                int len;
                if (iSeedLen < 16) {
                    len = iSeedLen;
                } else {
                    len = 16;
                }

                // The AES key comes from the padded abySeed rather than from seedData. The first
                // min(iSeedLen, 16) bytes are copied, and the rest of the 16-byte key stays zero.
                System.arraycopy(abySeed, 0, seed, 0, len);

                byte[] cipherBlock = CryptoUtil.aesEncryptEcb(timeBlock, seed);

                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeTokenCode,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                // The offset from the last cipher byte's low nibble is folded into 0-12 by
                // subtracting 12 from 13, 14 and 15, which gives 1, 2 and 3. Each loop step then
                // consumes one cipher byte starting at that position.
                int iOffset = (cipherBlock[16 - 1] & 0x0F);
                if (iOffset > 12) {
                    iOffset -= 12;
                }

                int j = 0;
                // Each cipher byte yields two digits, high nibble first, and a nibble of 10 to 15
                // has 10 taken off. So byte 0xA7 gives '0' then '7', and 0x3F gives '3' then '5'.
                // The loop runs iPRNMode / 2 times and fills szCode two characters at a time.
                for (int i = 0; i < iPRNMode / 2; i++) {
                    byte cipherByte = cipherBlock[iOffset + i];
                    byte digit;

                    if (((cipherByte >> 4) & 0x0F) >= 10) {
                        digit = (byte) (((cipherByte >> 4) & 0x0F) - 10);
                    } else {
                        digit = (byte) ((cipherByte >> 4) & 0x0F);
                    }

                    szCode[j++] = (char) (digit + 0x30);

                    if ((cipherByte & 0x0F) >= 10) {
                        digit = (byte) ((cipherByte & 0x0F) - 10);
                    } else {
                        digit = (byte) (cipherByte & 0x0F);
                    }

                    szCode[j++] = (char) (digit + 0x30);
                }

                tokenCode = String.copyValueOf(szCode);
                break;
            }


            case 7: {
                int iDiff;
                int j, iOffset, divisor, mod; //integer remainder
                long truncatedHash;
                byte[] hash;

                // The code length is split into groups of three digits plus a tail of mod digits
                // whose range is divisor, 10 to the power mod. For iPRNMode 8 this gives two full
                // groups, mod 2 and divisor 100, so the output is 3 + 3 + 2 digits.
                divisor = 1;
                iDiff = iPRNMode / 3;
                mod = iPRNMode % 3;

                for (int i = 0; i < mod; i++) {
                    divisor *= 10;
                }

                // The HMAC-SHA1 message is an 8-byte counter whose upper four bytes stay zero and
                // whose lower four are the first four bytes of the longToBytesBE result. The key
                // is the 20-byte abySeed.
                byte[] counter = new byte[8];
                byte[] timeBytes = CryptoUtil.longToBytesBE(time);
                System.arraycopy(timeBytes, 0, counter, 4, 4);
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, counter);

                // The offset comes from the low nibble of hash byte 19. Group j uses hash bytes
                // offset + 2j and offset + 2j + 1, so the groups walk through the hash two bytes
                // at a time.
                iOffset = hash[20 - 1] & 0xf;

                // Each group is reduced mod 1000 and left-padded with zeros, so 7 becomes 007.
                // Every full group therefore adds exactly three characters to tokenCode, which
                // starts as the empty string.
                for (j = 0; j < iDiff; j++) {
                    truncatedHash = hash[iOffset + j * 2];
                    truncatedHash &= 0x7f00;
                    truncatedHash |= hash[iOffset + j * 2 + 1] & 0xff;
                    truncatedHash %= 1000;
                    String temp = Long.toString(truncatedHash);
                    while (temp.length() < 3) {
                        temp = "0" + temp;
                    }
                    tokenCode += temp;
                }

                if (mod > 0) {
                    truncatedHash = hash[iOffset + j * 2];
                    truncatedHash &= 0x7f00;
                    // with offset 15 the last byte wraps to the start of the 20-byte hash
                    truncatedHash |= hash[(iOffset + j * 2 + 1) % 20] & 0xff;
                    truncatedHash %= divisor;

                    String temp;
                    // A one-digit tail needs no padding because a value mod 10 is a single
                    // character; only the two-digit tail is padded, so 5 becomes 05.
                    if (mod == 1) {
                        temp = Long.toString(truncatedHash);
                        tokenCode += temp;
                    }

                    if (mod == 2) {
                        temp = Long.toString(truncatedHash);
                        while (temp.length() < mod) {
                            temp = "0" + temp;
                        }
                        tokenCode += temp;
                    }
                }
                break;
            }

            case 8:
            case 9:
            case 32: {
                long uiHMAC_SHA1_Data;
                long uiOffset;
                long timeData = 0;
                byte[] timeBin = null;
                byte[] hash;

                // algorithm 9 counts minutes since the epoch instead of token intervals
                if (iAlgorithm == 9) {
                    timeData = fromBaseTime(time) / 60;
                } else {
                    timeData = time;
                }


                timeBin = new byte[8];
                // Uses the same 8-byte counter layout as algorithm 7, filled from the timeData
                // chosen above; the key is again the 20-byte abySeed.
                byte[] timeBytes = CryptoUtil.longToBytesBE(timeData);
                System.arraycopy(timeBytes, 0, timeBin, 4, 4);
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, timeBin);


                // Truncation: the low nibble of the last hash byte selects four bytes starting at
                // that offset. They are read big-endian with the top bit of the first cleared,
                // giving a non-negative value below 2^31 that the int shifts cannot turn negative.
                uiOffset = hash[hash.length - 1] & 0x0F;
                uiHMAC_SHA1_Data = (hash[(int) uiOffset] & 0x7F) << 24 | ((hash[(int) uiOffset + 1] & 0xFF) << 16) |
                        ((hash[(int) uiOffset + 2] & 0xFF) << 8) | ((hash[(int) uiOffset + 3] & 0xFF));

                // The value is reduced by the powersOfTen entry at iPRNMode and left-padded to
                // iPRNMode characters. If that entry is 1000000, 1234567 becomes 234567 and 42
                // becomes 000042. iPRNMode must be a valid index into powersOfTen.
                uiHMAC_SHA1_Data %= CryptoUtil.powersOfTen[iPRNMode];
                tokenCode = Long.toString(uiHMAC_SHA1_Data);
                while (tokenCode.length() < iPRNMode) {
                    tokenCode = "0" + tokenCode;
                }
                break;
            }

            case 48: {
                // Algorithm 48 builds the counter from the longToBytesLE result instead of the
                // big-endian form used by 7, 8, 9 and 32, again in the low four bytes of an 8-byte
                // array.
                byte[] timeBytes = CryptoUtil.longToBytesLE(time);
                byte[] abyCtr = new byte[8];

                System.arraycopy(timeBytes, 0, abyCtr, 4, 4);

                // The HMAC key here is exactly iSeedLen bytes of the caller's seedData, neither
                // padded nor cut to 20, so seedData must hold at least iSeedLen bytes.
                byte[] abyKey = new byte[iSeedLen];
                System.arraycopy(seedData, 0, abyKey, 0, iSeedLen);
                byte[] hash;
                hash = CryptoUtil.hmac("HmacSHA1", abyKey, abyCtr);

                int uiOffset = hash[hash.length - 1] & 0x0F;

                long uiHMAC_SHA1_Data = (hash[uiOffset] & 0x7F) << 24 | ((hash[uiOffset + 1] & 0xFF) << 16) |
                        ((hash[uiOffset + 2] & 0xFF) << 8) | ((hash[uiOffset + 3] & 0xFF));

                uiHMAC_SHA1_Data %= CryptoUtil.powersOfTen[iPRNMode];
                tokenCode = Long.toString(uiHMAC_SHA1_Data);
                while (tokenCode.length() < iPRNMode) {
                    tokenCode = "0" + tokenCode;
                }
                break;
            }


            // Any other algorithm number returns null with errorCode 205.
            default:
                errorCode = 205;
                logger.error("makeTokenCode,DCSHEMALGERROR error, error!!!");
                return null;

        }
        logger.debug("makeTokenCode,success...");

        return tokenCode;
    }//end makeTokenCode


    /**
     * Produces the same kind of code as makeTokenCode for tokens whose cIsHardwareToken is not 1,
     * with two differences. Algorithm 4 reads digits like algorithm 2, each cipher byte mod 10
     * with wraparound, instead of splitting nibbles. Algorithm 9 divides the epoch-based time by
     * iInterval rather than by 60. Success leaves errorCode as it was.
     */
    protected final String makeTokenCodeEx(String serialNo, int iInterval, long time, byte[] seedData, int iSeedLen, int iPRNMode, int iAlgorithm) {

        // Besides makeTokenCode's checks, a null or empty serial number and a non-positive
        // interval are rejected with errorCode 2, so iInterval is positive by the time algorithm 9
        // divides by it.
        if (serialNo == null || serialNo.length() == 0 || iInterval <= 0 || time < 0 || seedData == null || iSeedLen <= 0 || iPRNMode <= 0 || iAlgorithm <= 0) {
            errorCode = 2;
            logger.error("makeTokenCode_Ex,DCSHEMBADARG error, error!!!");
            return null;
        }


        String tokenCode = new String();
        byte[] abySeed = new byte[20];
        char[] szCode = new char[iPRNMode];

        if (iSeedLen <= 20) {
            System.arraycopy(seedData, 0, abySeed, 0, iSeedLen);
        } else {
            System.arraycopy(seedData, 0, abySeed, 0, 20);
        }



        switch (iAlgorithm) {
            case 2: {

                byte[] timeBlock = new byte[16];
                byte[] timeEncrypt = CryptoUtil.longToBytesLE(time);
                System.arraycopy(timeEncrypt, 0, timeBlock, 0, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 4, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 8, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 12, 4);

                byte[] seed = new byte[16];
                int len;
                if (iSeedLen < 16) {
                    len = iSeedLen;
                } else {
                    len = 16;
                }
                System.arraycopy(seedData, 0, seed, 0, len);

                byte[] cipherBlock = CryptoUtil.rc6Encrypt(timeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeTokenCode_Ex,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                int iOffset = cipherBlock[16 - 1] & 0x0F;

                for (int i = 0; i < iPRNMode; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }

                }
                tokenCode = String.copyValueOf(szCode);
                break;
            }


            case 4: {
                byte[] timeBlock = new byte[16];
                byte[] timeEncrypt = CryptoUtil.longToBytesLE(time);
                System.arraycopy(timeEncrypt, 0, timeBlock, 0, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 4, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 8, 4);
                System.arraycopy(timeBlock, 0, timeBlock, 12, 4);

                byte[] seed = new byte[16];
                int len;
                if (iSeedLen < 16) {
                    len = iSeedLen;
                } else {
                    len = 16;
                }
                System.arraycopy(abySeed, 0, seed, 0, len);

                byte[] cipherBlock = CryptoUtil.aesEncryptEcb(timeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeTokenCode_Ex,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                // The AES offset here keeps the full 0-15 range with wraparound, unlike the fold
                // into 0-12 in makeTokenCode, so the two methods can give different codes for the
                // same cipher block.
                int iOffset = cipherBlock[16 - 1] & 0x0F;

                for (int i = 0; i < iPRNMode; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }

                }
                tokenCode = String.copyValueOf(szCode);
                break;
            }


            case 7: {
                int iDiff;
                int j, iOffset, divisor, mod; //integer remainder
                long truncatedHash;
                byte[] hash;

                divisor = 1;
                iDiff = iPRNMode / 3;
                mod = iPRNMode % 3;

                for (int i = 0; i < mod; i++) {
                    divisor *= 10;
                }

                byte[] counter = new byte[8];
                byte[] timeBytes = CryptoUtil.longToBytesBE(time);
                System.arraycopy(timeBytes, 0, counter, 4, 4);
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, counter);

                iOffset = hash[20 - 1] & 0xf;

                for (j = 0; j < iDiff; j++) {
                    truncatedHash = hash[iOffset + j * 2];
                    truncatedHash &= 0x7f00;
                    truncatedHash |= hash[iOffset + j * 2 + 1] & 0xff;
                    truncatedHash %= 1000;
                    String temp = Long.toString(truncatedHash);
                    while (temp.length() < 3) {
                        temp = "0" + temp;
                    }
                    tokenCode += temp;
                }

                if (mod > 0) {
                    truncatedHash = hash[iOffset + j * 2];
                    truncatedHash &= 0x7f00;
                    // with offset 15 the last byte wraps to the start of the 20-byte hash
                    truncatedHash |= hash[(iOffset + j * 2 + 1) % 20] & 0xff;
                    truncatedHash %= divisor;

                    String temp;
                    if (mod == 1) {
                        temp = Long.toString(truncatedHash);
                        tokenCode += temp;
                    }

                    if (mod == 2) {
                        temp = Long.toString(truncatedHash);
                        while (temp.length() < mod) {
                            temp = "0" + temp;
                        }
                        tokenCode += temp;
                    }
                }

                break;
            }


            case 8:
            case 9:
            case 32: {
                long uiHMAC_SHA1_Data;
                long timeData = 0;
                byte[] timeBin = null;
                byte[] hash;

                // algorithm 9 counts whole intervals since the epoch
                if (iAlgorithm == 9) {
                    // With iInterval 30, for example, the counter is the Unix second count divided
                    // by 30 using integer division, so it advances once every 30 seconds of epoch
                    // time.
                    timeData = fromBaseTime(time) / iInterval;
                } else {
                    timeData = time;
                }

                timeBin = new byte[8];
                byte[] timeBytes = CryptoUtil.longToBytesBE(timeData);
                System.arraycopy(timeBytes, 0, timeBin, 4, 4);
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, timeBin);

                int uiOffset = (int) hash[hash.length - 1] & 0x0F;
                uiHMAC_SHA1_Data = (hash[uiOffset] & 0x7F) << 24 | ((hash[uiOffset + 1] & 0xFF) << 16) |
                        ((hash[uiOffset + 2] & 0xFF) << 8) | ((hash[uiOffset + 3] & 0xFF));
                uiHMAC_SHA1_Data %= CryptoUtil.powersOfTen[iPRNMode];
                tokenCode = Long.toString(uiHMAC_SHA1_Data);
                while (tokenCode.length() < iPRNMode) {
                    tokenCode = "0" + tokenCode;
                }
                break;
            }


            case 48: {
                byte[] timeBytes = CryptoUtil.longToBytesLE(time);
                byte[] abyCtr = new byte[8];

                System.arraycopy(timeBytes, 0, abyCtr, 4, 4);

                byte[] abyKey = new byte[iSeedLen];
                System.arraycopy(seedData, 0, abyKey, 0, iSeedLen);
                byte[] hash;
                hash = CryptoUtil.hmac("HmacSHA1", abyKey, abyCtr);

                int uiOffset = hash[hash.length - 1] & 0x0F;

                long uiHMAC_SHA1_Data = (hash[uiOffset] & 0x7F) << 24 | ((hash[uiOffset + 1] & 0xFF) << 16) |
                        ((hash[uiOffset + 2] & 0xFF) << 8) | ((hash[uiOffset + 3] & 0xFF));

                uiHMAC_SHA1_Data %= CryptoUtil.powersOfTen[iPRNMode];
                tokenCode = Long.toString(uiHMAC_SHA1_Data);
                while (tokenCode.length() < iPRNMode) {
                    tokenCode = "0" + tokenCode;
                }
                break;
            }

            default:
                errorCode = 205;
                logger.error("makeTokenCode_Ex,DCSHEMALGERROR error, error!!!");
                return null;
        }

        logger.debug("makeTokenCode_Ex,success...");
        return tokenCode;
    }//end makeTokenCodeEx


    /**
     * Records a login time on inData and checks it back in with seed, storing the result in
     * tokenData. Type 0 records the given time, type 1 records the last successful login plus one
     * interval, and other types leave ulLastlogin unchanged. It returns false if the check-in
     * fails and otherwise returns flag as passed, so a caller can pass its own verdict through.
     */
    protected final boolean savePdata(long time, TokenData inData, TokenSeed seed, boolean flag) {
        if (inData.cTokenType == 0) {
            inData.ulLastlogin = time;
        }
        if (inData.cTokenType == 1) {
            inData.ulLastlogin = seed.lastSuccessLogin + inData.ulInterval;
        }

        tokenData = checkInTokenSecretData(inData, seed);

        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("savePdata,checkInTokenSecretData error, error!!!");
            return false;
        }

        return flag;
    }


    /**
     * Estimates a drift correction from how far uiTime has moved past the last successful login,
     * scaled by offsetIndex. It returns 0 when there is no earlier login (0), when uiTime is not
     * after it, or when the gap exceeds a third of lastSuccessLogin. That last test is integer
     * division: lastSuccessLogin / gap < 3 holds exactly when lastSuccessLogin < 3 * gap.
     */
    protected static int calcClockDrift(long uiTime, long lastSuccessLogin, int offsetIndex, long ulInterval) {

        if (lastSuccessLogin == 0) {
            return 0;
        }

        if (uiTime <= lastSuccessLogin) {
            return 0;
        }

        if (lastSuccessLogin / (uiTime - lastSuccessLogin) < 3) {
            return 0;
        }

        // Worked case: uiTime 1000, lastSuccessLogin 900, ulInterval 60 and offsetIndex 30 give a
        // gap of 100, and 900 / 100 = 9 passes the ratio test. Then 30 * (100 + 30 - 60) / 900 =
        // 2100 / 900 = 2, because long division truncates toward zero, and the result is cast to
        // int.
        long clockDrift =
                offsetIndex * (uiTime - lastSuccessLogin + ulInterval / 2 - ulInterval) / (lastSuccessLogin);

        return (int) clockDrift;
    }


    /**
     * Builds a text listing of the codes around the current time, one line per token interval,
     * each holding the display time, a colon and the code. If any single code cannot be produced
     * the result is null with errorCode 209, and the lines built so far are discarded.
     */
    protected final String listDynamicodes(long baseTime, int offsetIndex) {
        String listing = new String();

        if (tokenData == null) {
            errorCode = 206;
            logger.error("getPointedTimeAndCountDynamicode,DCSHEMFIRSTINITPDATA error, error!!!");
            return null;
        }

        // the listing always starts from the local system time
        baseTime = currentBaseTime();

        // The loop covers 20 intervals before through 40 after the start, 61 lines in all; with a
        // 60-second interval that spans 20 minutes back and 40 minutes ahead.
        for (int i = -20; i < 41; i++) {
            // tokenTime is in base-relative seconds. It is converted to Unix milliseconds only for
            // display below.
            long tokenTime = baseTime + i * tokenData.ulInterval;
            String code = getDynamicode(tokenTime);
            if (code == null) {
                errorCode = 209;
                logger.error("getPointedTimeAndCountDynamicode,DCSHEMGENDYNAMICODEERROR error, error!!!");
                return null;
            }
            listing += CryptoUtil.formatTime(fromBaseTime(tokenTime) * 1000) + " : " + code + "\n";
        }

        errorCode = 0;
        logger.debug("getPointedTimeAndCountDynamicode,DCSHEMSUCCESS success...");

        return listing;
    }


    /**
     * Produces the code the loaded token shows at a base time, where 0 means now. Checks run in a
     * fixed order: record loaded, time within ulBirth to ulDeath, secret data checked out, token
     * assigned, enabled, and not permanently disabled (iNewToken 2). Each failure returns null
     * with its own errorCode, and success sets errorCode to 0.
     */
    private String getDynamicode(long time) {
        TokenData pdata = tokenData;

        if (pdata == null) {
            errorCode = 206;
            logger.error("getDynamicode,DCSHEMFIRSTINITPDATA error, error!!!");
            return null;
        }

        if (0L == time) {//use local system time
            time = currentBaseTime();
        }

        // The range test uses the unadjusted time, before drift correction or interval alignment,
        // and both bounds are inclusive.
        if (time > pdata.ulDeath || time < pdata.ulBirth) {
            errorCode = 5;
            logger.error("getDynamicode,DCSHEMTIMRNG error, error!!!");
            return null;
        }

        TokenSeed pdataSecret = checkOutTokenSecretData(pdata);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("getDynamicode,checkOutTokenSecretData error, error!!!");
            return null;
        }

        if (pdata.cAssigned != 1) {
            errorCode = 6;
            logger.error("getDynamicode,DCSHEMNOTASSIGNED error, error!!!");
            return null;
        }

        if (pdata.cEnabled != 1) {
            errorCode = 7;
            logger.error("getDynamicode,DCSHEMDISABLE error, error!!!");
            return null;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("getDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
            return null;
        }

        long alignedTime;
        // Type 0 tokens are time-based: the drift correction is added, then the time is rounded
        // down to a multiple of ulInterval. For time 1005, drift 0 and interval 60, alignedTime is
        // 1005 - 45 = 960, so every second from 960 to 1019 yields the same code.
        if (pdata.cTokenType == 0) {
            long adjusted = time + calcClockDrift(time, pdataSecret.lastSuccessLogin, pdataSecret.ulOffsetValue, pdata.ulInterval);
            alignedTime = adjusted - adjusted % pdata.ulInterval;
        } else {
            if (pdata.cTokenType != 1) {
                errorCode = 52;
                logger.error("getDynamicode,DCSHEMBADTYPE error, error!!!");
                return null;
            }
            // Type 1 tokens do not use the time argument as the code input; they use the last
            // successful login plus one interval. Any other token type fails with errorCode 52.
            alignedTime = pdataSecret.lastSuccessLogin + pdata.ulInterval;
        }

        byte[] curSeed = new byte[20];
        int seedLen;
        // A stored seed length of 0, a negative value or more than 20 is replaced by 16 and
        // written back into the record, so this read also changes pdata.iSeedLen.
        if ((pdata.iSeedLen <= 20) && (pdata.iSeedLen > 0)) {
            seedLen = pdata.iSeedLen;
        } else {
            pdata.iSeedLen = 16;
            seedLen = 16;
        }

        // The 20-byte key is the first 16 bytes of seed followed by the first 4 of seedEx,
        // regardless of seedLen; seedLen only tells the generators how many of these bytes to use.
        System.arraycopy(pdataSecret.seed, 0, curSeed, 0, 16);
        System.arraycopy(pdataSecret.seedEx, 0, curSeed, 16, 4);

        String code;
        // Both generators receive alignedTime plus ulOffsetValue, the same value used as the drift
        // scale factor above. Only a cIsHardwareToken of exactly 1 selects makeTokenCode; every
        // other value goes to makeTokenCodeEx together with the serial number and interval.
        if (pdata.cIsHardwareToken != 1) {
            code = makeTokenCodeEx(pdata.ucSerialNumber, (int) pdata.ulInterval, alignedTime + pdataSecret.ulOffsetValue,
                    curSeed, seedLen, (int) pdata.ulPRNLen, pdata.cAlgorithmToken);
        } else {
            code = makeTokenCode(alignedTime + pdataSecret.ulOffsetValue, curSeed, seedLen, (int) pdata.ulPRNLen,
                    pdata.cAlgorithmToken);
        }

        // The generators leave errorCode alone on success, so this check passes only because
        // checkOutTokenSecretData left it at success and the generator did not overwrite it.
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("getDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
            return null;
        }

        errorCode = 0;
        logger.debug("getDynamicode,DCSHEMSUCCESS, success...");
        return code;
    }


    /**
     * Assigns the loaded token to a login ID of 1 to 48 characters. It marks both the public and
     * secret copies as assigned, stores the ID, resets the secret PIN to the fixed default and
     * writes both copies back. A permanently disabled token (iNewToken 2) is refused with
     * errorCode 8.
     */
    public final boolean setUserLogin(String ucUserLoginID) {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("setUserLogin,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        if ((ucUserLoginID == null) || (ucUserLoginID.length() == 0) || (ucUserLoginID.length() > 48)) {
            errorCode = 2;
            logger.error("setUserLogin,DCSHEMBADARG error, error!!!");
            return false;
        }

        TokenSeed pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setUserLogin,checkOutTokenSecretData error, error!!!");
            return false;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("setUserLogin,DCSHEMFOREVERDISABLE error, error!!!");
            return false;
        }

        // Both copies carry cAssigned and both are updated before the check-in, so the stored pair
        // stays consistent.
        tokenData.cAssigned = 1;
        pdataSecret.cAssigned = 1;
        tokenData.ucUserLoginID = ucUserLoginID;
        pdataSecret.ucPin = "888888";

        // The record returned by the check-in replaces tokenData, so later calls work on the
        // written-back version.
        tokenData = checkInTokenSecretData(tokenData, pdataSecret);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setUserLogin,checkInTokenSecretData error, error!!!");
            return false;
        }

        logger.debug("setUserLogin, success...");

        errorCode = 0;
        return true;
    }


    /**
     * Enables an assigned token and sets its PIN. A null PIN selects the fixed default; otherwise
     * the PIN must be 4 to 8 characters or errorCode 2 results. That argument check runs before
     * the secret data is checked out.
     */
    public final boolean enableToken(String ucNewPIN) {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("enableToken,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        if (ucNewPIN != null && (ucNewPIN.length() < 4 || ucNewPIN.length() > 8)) {
            errorCode = 2;
            logger.error("enableToken,DCSHEMBADARG error, error!!!");
            return false;
        }

        TokenSeed pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("enableToken,checkOutTokenSecretData error, error!!!");
            return false;
        }

        // An unassigned token (cAssigned 0) fails with errorCode 6. Any nonzero cAssigned passes
        // here, whereas getDynamicode demands exactly 1.
        if (tokenData.cAssigned == 0) {
            errorCode = 6;
            logger.error("enableToken,DCSHEMNOTASSIGNED error, error!!!");
            return false;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("enableToken,DCSHEMFOREVERDISABLE error, error!!!");
            return false;
        }
        tokenData.cEnabled = 1;
        pdataSecret.cEnabled = 1;

        // Enabling clears the bad PIN, bad code, repeated code and bad next-code counters in the
        // secret copy.
        pdataSecret.iBadPins = 0;
        pdataSecret.iBadTokencodes = 0;
        pdataSecret.iRepeateds = 0;
        pdataSecret.iBadNextTokencodes = 0;

        // A pending next-code mode is cleared and the state set to 2 on both copies. The iNewToken
        // test runs afterwards, so a new token (iNewToken 1) ends in state 1 even when this block
        // has run.
        if (tokenData.cNextPRNMode != 0) {
            tokenData.cNextPRNMode = 0;
            pdataSecret.cNextPRNMode = 0;
            tokenData.iState = 2;
            pdataSecret.iState = 2;
        }

        if (ucNewPIN == null) {
            pdataSecret.ucPin = "888888";
        } else {
            pdataSecret.ucPin = ucNewPIN;
        }

        if (pdataSecret.iNewToken == 1) {
            tokenData.iState = 1;
            pdataSecret.iState = 1;
        }

        tokenData = checkInTokenSecretData(tokenData, pdataSecret);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("enableToken,checkInTokenSecretData error, error!!!");
            return false;
        }

        errorCode = 0;
        logger.debug("enableToken,DCSHEMSUCCESS, success...");

        return true;
    }


    /**
     * Sets or clears the PIN-disabled flag of an enabled, not permanently disabled token. Only 0
     * and 1 are accepted, and a null record and an invalid flag both report errorCode 206. A
     * request that would not change the stored state returns true without a check-in.
     */
    public final boolean setPinDisabledFlag(int bPinDisabledFlag) {
        if (tokenData == null || !((bPinDisabledFlag == 1) || bPinDisabledFlag == 0)) {
            errorCode = 206;
            logger.error("setPinDisabledFlag,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        TokenSeed pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setPinDisabledFlag,checkOutTokenSecretData error, error!!!");
            return false;
        }

        if (tokenData.cEnabled == 0) {
            errorCode = 7;
            logger.error("setPinDisabledFlag,DCSHEMDISABLE error, error!!!");
            return false;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("setPinDisabledFlag,DCSHEMFOREVERDISABLE error, error!!!");
            return false;
        }

        if (bPinDisabledFlag == tokenData.cPINDisabled) {
            errorCode = 0;
            logger.debug("setPinDisabledFlag,DCSHEMSUCCESS, success...");
            return true;
        }

        // By this point the flag is 0 or 1 and differs from the stored value, so this catches a
        // stored nonzero value other than 1; asking for 1 then counts as already disabled and
        // nothing is written.
        if (bPinDisabledFlag != 0 && tokenData.cPINDisabled != 0) {
            errorCode = 0;
            logger.debug("setPinDisabledFlag,DCSHEMSUCCESS, success...");
            return true;
        }

        if (bPinDisabledFlag == 0) {
            tokenData.cPINDisabled = 0;
            pdataSecret.cPINDisabled = 0;
        } else {
            tokenData.cPINDisabled = 1;
            pdataSecret.cPINDisabled = 1;
        }

        tokenData = checkInTokenSecretData(tokenData, pdataSecret);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setPinDisabledFlag,checkInTokenSecretData error, error!!!");
            return false;
        }

        errorCode = 0;
        logger.debug("setPinDisabledFlag,DCSHEMSUCCESS, success...");

        return true;
    }


    /**
     * Changes the PIN of an enabled, not permanently disabled token, with the same counter and
     * next-code resets as enableToken. Unlike enableToken it does not require the token to be
     * assigned and does not set cEnabled.
     */
    public final boolean setPin(String ucNewPin) {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("setPin,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        // A null PIN becomes the fixed default and then goes through the same 4 to 8 character
        // length check as any other PIN.
        if (ucNewPin == null) {
            ucNewPin = "888888";
        }

        if (ucNewPin.length() < 4 || ucNewPin.length() > 8) {
            errorCode = 2;
            logger.error("setPin,DCSHEMBADARG error, error!!!");
            return false;

        }


        TokenSeed pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setPin,checkOutTokenSecretData error, error!!!");
            return false;
        }


        if (tokenData.cEnabled == 0) {
            errorCode = 7;
            logger.error("setPin,DCSHEMDISABLE error, error!!!");
            return false;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("setPin,DCSHEMFOREVERDISABLE error, error!!!");
            return false;
        }

        pdataSecret.iBadPins = 0;
        pdataSecret.iBadTokencodes = 0;
        pdataSecret.iRepeateds = 0;
        pdataSecret.iBadNextTokencodes = 0;

        if (tokenData.cNextPRNMode != 0) {
            tokenData.cNextPRNMode = 0;
            pdataSecret.cNextPRNMode = 0;
            tokenData.iState = 2;
            pdataSecret.iState = 2;
        }


        pdataSecret.ucPin = ucNewPin;

        if (pdataSecret.iNewToken == 1) {
            tokenData.iState = 1;
            pdataSecret.iState = 1;
        }


        tokenData = checkInTokenSecretData(tokenData, pdataSecret);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("setPin,checkInTokenSecretData error, error!!!");
            return false;
        }

        errorCode = 0;
        logger.debug("setPin,DCSHEMSUCCESS, success...");

        return true;
    }


    /**
     * Sets the bad-PIN limit on the public record only, with no check-out or check-in, so the
     * change lives in tokenData alone. Zero and negative limits fail with errorCode 2.
     */
    public final boolean setPinMaxErrors(int iMaxErrors) {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("setPinMaxErrors,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        if (iMaxErrors <= 0) {
            errorCode = 2;
            logger.error("setPinMaxErrors,DCSHEMBADARG error, error!!!");
            return false;
        }

        tokenData.iMaxBadPins = iMaxErrors;
        errorCode = 0;
        logger.debug("setPinMaxErrors,DCSHEMSUCCESS, success...");

        return true;
    }


    /**
     * Sets the next-code mode threshold of an enabled token; like setPinMaxErrors it writes only
     * the public record and does no check-in. A threshold of zero or less fails with errorCode 2,
     * and a disabled token fails with errorCode 7.
     */
    public final boolean setNextTokencodeModeThreshold(int iThreshold) {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("setNextTokencodeModeThreshold,DCSHEMFIRSTINITPDATA error, error!!!");
            return false;
        }

        if (iThreshold <= 0) {
            errorCode = 2;
            logger.error("setNextTokencodeModeThreshold,DCSHEMBADARG error, error!!!");
            return false;
        }

        if (tokenData.cEnabled == 0) {
            errorCode = 7;
            logger.error("setNextTokencodeModeThreshold,DCSHEMDISABLE error, error!!!");
            return false;
        }

        tokenData.iNextTokencodeModeThreshold = iThreshold;
        logger.debug("setNextTokencodeModeThreshold,DCSHEMSUCCESS, success...");

        errorCode = 0;
        return true;
    }

    /**
     * Computes the response that unlocks a PIN-pad token from a challenge string, using the
     * token's 20-byte key. Types 14 and 18 must use algorithm 9 and get an 8-digit code from
     * makeUnlockCode, and type 15 is refused. Every other type goes through makeResponseCode with
     * 8 digits and the token's own algorithm.
     */
    public final String unlockPinpadToken(String sChallenge) {
        String sResp = null;

        if (tokenData == null) {
            errorCode = 206;
            logger.error("UnlockPinpadToken,DCSHEMFIRSTINITPDATA error, error!!!");
            return null;
        }

        if (sChallenge == null) {
            errorCode = 2;
            logger.error("UnlockPinpadToken,DCSHEMBADARG error, error!!!");
            return null;
        }

        TokenSeed pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("UnlockPinpadToken,checkOutTokenSecretData error, error!!!");
            return null;
        }

        if (pdataSecret.iNewToken == 2) {
            errorCode = 8;
            logger.error("UnlockPinpadToken,DCSHEMFOREVERDISABLE error, error!!!");
            return null;
        }

        byte[] curSeed = new byte[20];
        int seedLen;
        if ((tokenData.iSeedLen <= 20) && (tokenData.iSeedLen > 0)) {
            logger.debug("UnlockPinpadToken,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
            seedLen = tokenData.iSeedLen;
        } else {
            logger.debug("UnlockPinpadToken,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
            tokenData.iSeedLen = 16;
            seedLen = 16;
        }

        System.arraycopy(pdataSecret.seed, 0, curSeed, 0, 16);
        System.arraycopy(pdataSecret.seedEx, 0, curSeed, 16, 4);

        // Types 14 and 18 with any algorithm other than 9 fail with errorCode 37, the same code
        // that type 15 always gets.
        if ((tokenData.cIsHardwareToken == 14)
                || (tokenData.cIsHardwareToken == 18)) {
            if (tokenData.cAlgorithmToken != 9) {
                errorCode = 37;
                logger.error("UnlockPinpadToken,DCSHEMTOKENTYPE error, error!!!");
                return null;
            } else {
                sResp = makeUnlockCode(curSeed, sChallenge);
            }
        } else if (tokenData.cIsHardwareToken == 15) {
            errorCode = 37;
            logger.error("UnlockPinpadToken,DCSHEMTOKENTYPE error, error!!!");
            return null;
        } else {
            sResp = makeResponseCode(sChallenge, curSeed, seedLen, 8, tokenData.cAlgorithmToken);
        }

        // makeUnlockCode and makeResponseCode set errorCode only on failure, so this check
        // reflects the first failure from the check-out onward.
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("UnlockPinpadToken,makeResponseCode error, error!!!");
            return null;
        }

        logger.debug("UnlockPinpadToken,success...");
        return sResp;
    }


    /**
     * Challenge-response counterpart of makeTokenCode: the challenge string replaces the time as
     * input, and every branch produces an 8-digit result. Algorithm 9 also mixes in the current
     * minute from the system clock. A null or empty challenge, a null seed or a zero seed length
     * fail with errorCode 2.
     */
    private String makeResponseCode(String sChallenge, byte[] seedData, int iSeedLen, int iPRNMode, int iAlgorithm) {
        logger.debug("enter makeResponseCode");

        if ((sChallenge == null) || (sChallenge.length() == 0) || (seedData == null) || (iSeedLen == 0)) {
            errorCode = 2;
            logger.error("makeResponseCode,DCSHEMBADARG error, error!!!");
            return null;
        }

        byte[] abySeed = new byte[20];
        char[] szCode = new char[8];
        String temp = null;

        if (iSeedLen <= 20) {
            System.arraycopy(seedData, 0, abySeed, 0, iSeedLen);
        } else {
            System.arraycopy(seedData, 0, abySeed, 0, 20);
        }

        switch (iAlgorithm) {

            case 2: {

                // The 16-byte block holds the challenge bytes twice, at offsets 0 and 8, at most 8
                // bytes each time and zero-padded when shorter. A challenge of 12345 fills bytes
                // 0-4 and 8-12 and leaves the rest zero.
                byte[] challengeBlock = new byte[16];
                int len = sChallenge.length();
                if (len >= 8) {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, 8);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, 8);
                } else {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, len);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, len);
                }

                byte[] seed = new byte[16];
                int seedlen;
                if (iSeedLen < 16) {
                    seedlen = iSeedLen;
                } else {
                    seedlen = 16;
                }
                System.arraycopy(abySeed, 0, seed, 0, seedlen);

                byte[] cipherBlock = CryptoUtil.rc6Encrypt(challengeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeResponseCode,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                int iOffset = cipherBlock[16 - 1] & 0x0F;

                // Digits are read as in makeTokenCode's algorithm 2 branch, wrapping around the
                // 16-byte block, for a fixed eight digits.
                for (int i = 0; i < 8; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }

                }
                temp = String.copyValueOf(szCode);
                break;
            }


            case 4: {
                byte[] challengeBlock = new byte[16];
                int len = sChallenge.length();
                if (len >= 8) {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, 8);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, 8);
                } else {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, len);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, len);
                }

                byte[] seed = new byte[16];
                int seedlen;
                if (iSeedLen < 16) {
                    seedlen = iSeedLen;
                } else {
                    seedlen = 16;
                }
                System.arraycopy(abySeed, 0, seed, 0, seedlen);

                byte[] cipherBlock = CryptoUtil.aesEncryptEcb(challengeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeResponseCode,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                int iOffset = cipherBlock[16 - 1] & 0x0F;

                for (int i = 0; i < 8; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }
                }

                temp = String.copyValueOf(szCode);
                break;
            }


            case 8: {
                byte[] msg;
                byte[] suite;
                byte[] separator;

                // The HMAC message is the 23-byte suite string, one zero byte and a 128-byte
                // challenge field, 152 bytes in all. The challenge is copied to the start of its
                // field and the rest stays zero; challenges longer than 64 characters are refused
                // with errorCode 2.
                suite = "OCRA-1:HOTP-SHA1-6:QA64".getBytes();
                separator = new byte[1];
                separator[0] = 0;

                int len = sChallenge.length();
                if (len > 64) {
                    errorCode = 2;
                    logger.error("makeResponseCode,DCSHEMBADARG error, error!!!");
                    return null;
                }

                msg = new byte[23 + separator.length + 128];
                int pos = 0;

                System.arraycopy(suite, 0, msg, pos, 23);
                pos += 23;
                System.arraycopy(separator, 0, msg, pos, separator.length);
                pos += separator.length;
                System.arraycopy(sChallenge.getBytes(), 0, msg, pos, sChallenge.length());
                pos += 128;

                byte[] hash;
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                // Truncation follows the same four-byte pattern as makeTokenCode, then the value
                // is reduced to 8 digits and left-padded with zeros.
                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[8];

                temp = binCode.toString();

                while (temp.length() < 8) {
                    temp = "0" + temp;
                }

                break;
            }


            case 9: {
                byte[] msg;
                byte[] suite;
                byte[] separator;

                // The time input is the current Unix minute from the system clock, not a base
                // time. The response therefore changes each minute and does not depend on
                // currentBaseTime.
                Date dtime = new Date();
                long currentTime = dtime.getTime() / 1000 / 60;
                byte[] timeBin = CryptoUtil.longToBytesBE(currentTime);

                suite = "OCRA-1:HOTP-SHA1-6:QA64-T".getBytes();
                separator = new byte[1];
                separator[0] = 0;

                int len = sChallenge.length();
                if (len > 64) {
                    logger.error("makeResponseCode,DCSHEMBADARG error, error!!!");
                    errorCode = 2;
                    return null;
                }

                // The message layout is the 25-byte suite string, one zero byte, a 128-byte
                // challenge field, four zero bytes and four time bytes, 162 bytes in all.
                msg = new byte[25 + separator.length + 128 + 4 + 4];

                int pos = 0;
                System.arraycopy(suite, 0, msg, pos, 25);
                pos += 25;
                System.arraycopy(separator, 0, msg, pos, separator.length);
                pos += separator.length;
                System.arraycopy(sChallenge.getBytes(), 0, msg, pos, sChallenge.length());
                // Advancing pos by the full 128 bytes puts the time at a fixed position. Bytes 158
                // to 161 receive the first four bytes of the big-endian minute value, and bytes
                // 154 to 157 stay zero.
                pos += 128;
                System.arraycopy(timeBin, 0, msg, pos + 4, 4);

                byte[] hash;
                hash = CryptoUtil.hmac("HmacSHA1", abySeed, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[8];

                temp = binCode.toString();

                while (temp.length() < 8) {
                    temp = "0" + temp;
                }

                break;
            }


            case 32: {
                byte[] msg;
                byte[] abyKey;
                int len = sChallenge.length();

                if (len <= 0) {
                    errorCode = 2;
                    logger.error("makeResponseCode,DCSHEMBADARG error, error!!!");
                    return null;
                }

                msg = new byte[sChallenge.length()];

                System.arraycopy(sChallenge.getBytes(), 0, msg, 0, sChallenge.length());

                // Algorithm 32 hashes only the raw challenge bytes, keyed with exactly iSeedLen
                // bytes of seedData rather than the padded abySeed, so seedData must hold that
                // many bytes.
                abyKey = new byte[iSeedLen];
                System.arraycopy(seedData, 0, abyKey, 0, iSeedLen);
                byte[] hash;
                hash = CryptoUtil.hmac("HmacSHA1", abyKey, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[8];

                temp = binCode.toString();

                while (temp.length() < 8) {
                    temp = "0" + temp;
                }
                break;
            }


            default:
                errorCode = 205;
                logger.error("makeResponseCode,DCSHEMALGERROR error, error!!!");
                return null;
        }

        logger.debug("makeResponseCode,success...");

        return temp;

    }//end makeResponseCode


    /**
     * Works like makeResponseCode but with a caller-chosen digit count iPRNMode, and algorithm 9
     * takes its time from the given base time as fromBaseTime(iTime) / iInterval. iPRNMode 0 is
     * rejected with errorCode 2, and iInterval must be nonzero for algorithm 9.
     */
    protected final String makeResponseCodeTime(long iTime, int iInterval, String sChallenge, byte[] seedData, int iSeedLen, int iPRNMode, int iAlgorithm) {
        logger.debug("enter makeResponseCodeTime");

        if ((sChallenge == null) || (sChallenge.length() == 0) || (seedData == null) || (iSeedLen == 0) || (iPRNMode == 0)) {
            errorCode = 2;
            logger.error("makeResponseCodeTime,DCSHEMBADARG error, error!!!");
            return null;
        }

        byte[] abySeed = new byte[20];
        char[] szCode = new char[iPRNMode];
        String temp = null;

        if (iSeedLen <= 20) {
            System.arraycopy(seedData, 0, abySeed, 0, iSeedLen);
        } else {
            System.arraycopy(seedData, 0, abySeed, 0, 20);
        }


        switch (iAlgorithm) {
            case 2: {
                byte[] challengeBlock = new byte[16];
                int len = sChallenge.length();
                if (len >= 8) {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, 8);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, 8);
                } else {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, len);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, len);
                }

                byte[] seed = new byte[16];
                int seedlen;
                if (iSeedLen < 16) {
                    seedlen = iSeedLen;
                } else {
                    seedlen = 16;
                }

                System.arraycopy(abySeed, 0, seed, 0, seedlen);

                byte[] cipherBlock = CryptoUtil.rc6Encrypt(challengeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeResponseCodeTime,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                int iOffset = cipherBlock[16 - 1] & 0x0F;

                // When iPRNMode is at most 16, every wrapped index stays within the 16-byte cipher
                // block.
                for (int i = 0; i < iPRNMode; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }
                }

                temp = String.copyValueOf(szCode);
                break;
            }


            case 4: {
                byte[] challengeBlock = new byte[16];
                int len = sChallenge.length();
                if (len >= 8) {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, 8);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, 8);
                } else {
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 0, len);
                    System.arraycopy(sChallenge.getBytes(), 0, challengeBlock, 8, len);
                }

                byte[] seed = new byte[16];
                int seedlen;
                if (iSeedLen < 16) {
                    seedlen = iSeedLen;
                } else {
                    seedlen = 16;
                }

                System.arraycopy(abySeed, 0, seed, 0, seedlen);

                byte[] cipherBlock = CryptoUtil.aesEncryptEcb(challengeBlock, seed);
                if (cipherBlock == null) {
                    errorCode = 203;
                    logger.error("makeResponseCodeTime,DCSHEMECRYPTPRDECRYPTERROR error, error!!!");
                    return null;
                }

                int iOffset = cipherBlock[16 - 1] & 0x0F;

                for (int i = 0; i < iPRNMode; i++) {
                    if ((i + iOffset) > (16 - 1)) {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset - 16]) % 10 + 0x30);
                    } else {
                        szCode[i] = (char) (CryptoUtil.unsignedByte(cipherBlock[i + iOffset]) % 10 + 0x30);
                    }

                }

                temp = String.copyValueOf(szCode);
                break;
            }


            case 8: {
                byte[] msg;

                byte[] suite = "OCRA-1:HOTP-SHA1-6:QA64".getBytes();

                byte[] separator = new byte[1];
                separator[0] = 0;

                int len = sChallenge.length();
                if (len > 64) {
                    errorCode = 2;
                    logger.error("makeResponseCodeTime,DCSHEMBADARG error, error!!!");
                    return null;
                }

                msg = new byte[23 + separator.length + 128];

                int pos = 0;

                System.arraycopy(suite, 0, msg, pos, 23);
                pos += 23;

                System.arraycopy(separator, 0, msg, pos, separator.length);
                pos += separator.length;

                System.arraycopy(sChallenge.getBytes(), 0, msg, pos, sChallenge.length());
                pos += 128;

                byte[] hash = CryptoUtil.hmac("HmacSHA1", abySeed, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[iPRNMode];

                temp = binCode.toString();

                while (temp.length() < iPRNMode) {
                    temp = "0" + temp;
                }
                break;
            }


            case 9: {
                byte[] msg;
                byte[] suite;
                byte[] separator;

                // With iTime from currentBaseTime, iInterval 60 and iPRNMode 8, this is the same
                // minute count makeResponseCode reads from the clock, so both give the same
                // response for the same challenge and seed.
                long currentTime = fromBaseTime(iTime) / iInterval;
                byte[] timeBin = CryptoUtil.longToBytesBE(currentTime);


                suite = "OCRA-1:HOTP-SHA1-6:QA64-T".getBytes();
                separator = new byte[1];
                separator[0] = 0;

                int len = sChallenge.length();
                if (len > 64) {
                    errorCode = 2;
                    logger.error("makeResponseCodeTime,DCSHEMBADARG error, error!!!");
                    return null;
                }

                msg = new byte[25 + separator.length + 128 + 4 + 4];

                int pos = 0;
                System.arraycopy(suite, 0, msg, pos, 25);
                pos += 25;
                System.arraycopy(separator, 0, msg, pos, separator.length);
                pos += separator.length;
                System.arraycopy(sChallenge.getBytes(), 0, msg, pos, sChallenge.length());
                pos += 128;
                System.arraycopy(timeBin, 0, msg, pos + 4, 4);

                byte[] hash = CryptoUtil.hmac("HmacSHA1", abySeed, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[iPRNMode];
                temp = binCode.toString();

                while (temp.length() < iPRNMode) {
                    temp = "0" + temp;
                }
                break;
            }


            case 32: {
                int len = sChallenge.length();
                if (len <= 0) {
                    errorCode = 2;
                    logger.error("makeResponseCodeTime,DCSHEMBADARG error, error!!!");
                    return null;
                }
                byte[] msg = new byte[sChallenge.length()];
                System.arraycopy(sChallenge.getBytes(), 0, msg, 0, sChallenge.length());

                byte[] abyKey;
                abyKey = new byte[iSeedLen];
                System.arraycopy(seedData, 0, abyKey, 0, iSeedLen);
                byte[] hash = CryptoUtil.hmac("HmacSHA1", abyKey, msg);

                int offset = hash[hash.length - 1] & 0x0F;

                Long binCode = new Long((hash[offset] & 0x7F) << 24
                        | (hash[offset + 1] & 0xFF) << 16
                        | (hash[offset + 2] & 0xFF) << 8
                        | (hash[offset + 3] & 0xFF));

                binCode %= CryptoUtil.powersOfTen[iPRNMode];
                temp = binCode.toString();

                while (temp.length() < iPRNMode) {
                    temp = "0" + temp;
                }
                break;
            }


            default:
                errorCode = 205;
                logger.error("makeResponseCodeTime,DCSHEMALGERROR error, error!!!");
                return null;
        }

        logger.debug("makeResponseCodeTime,success...");

        return temp;
    }

    /**
     * Checks a 12-character activation code and derives a new seed from it. The first 10
     * characters are the challenge, and the last 2 must equal computeActiveUnlockCode of those 10
     * under the current key; a mismatch fails with errorCode 93. On success the new seed is the
     * 20-byte HMAC-SHA1 of the 10 characters, keyed with the current 20-byte key.
     */
    private byte[] generateNewSeed(byte[] abySeed, String sChallenge) {

        if ((abySeed == null) || (sChallenge == null) || (sChallenge.length() != 12)) {
            errorCode = 2;
            logger.error("partnerGenerateNewSeedAlg,DCSHEMBADARG error, error!!!");
            return null;
        }

        // For the code 123456789047, sChallenge10 is 1234567890 and the check digits expected are
        // 47.
        String sChallenge10 = sChallenge.substring(0, sChallenge.length() - 2);
        String checkCode = computeActiveUnlockCode(abySeed, sChallenge10, 2);
        String sChallengeMake = sChallenge10 + checkCode;

        if (sChallengeMake.compareTo(sChallenge) == 0) {
            return CryptoUtil.hmac("HmacSHA1", abySeed, sChallenge10.getBytes());
        } else {
            errorCode = 93;
            logger.error("partnerGenerateNewSeedAlg,DCSHEMACTIVCHECKERR error, error!!!");
            return null;
        }

    }


    // always yields a two-digit check code; N is not used
    private String computeActiveUnlockCode(byte[] seedData, String sChallenge, int N) {
        // Only a 10-character challenge is accepted. The HMAC from CertUtil.hmacSha1 is truncated
        // with the same four-byte pattern, reduced by powersOfTen[2] and left-padded, so a value
        // of 7 yields 07.
        if ((seedData == null) || (sChallenge == null) || (sChallenge.length() != 10)) {
            errorCode = 2;
            logger.error("PartnerActiveUnlockAlg,DCSHEMBADARG error, error!!!");
            return null;
        }

        byte[] hash = CertUtil.hmacSha1(sChallenge, seedData);

        int offset = hash[hash.length - 1] & 0x0F;

        long binCode = (hash[offset] & 0x7F) << 24 | (hash[offset + 1] & 0xFF) << 16 | (hash[offset + 2] & 0xFF) << 8
                | (hash[offset + 3] & 0xFF);

        binCode %= CryptoUtil.powersOfTen[2];

        String code = Long.toString(binCode);
        while (code.length() < 2) {
            code = "0" + code;
        }
        return code;
    }


    /**
     * Derives an 8-digit unlock response from the first 8 characters of the challenge, ignoring
     * anything after them; a challenge shorter than 8 fails with errorCode 2. Truncation and
     * padding follow the same pattern as the other HMAC branches.
     */
    private String makeUnlockCode(byte[] seedData, String sChallenge) {
        String sChallengeMake = "";
        String sChallenge8 = "";

        if ((seedData == null) || (sChallenge == null) || (sChallenge.length() < 8)) {
            errorCode = 2;
            logger.error("BankActiveUnlockAlg,DCSHEMBADARG error, error!!!");
            return null;
        }

        sChallenge8 = sChallenge.substring(0, 8);
        byte[] hash = CertUtil.hmacSha1(sChallenge8, seedData);

        int offset = hash[hash.length - 1] & 0x0F;

        long binCode = (hash[offset] & 0x7F) << 24 | (hash[offset + 1] & 0xFF) << 16 | (hash[offset + 2] & 0xFF) << 8
                | (hash[offset + 3] & 0xFF);

        binCode %= CryptoUtil.powersOfTen[8];

        sChallengeMake = Long.toString(binCode);
        while (sChallengeMake.length() < 8) {
            sChallengeMake = "0" + sChallengeMake;
        }

        return sChallengeMake;
    }


    /**
     * Loads the token record for a serial number through TokenConfigFile.properties, makes it the
     * current record, then generates and applies an activation code for it. Any failure from
     * createPdataByTokenSN is reported as errorCode 3.
     */
    public final String makeActiveCodeByTokenSn(String tokenSN) {
        TokenData tokenRec;
        String activeCode = null;
        logger.debug("enter makeActiveCodeAndActiveTokenByTokenSN");

        if (tokenSN == null || tokenSN.length() == 0) {
            errorCode = 2;
            logger.error("makeActiveCodeAndActiveTokenByTokenSN,DCSHEMBADARG error, error!!!");
            return null;
        }

        String configPath = "TokenConfigFile.properties";
        tokenRec = createPdataByTokenSN(tokenSN, configPath);

        if (!CertUtil.isSuccess(errorCode)) {
            errorCode = 3;
            logger.error("makeActiveCodeAndActiveTokenByTokenSN,createPdataByTokenSN error, error!!!");
            return null;
        }

        // tokenData is replaced before activation is attempted, so if activation fails the newly
        // loaded record is still current.
        tokenData = tokenRec;

        activeCode = makeActiveCodeAndActiveToken();

        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("makeActiveCodeAndActiveTokenByTokenSN,makeActiveCodeAndActiveToken error, error!!!");
            return null;
        }

        return activeCode;
    }


    /**
     * Creates and applies an activation code for a type 18 token that is still new (iNewToken 1)
     * and has no code stored in ucUserLastName. The code is 10 random digits followed by their 2
     * check digits under the current key, 12 characters in all. activeToken then verifies it and
     * replaces the seed.
     */
    private String makeActiveCodeAndActiveToken() {
        TokenSeed pdataSecret;
        byte[] seedData;
        String sChallenge10 = null;
        String activeCode = null;
        String checkCode = null;

        if (tokenData == null) {
            errorCode = 206;
            logger.error("makeActiveCodeAndActiveToken,DCSHEMFIRSTINITPDATA error, error!!!");
            return null;
        }

        pdataSecret = checkOutTokenSecretData(tokenData);

        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("makeActiveCodeAndActiveToken,checkOutTokenSecretData,getErrorCode:" + errorCode + ", error!!!");
            return null;
        }

        if (tokenData.cIsHardwareToken != 18) {
            errorCode = 37;
            logger.error("makeActiveCodeAndActiveToken,DCSHEMTOKENTYPE error, error!!!");
            return null;

        }

        // A token that is not new, or already holds a code in ucUserLastName, fails with errorCode
        // 89, so once activation has stored its code a second call on the same record fails.
        if ((pdataSecret.iNewToken != 1)
                || !(tokenData.ucUserLastName.length() == 0)) {
            errorCode = 89;
            logger.error("makeActiveCodeAndActiveToken,DCSHEMBANKHAVEXOR error, error!!!");
            return null;
        }

        seedData = new byte[20];
        int seedLen;

        if ((tokenData.iSeedLen <= 20) && (tokenData.iSeedLen > 0)) {
            logger.debug("UnlockPinpadToken,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
            seedLen = tokenData.iSeedLen;
        } else {
            logger.debug("UnlockPinpadToken,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
            tokenData.iSeedLen = 16;
            seedLen = 16;
        }

        System.arraycopy(pdataSecret.seed, 0, seedData, 0, 16);
        System.arraycopy(pdataSecret.seedEx, 0, seedData, 16, 4);

        // The check digits are computed with the current key, the same key generateNewSeed
        // verifies them against inside activeToken before the seed changes.
        sChallenge10 = CryptoUtil.randomDigits(10);
        checkCode = computeActiveUnlockCode(seedData, sChallenge10, 2);

        activeCode = sChallenge10 + checkCode;
        activeToken(activeCode);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("makeActiveCodeAndActiveToken,activeToken error, error!!!");
            return null;
        } else {
            return activeCode;
        }
    }


    /**
     * Applies a 12-character activation code to a type 18 token and reports only through
     * errorCode. A token that is new (iNewToken 1 or iState 1) with no stored code gets its seed
     * replaced via generateNewSeed. If the same code is already stored the call succeeds with
     * nothing to do, and anything else fails with errorCode 89.
     */
    private void activeToken(String sChallenge) {
        TokenSeed pdataSecret;
        byte[] seedData;

        if ((sChallenge == null) || (sChallenge.length() != 12)) {
            errorCode = 2;
            logger.error("activeToken,DCSHEMBADARG error, error!!!");
            return;
        }

        if (tokenData == null) {
            errorCode = 206;
            logger.error("activeToken,DCSHEMFIRSTINITPDATA error, error!!!");
            return;
        }

        pdataSecret = checkOutTokenSecretData(tokenData);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("activeToken,checkOutTokenSecretData,getErrorCode:" + errorCode + ", error!!!");
            return;
        }

        if (tokenData.cIsHardwareToken != 18) {
            errorCode = 37;
            logger.error("activeToken,DCSHEMTOKENTYPE error, error!!!");
            return;

        }


        if (((pdataSecret.iNewToken == 1)
                || (pdataSecret.iState == 1))
                && (tokenData.ucUserLastName.length() == 0)) {

            seedData = new byte[20];
            if ((tokenData.iSeedLen <= 20) && (tokenData.iSeedLen > 0)) {
                logger.debug("activeToken,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
            } else {
                logger.debug("activeToken,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
                tokenData.iSeedLen = 16;
            }

            System.arraycopy(pdataSecret.seed, 0, seedData, 0, 16);
            System.arraycopy(pdataSecret.seedEx, 0, seedData, 16, 4);

            // Only algorithm 9 tokens can be activated; others fail with errorCode 37. The check
            // digits are verified inside generateNewSeed before any field is changed, so a wrong
            // code leaves the record as it was.
            if (tokenData.cAlgorithmToken == 9) {
                seedData = generateNewSeed(seedData, sChallenge);
                if (!CertUtil.isSuccess(errorCode)) {
                    logger.error("activeToken,partnerGenerateNewSeedAlg,getErrorCode:" + errorCode + ", error!!!");
                    return;
                }

                // The applied code is stored in ucUserLastName; getActiveCode returns it and the
                // already-activated test below compares against it.
                tokenData.ucUserLastName = sChallenge;
                // The new 20-byte seed is split back into 16 seed bytes and 4 seedEx bytes,
                // matching how key assembly reads them, and iSeedLen becomes 20.
                pdataSecret.setSeed(seedData, 0, 16);
                pdataSecret.setSeedEx(seedData, 16, 4);
                tokenData.iSeedLen = seedData.length;

                // The serial-seed hash is the CryptoUtil.sha1 digest of the serial number bytes
                // followed by the new 16-byte seed, stored as 20 bytes; a 10-character serial
                // gives a 26-byte input.
                byte[] snSeed = new byte[tokenData.ucSerialNumber.length() + 16];

                int pos = 0;
                System.arraycopy(tokenData.ucSerialNumber.getBytes(), 0, snSeed, pos,
                        tokenData.ucSerialNumber.length());
                pos += tokenData.ucSerialNumber.length();
                System.arraycopy(pdataSecret.seed, 0, snSeed, pos, 16);

                byte[] snHash = CryptoUtil.sha1(snSeed);
                pdataSecret.setSeedSnHash(snHash, 0, 20);

                // A failed check-in here is reported as errorCode 3.
                checkInTokenSecretData(tokenData, pdataSecret);

                if (!CertUtil.isSuccess(errorCode)) {
                    errorCode = 3;
                    logger.error("activeToken,checkInTokenSecretData error, error!!!");
                    return;
                }

                errorCode = 0;
                logger.debug("activeToken,DCSHEMSUCCESS success...");
                return;
            } else {
                errorCode = 37;
                logger.error("activeToken,DCSHEMTOKENTYPE error,pdata.getCAlgorithmToken() != ALGORITHM_TOTP, error!!!");
                return;
            }
        }

        // already activated with this very code
        if (tokenData.ucUserLastName.length() != 0 && tokenData.ucUserLastName.equals(sChallenge)) {
            errorCode = 0;
            return;
        }

        errorCode = 89;
        logger.error("activeToken,DCSHEMBANKHAVEXOR error, error!!!");
    }


    /**
     * Loads the record for a serial number through TokenConfigFile.properties and makes it the
     * current record without changing it. On failure errorCode becomes 3 and the previous record
     * stays in place.
     */
    public final boolean loadTokenBySn(String snData) {
        TokenData tokenRec;

        logger.debug("enter makeTokenByTokenSN");

        if (snData == null || snData.length() == 0) {
            errorCode = 2;
            logger.error("makeTokenByTokenSN,DCSHEMBADARG error, error!!!");
            return false;
        }

        String configPath = "TokenConfigFile.properties";
        tokenRec = createPdataByTokenSN(snData, configPath);
        if (!CertUtil.isSuccess(errorCode)) {
            errorCode = 3;
            logger.error("makeTokenByTokenSN,createPdataByTokenSN error, error!!!");
            return false;
        }

        tokenData = tokenRec;
        return true;
    }


    /**
     * Returns the activation code stored in ucUserLastName after confirming that the secret data
     * can be checked out. Any exception from the check-out becomes errorCode 3, and a token with
     * no stored code yields errorCode 106.
     */
    public final String getActiveCode() {
        if (tokenData == null) {
            errorCode = 206;
            logger.error("getActiveCode,DCSHEMFIRSTINITPDATA error, error!!!");
            return null;
        }

        try {
            checkOutTokenSecretData(tokenData);
            if (!CertUtil.isSuccess(errorCode)) {
                logger.error("getActiveCode,checkOutTokenSecretData error, error!!!");
                return null;
            }
        } catch (Exception e) {
            logger.error("getActiveCode,checkOutTokenSecretData Exception error, error!!!");
            errorCode = 3;
            return null;
        }

        if (tokenData.ucUserLastName.length() > 0) {
            return tokenData.ucUserLastName;
        } else {
            errorCode = 106;
            logger.error("getActiveCode,DCSHEMGETACTIVECODEERR error, error!!!");
            return null;
        }
    }


    /**
     * Demonstration run: reads one token record from a seed file and wraps it in AuthDynamiCode.
     * It then assigns and enables the token, disables PIN use, sets the PIN and two limits, prints
     * a code listing and checks one code. Finally it runs ten window checks and calls
     * synchTokenByOne and synchTokenByTwo. Each stage has its own try block, so a failure is
     * printed and the next stage still runs.
     */
    public static void main(String[] args) {
        TokenData tokenRec = null;
        AuthDynamiCode authDemo = null;

        int i = 0;
        boolean bResult = false;
        String codes = null;
        SeedFileReader reader = null;

        System.out.println("\ntest begin......\n\n");
        try {
            String file = "F:\\C-C++-64bit-SAMPLE\\Windows\\Main\\Data\\4150143901-100.bin";//read test Seed  data file
            reader = new SeedFileReader();
            reader.load(file);

            tokenRec = reader.readSeed(null, 48);
        } catch (Exception e) {
            System.out.println("\read token file  error!");
        } finally {
            reader.release();
        }

        try {
            // If reading the seed file failed, tokenRec is still null when it is passed here.
            authDemo = new AuthDynamiCode(tokenRec); //init with an selected token


            bResult = authDemo.setUserLogin("demo");
            if (bResult) {
                System.out.println("\nsetUserLogin success...");
            } else {
                System.out.println("\nsetUserLogin fail!!!");
            }


            bResult = authDemo.enableToken("123456");
            if (bResult) {
                System.out.println("\nenableToken success...");
            } else {
                System.out.println("\nenableToken fail!!!");
            }


            bResult = authDemo.setPinDisabledFlag(1);
            if (bResult) {
                System.out.println("\nsetPinDisabledFlag success...");
            } else {
                System.out.println("\nsetPinDisabledFlag fail!!!");
            }


            bResult = authDemo.setPin("888888");
            if (bResult) {
                System.out.println("\nsetPin success...");
            } else {
                System.out.println("\nsetPin fail!!!");
            }


            bResult = authDemo.setPinMaxErrors(11);
            if (bResult) {
                System.out.println("\nsetPinMaxErrors success...");
            } else {
                System.out.println("\nsetPinMaxErrors fail!!!");
            }


            bResult = authDemo.setNextTokencodeModeThreshold(11);
            if (bResult) {
                System.out.println("\nsetNextTokencodeModeThreshold success...");
            } else {
                System.out.println("\nsetNextTokencodeModeThreshold fail!!!");
            }

        } catch (Exception e) {
            System.out.println("set token state error!");
        }


        try {
            codes = authDemo.listDynamicodes(0, 41);

            System.out.println(codes);
        } catch (Exception e) {
            System.out.println("\ngetPointedTimeAndCountDynamicode error!");
        }


        try {
            bResult = authDemo.checkDynamiCode(0, "285876");
            System.out.println("\nerrorCode: " + authDemo.errorCode);

            if (bResult) {
                System.out.println("\ncheckDynamicode success...");
            } else {
                System.out.println("\ncheckDynamicode fail!!!");
            }
        } catch (Exception e) {
            System.out.println("\ncheckDynamicode error!");
        }


        try {
            int cycle = 0;
            // Each of the ten passes builds a fresh WindowSettings with the same window sizes and
            // checks the same passcode with time argument 0.
            while (cycle < 10) {
                WindowSettings ws = new WindowSettings();
                ws.windowOffset = 1;
                ws.iLargeWindowSeconds = 43200;
                ws.iMediumWindowSeconds = 1800;
                ws.iSmallWindowSeconds = 300;
                StateFlags stateFlags;
                stateFlags = authDemo.checkPasscodeForAuthPara(0, ws, "333654");
                System.out.println("\nerrorCode: " + authDemo.errorCode);
                if (stateFlags.active) {
                    System.out.println("\ncheckPasscodeForAuthPara,cyrcle:[" + cycle + "] success...");
                } else {
                    System.out.println("\ncheckPasscodeForAuthPara,cyrcle:[" + cycle + "] fail!!!");
                }
                cycle++;
            }
        } catch (Exception e) {
            System.out.println("\ncheckPasscodeForAuthPara error!");
        }


        try {
            SynchDynamiCode authSeedDemo = null;

            // Each synch call runs on a new SynchDynamiCode built from the same tokenRec.
            authSeedDemo = new SynchDynamiCode(tokenRec);

            bResult = authSeedDemo.synchTokenByOne(0, "265186");
            System.out.println("\nerrorCode: " + authSeedDemo.errorCode);
            if (bResult) {
                System.out.println("\nsynchTokenByOneDynamicode success...");
            } else {
                System.out.println("\nsynchTokenByOneDynamicode fail!!!");
            }
        } catch (Exception e) {
            System.out.println("\nsynchTokenByOneDynamicode error!");
        }


        try {
            SynchDynamiCode authSeedDemo = null;

            authSeedDemo = new SynchDynamiCode(tokenRec);

            bResult = authSeedDemo.synchTokenByTwo(0, "642416", "184096");
            System.out.println("\nerrorCode: " + authSeedDemo.errorCode);
            if (bResult) {
                System.out.println("\nsynchTokenByTwoDynamicode success...");
            } else {
                System.out.println("\nsynchTokenByTwoDynamicode fail!!!");
            }
        } catch (Exception e) {
            System.out.println("\nsynchTokenByTwoDynamicode error!");
        }


        System.out.println("\n\ntest end......");
    }//end main

}//end class DCSHDynamiCode
