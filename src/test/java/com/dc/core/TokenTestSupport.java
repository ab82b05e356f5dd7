package com.dc.core;

import static org.junit.Assert.assertEquals;

import com.dc.core.util.Codec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Test helpers: token records through DCSHCoreAPI, the expected codes computed from a record's
 * seed by the algorithms' descriptions, and seed files in the layouts SeedFileReader reads.
 */
final class TokenTestSupport {

	/** A fixed engine time at the start of a 60-second interval. */
	static final long T = 500000040L;
	/** Engine time 0 in Unix seconds. */
	static final long BASE = 1199116800L + 28800L;
	static final String PIN = "1234";

	static {
		// RC6, used by seedOf and rc6Code, comes from BouncyCastle; the JDK has no RC6 cipher.
		Security.addProvider(new BouncyCastleProvider());
	}

	static DCSHPDATA tokenBySn(String sn) {
		DCSHPDATA p = new DCSHPDATA();
		assertEquals(0, new DCSHCoreAPI().DCSHMakeTokenByTokenSN(p, sn));
		return p;
	}

	static DCSHPDATA enabledToken(String sn) {
		DCSHPDATA p = tokenBySn(sn);
		assertEquals(0, new DCSHCoreAPI().DCSHSAEnableToken(p, PIN));
		return p;
	}

	static byte[] seedOf(DCSHPDATA p) throws Exception {
		return seedOf(Codec.decode(p.ucPrivateData), p.cAlgorithmSData);
	}

