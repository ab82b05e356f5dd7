/*
 * Static helpers for block encryption, hashing, integer/byte conversion and a verify-then-decrypt
 * RSA step. The four block-cipher methods follow one pattern. Each rejects null input, data that
 * is not whole 16-byte blocks, or keys that are not 16 bytes. It then runs AES or RC6 in ECB
 * without padding, one 16-byte block at a time, and returns null on any failure. RC6 comes from
 * the BouncyCastle provider that the static initializer registers when the class loads.
 * verifyAndDecryptRsa loads a certificate and a PKCS#8 private key through CertUtil, checks a
 * SHA1withRSA signature, and only then decrypts.
 */
package com.dc.engine.core.util;

import com.dc.core.util.CertUtil;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加解密常用工具
 *
 */
public final class CryptoUtil {

	static {
		// RC6由BouncyCastle提供
		Security.addProvider(new BouncyCastleProvider());
	}

	public static byte[] aesDecryptEcb(byte[] sourceData, byte[] key)  {
		if (sourceData == null || key == null) {
			return null;
		}
		// NoPadding cannot process a partial block, so the length must be a multiple of 16; for
		// example, 40 bytes returns null.
		if (sourceData.length % 16 != 0) {
			return null;
		}
		// Only 128-bit keys are accepted; 24- or 32-byte AES keys return null.
		if (key.length != 16) {
			return null;
		}
		try {
			byte[] decryptedData = new byte[sourceData.length];
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			// Each block gets its own doFinal at offset i<<4 (i*16), so 48 bytes are processed at
			// offsets 0, 16 and 32. ECB treats blocks independently, so this gives the same result
			// as one call over the whole array.
			for (int i = 0; i < (sourceData.length / 16); i++) {
				cipher.doFinal(sourceData, i << 4, 16, decryptedData, i << 4);
			}

			return decryptedData;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException e1) {
		} catch (Exception e2) {
		}

		// Reached only after an exception, so callers get null for cipher errors as well as for
		// bad input.
		return null;
	}

	public static byte[] aesEncryptEcb(byte[] sourceData, byte[] key) {

		if (sourceData == null || key == null) {
			return null;
		}

		if (sourceData.length % 16 != 0) {
			return null;
		}

		if (key.length != 16) {
			return null;
		}

		try {
			byte[] encryptedData = new byte[sourceData.length];
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			// ECB means identical 16-byte plaintext blocks produce identical ciphertext blocks.
			for (int i = 0; i < sourceData.length / 16; i++) {
				cipher.doFinal(sourceData, i << 4, 16, encryptedData, i << 4);
			}

			return encryptedData;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException e1) {
		} catch (Exception e2) {
		}

		return null;
	}


	public static byte[] rc6Decrypt(byte[] sourceData, byte[] key) {

		if (sourceData == null || key == null) {
			return null;
		}

		if (sourceData.length % 16 != 0) {
			return null;
		}

		if (key.length != 16) {
			return null;
		}

		try {

			byte[] decryptedData = new byte[sourceData.length];
			// "RC6" resolves through the BouncyCastle provider added in the static block; if no
			// provider offers it, the exception is caught and null is returned.
			SecretKeySpec keySpec = new SecretKeySpec(key, "RC6");
			Cipher cipher = Cipher.getInstance("RC6/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			for (int i = 0; i < sourceData.length / 16; i++) {
				cipher.doFinal(sourceData, i << 4, 16, decryptedData, i << 4);
			}

			return decryptedData;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e1) {
		} catch (Exception e2) {
		}

		return null;
	}

	public static byte[] rc6Encrypt(byte[] sourceData, byte[] key) {

		if (sourceData == null || key == null) {
			return null;
		}

		if (sourceData.length % 16 != 0) {
			return null;
		}

		if (key.length != 16) {
			return null;
		}

		try {
			byte[] encryptedData = new byte[sourceData.length];
			SecretKeySpec keySpec = new SecretKeySpec(key, "RC6");
			Cipher cipher = Cipher.getInstance("RC6/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			for (int i = 0; i < sourceData.length / 16; i++) {
				cipher.doFinal(sourceData, i << 4, 16, encryptedData, i << 4);
			}

			return encryptedData;
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e1) {
		} catch (Exception e2) {
		}

		return null;
	}

