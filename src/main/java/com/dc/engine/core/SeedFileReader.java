/*
 * Reads a binary seed file whose first byte selects one of three layouts, checks it, and decodes
 * single token records into TokenData objects. load must run first. It closes any earlier file
 * through release, opens the new one, reads the type byte and the 20-byte SHA-1 value at offset 1,
 * verifies the digest and sets seedCount, and for type 1 keeps the 16-byte AES key. readSeed then
 * uses the open file, fileType, seedCount and dataKey to seek to a record, decrypt it and map its
 * bytes. Results are reported through the inherited errorCode, set to 0 on success, while I/O
 * exceptions after opening propagate unchanged through rethrow.
 */
package com.dc.engine.core;

import com.dc.core.util.CertUtil;
import com.dc.engine.core.util.CryptoUtil;

import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 载入种子文件读取类。
 */
public final class SeedFileReader extends DCSHEngine {

    /** 种子文件格式类型 */
    public  byte fileType = 0;
    /** 种子文件中种子记录的个数 */
    public  long seedCount = 0;
    /** 种子文件 */
    private RandomAccessFile file = null;
    /** 种子文件的密钥 */
    private byte[] dataKey = null;

    /**
     * 检查SHA-1摘要值。
     * @param startPoint 摘要起始位置（不含首字节）
     * @param offset     分块大小（未使用，固定按64字节分块）
     * @param sha1Value  期望的SHA-1摘要
     * @return true|false 校验成功或失败
     */
    private boolean verifyFileSha1(int startPoint, int offset, byte[] sha1Value) {
        // Hashes every byte from position 1+startPoint to the end of the file, in 64-byte chunks
        // with any shorter remainder last; the offset argument plays no part.
        byte[] blockContent = new byte[64];
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            errorCode = 204;
            logger.error("checkBinFileSha1Hash,DCSHEMHASHERROR,error!!!"+e);
            return false;
        }
        //按64字节分块计算摘要
        int index = 0;
        try {
            // Example: a 150-byte file with startPoint 20 leaves 129 bytes. 129 and then 65 pass
            // the test, so two full blocks are hashed and the loop stops at index 2 with 1 byte
            // left over.
            for (; (file.length() - (1 + startPoint) - index * 64) >= 64; index++) {
                file.seek(1 + startPoint + index * 64);
                file.read(blockContent);
                messageDigest.update(blockContent);
            }
            //处理剩余不足64字节的内容
            if (file.length() - (1 + startPoint) - index * 64 > 0) {
                // The remainder array is sized to exactly the leftover bytes, 1 in the example
                // above, so no padding enters the digest.
                blockContent = new byte[(int) file.length() - (1 + startPoint) - index * 64];
                file.seek(1 + startPoint + index * 64);
                file.read(blockContent);
                messageDigest.update(blockContent);
            }
            //获取SHA-1的摘要值
            byte[] digest = messageDigest.digest();
            // Only the 20 bytes of a SHA-1 digest are compared, and the first mismatch fails the
            // check with code 26.
            for (int i = 0; i < 20; i++) {
                if (sha1Value[i] != digest[i]) {
                    errorCode = 26;
                    logger.error("checkBinFileSha1Hash,DCSHEMBADSIG,error!!!");
                    return false;
                }
            }
        } catch (Exception e) {
            // I/O errors while hashing are raised to the caller rather than turned into a false
            // result.
            throw rethrow(e);
        }
        return true;
    }

    /**
     * 从输入文件中读取所有数据。
     * @param inputFile 种子文件的完整路径名
     * @return true|false 加载成功或失败
     */
    public final boolean load(String inputFile) {
        // An empty path is rejected with code 2 before any existing state is touched.
        if (inputFile.length() == 0) {
            errorCode = 2;
            logger.error("load,DCSHEMBADARG,error!!!");
            return false;
        }
        try {
            // Clearing the previous file, type, count and key first means nothing from an earlier
            // load carries into this one.
            release();
            this.file = new RandomAccessFile(inputFile, "r");
            this.fileType = file.readByte();
        } catch (Exception e) {
            errorCode = 23;
            logger.error("load,DCSHEMBADINPUT,error!!!"+e);
            return false;
        }
        if (!(fileType == 0 || fileType == 1 || fileType == 2)) {
            errorCode = 50;
            logger.error("load,DCSHEMBADFILETYPE,error!!!");
            return false;
        }
        byte[] sha1Value = new byte[20];//用于保存SHA-1摘要
        byte[] seedCount4Bytes = new byte[4];//保存种子数量
        try {
            // The stored digest sits right after the type byte, at bytes 1 to 20, for every file
            // type.
            file.seek(1);
            file.read(sha1Value);
        } catch (Exception e) {
            throw rethrow(e);
        }
        switch (fileType) {
            // Type 0 passes with no checks but keeps seedCount at 0, so readSeed answers it with
            // code 201.
            case 0:
                break;
            case 1:
                // For type 1 the digest covers everything from byte 21 on: the key, the length
                // field and all records.
                if (!verifyFileSha1(20, 64, sha1Value)) {
                    errorCode = 26;
                    logger.error("load,DCSHEMBADSIG,error!!!");
                    return false;
                }
                dataKey = new byte[16];
                long fileLength;
                try {
                    // The key occupies bytes 21 to 36, and a big-endian 4-byte length follows at
                    // bytes 37 to 40.
                    file.seek(21);
                    file.read(dataKey);
                    file.seek(1 + 20 + 16);
                    file.read(seedCount4Bytes);
                    fileLength = file.length();
                } catch (Exception e) {
                    throw rethrow(e);
                }
                long lenInfo = CryptoUtil.readUint32BE(seedCount4Bytes, 0);
                // The stored length must equal the bytes after the 41-byte header. Example: a
                // 265-byte file needs a stored value of 224.
                if ((fileLength - 1 - 20 - 16 - 4) != lenInfo) {
                    errorCode = 26;
                    logger.error("load,DCSHEMBADSIG,error!!!");
                    return false;
                }
                // Each type 1 record is 112 bytes, so 224 bytes give a seedCount of 2.
                this.seedCount = (int) (lenInfo / 112);
                break;
            case 2:
                // For type 2 the digest covers everything from byte 29 on.
                if (!verifyFileSha1(28, 64, sha1Value)) {
                    errorCode = 26;
                    logger.error("load,DCSHEMBADSIG,error!!!");
                    return false;
                }
                try {
                    // Here bytes 25 to 28 hold the record count itself, little-endian, not a byte
                    // length.
                    file.seek(25);
                    file.read(seedCount4Bytes);
                } catch (Exception e) {
                    throw rethrow(e);
                }
                this.seedCount = CryptoUtil.readUint32LE(seedCount4Bytes, 0);
                break;
            default:
                errorCode = 50;
                logger.error("load,DCSHEMBADFILETYPE,error!!!");
                return false;
        }
        errorCode = 0;
        logger.debug("load,DCSHEMSUCCESS success...");
        return true;
    }

    /**
     * 根据文件类型读取对应的Token种子块，并且对读取的Token种子进行基本的解密。
     * @param privateKeyFile 私钥文件（类型2）
     * @param index          种子记录索引
     * @return TokenData 种子块
     */
    public final TokenData readSeed(String privateKeyFile, int index) {
        // A successful load that found at least one record is required before any record can be
        // read.
        if (this.file == null || 0 == this.seedCount) {
            errorCode = 201;
            logger.error("readSeed,DCSHEMINPFILEFIRSTLOAD error, error!!!");
            return null;
        }
        if (!(fileType == 0 || fileType == 1 || fileType == 2)) {
            errorCode = 50;
            logger.error("readSeed,DCSHEMBADFILETYPE error, error!!!");
            return null;
        }
        // Only the upper bound is checked against seedCount.
        if (index >= this.seedCount) {
            errorCode = 202;
            logger.error("readSeed,DCSHEMINDEXERROR error, error!!!");
            return null;
        }
        byte[] token = new byte[112];
        try {
            switch (fileType) {
                case 0:
                    break;
                case 1:
                    if (dataKey == null) {
                        errorCode = 2;
                        logger.error("readSeed,DCSHEMBADARG error, error!!!");
                        return null;
                    }
                    byte[] bufferExt = new byte[112];
                    // Type 1 records start after the 41-byte header. Example: index 2 is read from
                    // byte 41 + 224 = 265.
                    this.file.seek(1 + 20 + 16 + 4 + index * 112);
                    this.file.read(bufferExt);
                    // The 112 bytes are decrypted with AES in ECB mode, using the key read by
                    // load.
                    token = CryptoUtil.aesDecryptEcb(bufferExt, dataKey);
                    break;
                case 2:
                    if (privateKeyFile == null || privateKeyFile.length() == 0) {
                        errorCode = 2;
                        logger.error("readSeed,DCSHEMBADARG error, error!!!");
                        return null;
                    }
                    byte[] buffer = new byte[256];
                    // Type 2 records are 256 bytes each and start at byte 29, so index 1 is read
                    // from byte 285.
                    this.file.seek(1 + 20 + 2 * 4 + index * 2 * 128);
                    this.file.read(buffer);
                    // The record is handed over with a fixed relative root certificate path and
                    // the caller's private key file. A null result sets code 203.
                    token = CryptoUtil.verifyAndDecryptRsa("Root\\DCSHROOTCERT.cer", privateKeyFile, buffer);
                    if (token == null) {
                        errorCode = 203;
                    }
                    // Processing continues only while errorCode reports success.
                    if (!CertUtil.isSuccess(errorCode)) {
                        logger.error("readSeed,parseEvpSigRecord error, error!!!");
                        return null;
                    }
                    break;
                default:
                    errorCode = 50;
                    logger.error("readSeed,DCSHEMBADFILETYPE error, error!!!");
                    return null;
            }
        } catch (Exception e) {
            throw rethrow(e);
        }

        // The decoded record is mapped by fixed offsets, and every 4-byte number in it is read
        // little-endian.
        TokenData tokenData = new TokenData();
        TokenSeed tokenSecret = new TokenSeed();
        // Bytes 0 to 15 are the seed and bytes 72 to 91 the urgency password. Every new record
        // starts with PIN 888888, state 1, zeroed counters, and is neither enabled nor assigned.
        tokenSecret.setSeed(token, 0, 16);
        tokenSecret.ucPin = "888888";
        tokenSecret.setUrgencyPassWord(token, 72, 20);
        tokenSecret.iNewToken = 1;
        tokenSecret.iBadPins = 0;
        tokenSecret.iBadTokencodes = 0;
        tokenSecret.iRepeateds = 0; 
        tokenSecret.iBadNextTokencodes = 0;
        tokenSecret.iState = 1;
        tokenSecret.cEnabled = 0;
        tokenSecret.cAssigned = 0;
        tokenSecret.cNextPRNMode = 0;
        tokenSecret.cPINDisabled = 0;
        tokenSecret.lastSuccessLogin = 0;
        // Window steps are the window seconds at bytes 60, 64 and 68 divided by the interval at
        // byte 24. Example: 180 seconds with a 60-second interval gives 3. An interval of 0 makes
        // the long division throw ArithmeticException.
        long interval = CryptoUtil.readUint32LE(token, 24);
        tokenSecret.ulSmallWndStep = (int) (CryptoUtil.readUint32LE(token, 68) / interval);
        tokenSecret.ulMediumWndStep = (int) (CryptoUtil.readUint32LE(token, 64) / interval);
        tokenSecret.ulLargeWndStep = (int) (CryptoUtil.readUint32LE(token, 60) / interval);
        tokenSecret.ulOffsetValue = 0;
        // The serial number and token settings come from bytes 16 to 59.
        tokenData.ulSerialNumber = CryptoUtil.readUint32LE(token, 16);
        tokenData.ucSerialNumber = Long.toString(tokenData.ulSerialNumber);
        tokenData.ulPRNLen = CryptoUtil.readUint32LE(token, 20);
        tokenData.ulInterval = CryptoUtil.readUint32LE(token, 24);
        tokenData.ulBirth = CryptoUtil.readUint32LE(token, 28);
        tokenData.ulDeath = CryptoUtil.readUint32LE(token, 32);
        // Bytes 36 to 39 are single-byte codes stored as chars.
        tokenData.cTokenType = (char) token[36];
        tokenData.cIsHardwareToken = (char) token[37];
        tokenData.cAlgorithmSData = (char) token[38];
        tokenData.cAlgorithmToken = (char) token[39];
        tokenData.iState = 1;
        tokenData.cEnabled = 0;
        tokenData.cAssigned = 0;
        tokenData.cNextPRNMode = 0; 
        tokenData.cPINDisabled = 0;
        tokenData.ulLastlogin = 0;
        tokenData.iMaxBadPins = (int) CryptoUtil.readUint32LE(token, 40);
        tokenData.iNextTokencodeModeThreshold = (int) CryptoUtil.readUint32LE(token, 44);
        tokenData.iMaxRepeateds = (int) CryptoUtil.readUint32LE(token, 48);
        tokenData.iMaxBadNextTokencodes = (int) CryptoUtil.readUint32LE(token, 52);
        tokenData.iPrecision = (int) CryptoUtil.readUint32LE(token, 56);
        tokenData.iLargeWindowSeconds = (int) CryptoUtil.readUint32LE(token, 60);
        tokenData.iMediumWindowSeconds = (int) CryptoUtil.readUint32LE(token, 64);
        tokenData.iSmallWindowSeconds = (int) CryptoUtil.readUint32LE(token, 68);
        // Bytes 92 to 99 hold the token type string.
        tokenData.setUcTokenTypeString(token, 92, 8);
        int ulSeedLen = (int) CryptoUtil.readUint32LE(token, 100);
        // A stored seed length of 0 is treated as 16.
        if (ulSeedLen == 0) {
            tokenData.iSeedLen = 16;
        } else {
            tokenData.iSeedLen = ulSeedLen;
        }

        tokenSecret.setSeedEx(token, 104, 4);
        // privateData repeats the serial number's four raw bytes four times, filling 16 bytes at
        // the start of TokenData.privateData.
        byte[] privateData = new byte[16];
        System.arraycopy(token, 16, privateData, 0, 4);
        System.arraycopy(token, 16, privateData, 4, 4);
        System.arraycopy(token, 16, privateData, 8, 4);
        System.arraycopy(token, 16, privateData, 12, 4);
        tokenData.writePrivateData(0, privateData, 0, privateData.length);

        //计算序列号哈希摘要
        byte[] buffer = new byte[tokenData.ucSerialNumber.length() + 16];
        System.arraycopy(tokenData.ucSerialNumber.getBytes(), 0, buffer, 0, tokenData.ucSerialNumber.length());
        System.arraycopy(tokenSecret.seed, 0, buffer, tokenData.ucSerialNumber.length(), 16);
        byte[] mdValue = CryptoUtil.sha1(buffer);
        tokenSecret.setSeedSnHash(mdValue, 0, 20);
        
        // The inherited check reports through errorCode, and any failure discards the record by
        // returning null.
        checkInTokenSecretData(tokenData, tokenSecret);
        if (!CertUtil.isSuccess(errorCode)) {
            logger.error("readSeed,checkInTokenSecretData error, error!!!");
            return null;
        }
        errorCode = 0;
        logger.debug("readSeed,DCSHEMSUCCESS success...");
        return tokenData;
    }

    /**
     * 关闭种子文件。
     */
    public final void release() {
        // If close throws, code 200 is set and the method returns before the fields below are
        // reset.
        if (this.file != null) {
            try {
                this.file.close();
                this.file = null;
            } catch (Exception e) {
                errorCode = 200;
                logger.error("release,DCSHEMINPFILECLOSERROR error, error!!!"+e);
                return;
            }
        }
        // With seedCount back at 0, readSeed refuses to run until the next successful load.
        this.fileType = 0;
        this.seedCount = 0;
        dataKey = null;
        errorCode = 0;
        logger.debug("release,DCSHEMSUCCESS success...");
    }

    /**
     * 不经包装地重新抛出异常（含受检异常）。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the call site infer T as RuntimeException, so checked exceptions
        // leave without being declared or wrapped. Callers write "throw rethrow(e)" only so the
        // compiler sees that the branch ends.
        throw (T) thrown;
    }

}
