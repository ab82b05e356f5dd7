/*
 * Provides a base64 encoder and decoder over a 64-character alphabet, plus static helpers for
 * success codes, file reading, X.509 certificate loading and an HMAC built on SHA1. The
 * constructor runs buildDecodeTable, which decode and decodeQuad rely on, while encode needs only
 * the alphabet. decode strips trailing whitespace, decodes full four-character groups in a loop
 * and hands the final group to decodeQuad, which handles the padding. The static helpers share no
 * state with the codec.
 */
package com.dc.core.util;

import com.dc.engine.core.util.SHA1;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertUtil {
	/**
	 * Index i maps a 6-bit value to its output character: 0 is 'A', 26 is 'a', 52 is '0', 62 is
	 * '+' and 63 is '/'.
	 */
	protected final byte[] alphabet = { (byte) 'A', (byte) 'B', (byte) 'C',
			(byte) 'D', (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
			(byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L', (byte) 'M',
			(byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
			(byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W',
			(byte) 'X', (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f', (byte) 'g',
			(byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l',
			(byte) 'm', (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q',
			(byte) 'r', (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
			(byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
			(byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) '+',
			(byte) '/' };

	protected byte padding = (byte) '=';

	/**
	 * Indexed by character code, so decode input characters must be below 128; codes that are not
	 * in the alphabet keep the value 0.
	 */
	protected final byte[] decodeTable = new byte[128];

	/*
	 * Encoder
	 */

	/**
	 * encode the input data producing base 64 encoded output; the data is
	 * always read from index 0, the offset is not applied.
	 * 
	 * @return the number of bytes produced.
	 */
	public int encode(byte[] data, int off, int length, OutputStream ops)
			throws IOException {
		// Bytes are taken three at a time and each group gives four characters; modulus is the 0,
		// 1 or 2 bytes left over for the padded tail.
		int modulus = length % 3;
		int dataLength = (length - modulus);
		int a1, a2, a3;

		for (int a = 0; a < dataLength;) {
			a1 = data[a++] & 0xff;
			a2 = data[a++] & 0xff;
			a3 = data[a++] & 0xff;
			// Example: "Man" (77, 97, 110) splits into the 6-bit values 19, 22, 5 and 46, which
			// are written as "TWFu".
			ops.write(alphabet[(a1 >>> 2) & 0x3f]);
			ops.write(alphabet[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
			ops.write(alphabet[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
			ops.write(alphabet[a3 & 0x3f]);
		}

		// Pad with 1 or 2 pad characters if necessary...
		switch (modulus) {
		case 1:
			// One leftover byte gives two characters and two pads: 77 yields 19 and 16, written as
			// "TQ==".
			a1 = data[dataLength] & 0xff;
			a2 = (a1 >>> 2) & 0x3f;
			a3 = (a1 << 4) & 0x3f;
			ops.write(alphabet[a2]);
			ops.write(alphabet[a3]);
			ops.write(padding);
			ops.write(padding);
			break;
		case 2:
			// Two leftover bytes give three characters and one pad, with the low bits of the last
			// character zero.
			a1 = data[dataLength] & 0xff;
			a2 = data[dataLength + 1] & 0xff;
			a3 = (a1 >>> 2) & 0x3f;
			int a4 = ((a1 << 4) | (a2 >>> 4)) & 0x3f;
			int a5 = (a2 << 2) & 0x3f;
			ops.write(alphabet[a3]);
			ops.write(alphabet[a4]);
			ops.write(alphabet[a5]);
			ops.write(padding);
			break;
		}

		// Counts four characters per full group plus four for a padded tail, so 4 input bytes give
		// 4 + 4 = 8.
		return (dataLength / 3 << 2) + (modulus == 0 ? 0 : 4);
	}

	/*
	 * set up the decoding table.
	 */
	protected void buildDecodeTable() {
		for (int i = 0; i < alphabet.length; i++) {
			// Stores each character's alphabet position under its character code, the inverse of
			// alphabet.
			decodeTable[alphabet[i]] = (byte) i;
		}
	}

	/**
	 * Construct a new CertUtil and build its decoding table
	 */
	public CertUtil() {
		super();
		buildDecodeTable();
	}

	static boolean isWhitespace(char c) {
		return ((c == '\n') || (c == '\r') || (c == '\t') || (c == ' '));
	}

	/**
	 * decode the base 64 encoded String data producing an OuputStream with the
	 * bytes of data written to it, returning the number of bytes written to the
	 * OutputStream
	 */
	public int decode(String data, OutputStream ops) throws IOException {
		byte b1, b2, b3, b4;
		char c1, c2, c3, c4;
		int s, f, finish;
		int outLen = 0;
		// strip white space from end of data
		s = 0;
		f = data.length();

		// Only trailing whitespace is dropped here; if fewer than four characters remain, nothing
		// is written and 0 is returned.
		while ((f > 0) && (isWhitespace(data.charAt(f - 1)))) {
			f--;
		}
		if (f < 4) {
			return 0;
		}

		// the last four characters are decoded separately; skip leading white space
		finish = f - 4;
		s = skipWhitespace(data, s, finish);
		// Each pass reads four characters, skips whitespace between them and writes three bytes,
		// and write keeps only the low 8 bits of each int; for "TWFu" the first byte is (19 << 2)
		// | (22 >> 4) = 77.
		while (s < finish) {
			c1 = data.charAt(s++);
			b1 = decodeTable[c1];

			s = skipWhitespace(data, s, finish);
			c2 = data.charAt(s++);
			b2 = decodeTable[c2];

			s = skipWhitespace(data, s, finish);
			c3 = data.charAt(s++);
			b3 = decodeTable[c3];

			s = skipWhitespace(data, s, finish);
			c4 = data.charAt(s++);
			b4 = decodeTable[c4];

			ops.write((b1 << 2) | (b2 >> 4));
			ops.write((b2 << 4) | (b3 >> 2));
			ops.write((b3 << 6) | b4);
			outLen += 3;
			s = skipWhitespace(data, s, finish);
		}

		// The last four characters are taken exactly as they stand, so whitespace among them is
		// not skipped.
		return outLen + decodeQuad(ops, data.charAt(f - 4), data.charAt(f - 3),
				data.charAt(f - 2), data.charAt(f - 1));
	}

	int decodeQuad(OutputStream ops, char x1, char x2, char x3, char x4)
			throws IOException {
		byte b1, b2, b3, b4;

		// A pad in third place means one output byte, a pad in fourth place two bytes, and no pad
		// three; "TQ==" gives (19 << 2) | (16 >> 4) = 77.
		if (x3 == padding) {
			b1 = decodeTable[x1];
			b2 = decodeTable[x2];

			ops.write((b1 << 2) | (b2 >> 4));

			return 1;
		} else if (x4 == padding) {
			b1 = decodeTable[x1];
			b2 = decodeTable[x2];
			b3 = decodeTable[x3];

			ops.write((b1 << 2) | (b2 >> 4));
			ops.write((b2 << 4) | (b3 >> 2));

			return 2;
		} else {
			b1 = decodeTable[x1];
			b2 = decodeTable[x2];
			b3 = decodeTable[x3];
			b4 = decodeTable[x4];

			ops.write((b1 << 2) | (b2 >> 4));
			ops.write((b2 << 4) | (b3 >> 2));
			ops.write((b3 << 6) | b4);

			return 3;
		}
	}

	/**
	 * Advances s past whitespace but never beyond finish, and returns the first non-whitespace
	 * index or finish.
	 */
	int skipWhitespace(String data, int s, int finish) {
		while ((s < finish) && (isWhitespace(data.charAt(s)))) {
			s++;
		}

		return s;
	}
	/**
	 * Returns true only for the codes 0, 1, 16 and 20; every other code counts as a failure.
	 */
	public static boolean isSuccess(int type) {//判断错误码是否为成功码
		switch (type) {
		case 0:
			return true;
		case 1:
			return true;
		case 20:
			return true;
		case 16:
			return true;
		default:
			return false;
		}
	}
	/***
	 * 读取文件字节
	 * @return 获取到的文件内容，文件不存在时返回null
	 * @throws IOException 
	 */
	public static byte[] readFile(String path) throws IOException{
		byte[] content = null;
		FileInputStream fileInputStream = null;
		DataInputStream dataInputStream = null;
		try{
			File file = new File(path);
			// Returns null when the path does not exist or names something other than a regular
			// file, such as a directory.
			if(!file.isFile() || !file.exists())
				return null;
			fileInputStream = new FileInputStream(path);
			dataInputStream = new DataInputStream(fileInputStream);
			// The buffer is sized from available() and filled by a single read call.
			content = new byte[fileInputStream.available()];
			dataInputStream.read(content);
		} finally{
			// Close failures are swallowed, so they never replace an exception thrown by the body.
			try{
				if(fileInputStream != null) fileInputStream.close();
				if(dataInputStream != null) dataInputStream.close();
			} catch (IOException e) {}
		}
		return content;
	}
	public static X509Certificate loadCertificate(String certFilePath) throws FileNotFoundException, CertificateException{
		X509Certificate cert;
		FileInputStream in = null;
		try{
			in = new FileInputStream(certFilePath);

			// Parses the first X.509 certificate in the stream; a missing file throws
			// FileNotFoundException before any parsing, and the stream is closed in either case.
			CertificateFactory certFact = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFact.generateCertificate(in);
		}finally{
			try{
				if(in != null) in.close();
			} catch (IOException e) {}
		}
		return cert;
	}
	public static byte[] hmacSha1(String value, byte[] key)
	{
	   byte[] k_ipad = new byte[64];
	   byte[] k_opad = new byte[64];
	   
	   byte[] valueb;
	   int keylen = key.length;
	   byte[] dig;
	   byte[] temp = null;
	   
	   SHA1 sha = new SHA1();
	   
	   
	   
	   // A key longer than the 64-byte block is first replaced by its SHA1 digest; a shorter key
	   // is used as it is, and the rest of the block stays zero.
	   if (key.length > 64) {
		   temp = sha.digest(key);
		   keylen = temp.length;
		   for(int i=0;i<keylen;i++) k_ipad[i] = temp[i];
	   }
	   else {
		   for(int i=0;i<key.length;i++) k_ipad[i] = key[i];
	   }
	   
	   /*
	    * Pad the key out to 64 bytes if necessary.
	    */
	  
	   int i;
	   for (i=keylen; i<64; i++){
	      k_ipad[i] = (byte)0;
	   }
	   
	   /* XOR key with opad and ipad characters.
	    */
	   byte ipad = 0x36;
	   byte opad = 0x5c;
	   // Each block byte is XORed with 0x36 for the inner pad and with 0x5c for the outer pad.
	   for (i=0; i<64; i++){
	      k_opad[i] = (byte)(k_ipad[i] ^ opad);
	      k_ipad[i] = (byte)(k_ipad[i] ^ ipad);
	   }
	   // The value is encoded with the platform default charset, so the same string can give
	   // different MACs under different defaults.
	   valueb=value.getBytes();
	   byte[] arb = new byte[k_ipad.length+ (valueb.length)];
	   for (i=0;i<k_ipad.length;i++) arb[i] = k_ipad[i];
	   for (i=0;i<valueb.length;i++) arb[i+k_ipad.length] = valueb[i];
	   
	   // The inner digest covers the ipad block followed by the value, and the outer digest covers
	   // the opad block followed by the inner digest; the outer digest is returned.
	   dig = sha.digest(arb);
	   byte[] arbOuter = new byte[k_opad.length + dig.length];
	   System.arraycopy(k_opad, 0, arbOuter, 0, k_opad.length);
	   System.arraycopy(dig, 0, arbOuter, k_opad.length, dig.length);
	   dig = sha.digest(arbOuter);
	   return dig;
	}
}