	/** The 20-byte working seed (seed and seedEx) sealed in a record's private data. */
	static byte[] seedOf(byte[] privateData, int algSData) throws Exception {
		// algSData 2 selects RC6, and every other value selects AES.
		String alg = algSData == 2 ? "RC6" : "AES";
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		// The first 16 bytes are the key and the next 192 are 12 cipher blocks, so private data
		// needs at least 208 bytes.
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(privateData, 0, 16, alg));
		byte[] secret = c.doFinal(privateData, 16, 192);
		byte[] seed = Arrays.copyOf(secret, 20);
		// The seed is the first 16 secret bytes plus bytes 164 to 167.
		System.arraycopy(secret, 164, seed, 16, 4);
		return seed;
	}

	static byte[] hmac(byte[] key, byte[] msg) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(msg);
	}

	/** RFC 4226 dynamic truncation to the given number of digits. */
	static String truncate(byte[] h, int digits) {
		// The offset is 0 to 15, so the four bytes read end at index 18 at most. This needs a
		// 20-byte SHA-1 result.
		int o = h[19] & 0xf;
		// Masking the top byte with 0x7f keeps bin non-negative before the modulo.
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		// Leading zeros are kept. For example, bin 1234567 gives "234567" at 6 digits and
		// "01234567" at 8.
		return String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits));
	}

	/** HOTP over an 8-byte big-endian counter, 6 digits. */
	static String hotp(byte[] key, long counter) throws Exception {
		return truncate(hmac(key, ByteBuffer.allocate(8).putLong(counter).array()), 6);
	}

	/** RFC 6238 TOTP at an engine time. */
	static String totp(byte[] seed, long time, long interval) throws Exception {
		// The counter uses Unix time, so BASE is added back before dividing.
		return hotp(seed, (time + BASE) / interval);
	}

	/**
	 * Algorithm 7: three digits from each two hash bytes from the offset on, then the tail; the
	 * second byte counts unsigned, the first adds 0x7f00 when its high bit is set.
	 */
	static String alg7Code(byte[] seed, long time, int digits) throws Exception {
		// The counter is the raw engine time, with neither BASE nor interval.
		byte[] h = hmac(seed, ByteBuffer.allocate(8).putLong(time).array());
		StringBuilder code = new StringBuilder();
		for (int k = h[19] & 0xf, n = digits; n > 0; k += 2, n -= 3) {
			// For 8 digits k reaches offset+4, which can be 19, so the second byte wraps to index
			// 0.
			int v = (h[k] < 0 ? 0x7f00 : 0) | (h[(k + 1) % 20] & 0xff);
			// The last group keeps only the digits still needed. For example, with 8 digits the
			// groups give 3, 3 and 2, so "045" becomes "45".
			code.append(String.format("%03d", v % 1000).substring(Math.max(0, 3 - n)));
		}
		return code.toString();
	}

	/** OCRA-style response with a time step, laid out as makeResponseCodeTime describes. */
	static String response(byte[] seed, String challenge, long time, long interval) throws Exception {
		// The buffer holds a 25-byte suite, a zero separator, a 128-byte zero-filled challenge
		// area and an 8-byte time. Challenges longer than 128 bytes spill into the time.
		ByteBuffer msg = ByteBuffer.allocate(25 + 1 + 128 + 8);
		msg.put("OCRA-1:HOTP-SHA1-6:QA64-T".getBytes()).put((byte) 0).put(challenge.getBytes());
		// The time step is big-endian at offset 154.
		msg.putLong(25 + 1 + 128, (time + BASE) / interval);
		return truncate(hmac(seed, msg.array()), 6);
	}

	/** RC6 code: the time, little-endian, four times in one block; digits from a byte window. */
	static String rc6Code(byte[] seed, long time) throws Exception {
		ByteBuffer block = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 4; i++) {
			// The cast keeps only the low 32 bits of the time.
			block.putInt((int) time);
		}
		Cipher c = Cipher.getInstance("RC6/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, 0, 16, "RC6"));
		byte[] e = c.doFinal(block.array());
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// The digit window starts at the low nibble of the last byte and wraps modulo 16.
			code.append((e[(i + (e[15] & 0xf)) % 16] & 0xff) % 10);
		}
		return code.toString();
	}

	/** The same code with its last digit changed. */
	static String other(String code) {
		int last = code.charAt(code.length() - 1) - '0';
		// A 9 wraps to 0, so the result always differs from the code.
		return code.substring(0, code.length() - 1) + (last + 1) % 10;
	}

	/** A 112-byte seed record: 6 digits, 60 s interval, time token, windows 60/120/600 s. */
	static byte[] seedRecord(long serial, int hardware, int algSData, int algToken, byte[] seed) {
		ByteBuffer b = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN);
		// The layout is seed 0 to 15, serial 16, digits 20, interval 24, birth 28 (0) and death
		// 32. Then come bytes at 36 to 39: 0, hardware, algSData and algToken.
		b.put(seed, 0, 16).putInt((int) serial).putInt(6).putInt(60).putInt(0).putInt(615619200);
		b.put((byte) 0).put((byte) hardware).put((byte) algSData).put((byte) algToken);
		// These are eight ints from offset 40; the last three are the large, medium and small
		// windows.
		b.putInt(3).putInt(10).putInt(5).putInt(3).putInt(8).putInt(600).putInt(120).putInt(60);
		b.position(92);
		b.put("DCTOKEN".getBytes());
		b.putInt(100, 20);
		b.position(104);
		b.put(seed, 16, 4);
		// 112 bytes is 7 AES blocks, so each record encrypts alone with NoPadding.
		return b.array();
	}

	/** Type 1: type, SHA-1 of the rest, AES key, data length (big-endian), AES records. */
	static File type1File(File file, byte[]... records) throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(key);
		// The length is big-endian, unlike the little-endian records.
		body.write(ByteBuffer.allocate(4).putInt(112 * records.length).array());
		for (byte[] r : records) {
			body.write(c.doFinal(r));
		}
		// The digest covers the key, the length and the records: everything after the type and the
		// digest.
		return write(file, 1, body.toByteArray(), body.toByteArray());
	}

	/** Type 2: type, SHA-1 of the records, 4 bytes, count (little-endian), RSA records. */
	static File type2File(File file, byte[]... records) throws Exception {
		PublicKey pub = CertificateFactory.getInstance("X.509").generateCertificate(resource("seedfile-cert.der"))
				.getPublicKey();
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, pub);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(privateKey());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] r : records) {
			byte[] enc = c.doFinal(r);
			s.update(enc);
			body.write(enc);
			// sign() resets to the state after initSign, so each signature covers only its own
			// record's ciphertext.
			body.write(s.sign());
		}
		ByteBuffer head = ByteBuffer.allocate(8 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
		// Bytes 0 to 3 stay zero, the count is little-endian at 4, and the records start at 8.
		head.putInt(4, records.length).position(8);
		head.put(body.toByteArray());
		// Here the digest covers only the records and signatures, not the 8-byte head.
		return write(file, 2, head.array(), body.toByteArray());
	}

	private static File write(File file, int type, byte[] afterDigest, byte[] digested) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		// Only the low byte of type is written, followed by a 20-byte digest, so the body starts
		// at file offset 21.
		out.write(type);
		out.write(MessageDigest.getInstance("SHA-1").digest(digested));
		out.write(afterDigest);
		out.close();
		return file;
	}

	static PrivateKey privateKey() throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes("seedfile-key.der")));
	}

	static InputStream resource(String name) {
		return TokenTestSupport.class.getResourceAsStream("/" + name);
	}

	static byte[] bytes(String name) throws Exception {
		InputStream in = resource(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