	public static byte[] sha1(byte[] source) {

		if (source == null) {
			return null;
		}

		MessageDigest sha = null;

		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
		}

		sha.update(source);
		return sha.digest();
	}

	public static byte[] sha1Head(byte[] source, int readIdx, int dataLen) {

		if (source == null) {
			return null;
		}

		// At most the first 208 bytes are hashed: a 300-byte buffer hashes bytes 0..207, and a
		// 50-byte buffer hashes all 50.
		int headLen = (208 <= source.length) ? 208 : source.length;
		byte digestHead[] = new byte[headLen];
		System.arraycopy(source, 0, digestHead, 0, headLen);
		return sha1(digestHead);
	}

	public static String formatTime(long time) {
		Date date = new Date();

		// Zero stands for the current time; the text uses the JVM default time zone.
		if (0 == time) {
			time = date.getTime();
		}
		date.setTime(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	public static final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000,
			10000000, 100000000};

	public static long readUint32LE(byte[] buf, int idx) {
		if (buf == null || idx < 0) return 0;

		// Each signed byte is lifted to 0..255 by adding 256 when negative, then shifted as a
		// long, so the result stays non-negative up to 4294967295. Bytes 01 02 03 04 at idx give
		// 0x04030201. buf must hold idx+3, or an ArrayIndexOutOfBoundsException is thrown.
		long v = ((buf[idx + 3] < 0 ? (long) (256 + buf[idx + 3]) : buf[idx + 3]) << 24)
				+ ((buf[idx + 2] < 0 ? (long) (256 + buf[idx + 2]) : buf[idx + 2]) << 16)
				+ ((buf[idx + 1] < 0 ? (long) (256 + buf[idx + 1]) : buf[idx + 1]) << 8)
				+ (buf[idx] < 0 ? (long) (256 + buf[idx]) : buf[idx]);
		return v;
	}

	public static long readUint32BE(byte[] buf, int idx) {
		if (buf == null) return 0;

		// buf[idx] is the most significant byte here, so bytes 01 02 03 04 give 0x01020304.
		long v = ((buf[idx] < 0 ? (long) (256 + buf[idx]) : buf[idx]) << 24)
				+ ((buf[idx + 1] < 0 ? (long) (256 + buf[idx + 1]) : buf[idx + 1]) << 16)
				+ ((buf[idx + 2] < 0 ? (long) (256 + buf[idx + 2]) : buf[idx + 2]) << 8)
				+ (buf[idx + 3] < 0 ? (long) (256 + buf[idx + 3]) : buf[idx + 3]);
		return v;
	}

	public static String readCString(byte[] buf, int idx, int count) {
		if (null == buf || idx < 0 || count <= 0) return null;

		int i = 0;
		while (i < buf.length - idx && 0 != buf[idx + i]) {
			i++;
		}

		// The length is the smaller of count and the distance to the first zero byte; for "abc\0"
		// with count 2 the result is "ab". Bytes are decoded with the platform default charset.
		return new String(buf, idx, (count < i) ? count : i);
	}

	public static byte[] hmac(String algorithm, byte[] key, byte[] message) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, "RAW"));
			// The MAC algorithm is whatever name the caller passes, for example HmacSHA256. Null
			// is returned if that name is unknown or init rejects the key.
			return mac.doFinal(message);
		} catch (GeneralSecurityException ex) {
			return null;
		}
	}

	public static byte[] intToBytesLE(int i) {
		byte[] buf = new byte[4];
		// The least significant byte goes in buf[0], so 0x12345678 becomes 78 56 34 12.
		buf[3] = (byte) ((i & 0xff000000) >>> 24);
		buf[2] = (byte) ((i & 0xff0000) >> 16);
		buf[1] = (byte) ((i & 0xff00) >> 8);
		buf[0] = (byte) (i & 0xff);

		return buf;
	}

	public static byte[] longToBytesBE(long n)
	{
		byte[] buf = new byte[4];
		// Only the low 32 bits of n are written; 0x100000001L gives 00 00 00 01.
		buf[0] = (byte) ((n >> 24) & 0xff);
		buf[1] = (byte) ((n >> 16) & 0xff);
		buf[2] = (byte) ((n >> 8) & 0xff);
		buf[3] = (byte) ((n >> 0) & 0xff);

		return buf;
	}

	public static byte[] longToBytesLE(long n) {
		byte[] buf = new byte[4];
		buf[3] = (byte) ((n >> 24) & 0xff);
		buf[2] = (byte) ((n >> 16) & 0xff);
		buf[1] = (byte) ((n >> 8) & 0xff);
		buf[0] = (byte) ((n >> 0) & 0xff);

		return buf;
	}

	/**
	 * Returns the unsigned value of a signed byte
	 */
	public static int unsignedByte(byte b) {
		// For example, (byte)0xFF, which is -1, gives 255.
		if (b >= 0) {
			return b;
		} else {
			return 256 + b;
		}
	}

	public static int abs(int a) {
		if (a >= 0) {
			return a;
		} else {
			// Negating Integer.MIN_VALUE overflows and gives back the same negative value.
			return -a;
		}
	}


	public static String randomDigits(int length) {
		SecureRandom rand = new SecureRandom();
		String number = new String();
		for (int i = 0; i < length; i++) {
			// Digits are appended as text, so leading zeros survive; a length of 0 or less yields
			// an empty string.
			number += rand.nextInt(10);
		}
		return number;
	}

	public static int toInt(String s) {
		// Throws NumberFormatException when s is null or not a decimal integer.
		return Integer.parseInt(s);
	}

	public static long toLong(String s) {
		return Long.parseLong(s);
	}

	/***
	 * 对有签报文进行验签、解密操作
	 */
	public static byte[] verifyAndDecryptRsa(String publicFile, String privFile, byte[] data){
		if (publicFile == null || publicFile.length() == 0 || privFile == null || privFile.length() == 0
				|| data == null || data.length != 256) {
			return null;
		}

		byte[] signMsg = new byte[128];
		byte[] cryptMsg = new byte[128];
		// Bytes 0..127 are the RSA ciphertext, and bytes 128..255 are the signature.
		System.arraycopy(data, 0, cryptMsg, 0, cryptMsg.length);
		System.arraycopy(data, 128, signMsg, 0, signMsg.length);

		// 得到公钥证书对象
		X509Certificate cert = null;
		PublicKey pk = null;
		try {
			cert = CertUtil.loadCertificate(publicFile);
		} catch(Exception e) {
			return null;
		}
		if(cert == null) {
			return null;
		}

		// 得到私钥对象
		PrivateKey privkey = null;
		byte[] keyBytes = null;
		try {
			keyBytes = CertUtil.readFile(privFile);
		} catch(Exception e) {
			return null;
		}
		if(keyBytes == null) {
			return null;
		}
		try {
			PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory fact;
			fact = KeyFactory.getInstance("RSA");
			privkey = fact.generatePrivate(keyspec);
		} catch(Exception e) {
			return null;
		}
		if(privkey == null) {
			return null;
		}

		//验证签名
		try {
			// The signature is checked against the certificate's public key before the private key
			// is used, so altered ciphertext is never decrypted.
			pk = cert.getPublicKey();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(pk);
			s.update(cryptMsg);
			if (!s.verify(signMsg)) {
				return null;
			}
		} catch(Exception e) {
			return null;
		}

		//解密
		try{
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privkey);
			byte output[] = cipher.doFinal(cryptMsg);
			if(output != null) {
				return output;
			} else {
				return null;
			}
		} catch(Exception e) {
		}
		return null;
	}


}
