/*
 * Derives a 20-character code from a serial number by encrypting it with a key recovered from a
 * key file or stream. Loading reads an 82-byte header whose odd-indexed bytes, negated, form
 * comma-separated text giving a base key, an algorithm and a transformation, then decrypts the
 * next 24 bytes under the base key to get the working key. The first 8 bytes of that key become a
 * DES key for the instance's two ciphers. The algorithm and transformation are static, so each
 * load overwrites them for every instance, and the key must be read before the ciphers are
 * created.
 */
package com.dc.engine.core.tokenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TokenUtil {
	/**
	 * Both stay null if key setup throws, and then the encrypt call in deriveToken fails and it
	 * returns an empty string.
	 */
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	/**
	 * Set by loadKeyFile and readKeyStream from the key header.
	 */
	private static String cipherAlgorithm = "";
	private static String cipherTransformation = "";

	/**
	 * A 16-character key is extended to 24 by appending its first 8 characters, giving the K1 K2
	 * K1 layout; any other length than 16 or 24 throws.
	 */
	private static String decryptDesEde(byte[] cipherText, String key) throws Exception {
		// DESede解密
		byte[] plainText = null;
		IvParameterSpec iv = null;
		SecretKeySpec secretKey = null;
		Cipher cipher = null;

		if (key.length() == 16) {
			key = key + key.substring(0, 8);
			secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "DESede");
		} else if (key.length() == 24) {
			secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "DESede");
		} else {
			throw new Exception("密钥长度不对！");
		}

		iv = new IvParameterSpec(new byte[8]);

		// Depends on cipherAlgorithm, which both loaders set from the header before calling this.
		cipher = Cipher.getInstance(cipherAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
		plainText = cipher.doFinal(cipherText);
		return new String(plainText, "UTF-8");
	}

	/**
	 * 初始化
	 * 
	 * @param filePath
	 *            密钥文件路径
	 */
	private TokenUtil(String filePath) {
		try {
			// Loading has to come first because it sets the static transformation used by both
			// getInstance calls below.
			String desKeyStr = loadKeyFile(filePath);
			java.security.Key key = toDesKey(desKeyStr.getBytes());
			encryptCipher = Cipher.getInstance(cipherTransformation);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);

			decryptCipher = Cipher.getInstance(cipherTransformation);
			decryptCipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 初始化
	 * 
	 * @param is
	 *            密钥输入流
	 */
	public TokenUtil(InputStream is) {
		// Reads the header and encrypted key from the stream's current position; the stream is not
		// closed here.
		try {
			String desKeyStr = readKeyStream(is);
			java.security.Key key = toDesKey(desKeyStr.getBytes());

			encryptCipher = Cipher.getInstance(cipherTransformation);
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);

			decryptCipher = Cipher.getInstance(cipherTransformation);
			decryptCipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 加密String明文输入,String密文输出
	 * 
	 * @param strMing
	 *            明文
	 * @return 十六进制密文
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	private String encryptToHex(String strMing) throws BadPaddingException, IllegalBlockSizeException {
		byte[] byteMi = null;
		byte[] byteMing = null;

		byteMing = strMing.getBytes();

		byteMi = this.encryptCipher.doFinal(byteMing);

        // 把字节数组编码成16 进制字符串
        int l=byteMi.length;
        StringBuffer sb=new StringBuffer(l<<1);
        for(int i=0;i<l;i++)
        {
            int b=byteMi[i];
            // Adding 256 maps a negative signed byte into 0 to 255, so -1 becomes 255 and is
            // written as ff.
            while(b<0)
            {
                b =b+256;
            }
            // Padding keeps each byte at two hex digits, so the text is exactly twice the cipher
            // length, matching the capacity set above.
            if(b<16)
            {
                sb.append("0");
            }
            sb.append(Integer.toString(b,16));
        }
        return sb.toString();
	}

	/**
	 * 取密钥的前8个字节作为DES密钥
	 * 
	 * @param tripleKey
	 *            密钥字节
	 * @return DES密钥
	 */
	private static java.security.Key toDesKey(byte[] tripleKey) {
		SecretKeySpec key = null;
		// Only the first 8 bytes are used; a shorter input leaves the remaining positions zero.
		byte[] src = new byte[8];

		for (int i = 0; i < tripleKey.length && i < src.length; i++) {
			src[i] = tripleKey[i];
		}

		key = new SecretKeySpec(src, "DES");
		return key;
	}

	/**
	 * 获取令牌
	 * 
	 * @param certNo
	 *            令牌串号
	 * @return 令牌，出错时为空串
	 */
	public final String deriveToken(String certNo) {
		try {

			String code = "";

			if ((certNo == null) || (certNo.length() < 8) || (certNo.length() > 15)) {
				throw new Exception("令牌串号必须为8-15位字符串，特殊情况请联系管理员");
			}

			String cipherHex = encryptToHex(certNo);
			// With a 32-character cipherHex, extendedHex has 40 characters and the code is
			// cipherHex positions 0, 2, ..., 30 followed by positions 3, 11, 19 and 27; with a
			// longer cipherHex the appended characters fall past index 39 and the code is simply
			// the even positions of its first 40 characters.
			String extendedHex = cipherHex;

			// 在密文后追加第4、8、…、32个字符
			for (int i = 1; i <= 8; i++) {
				// i * 4 - 1 walks cipherHex indices 3, 7, ..., 31, so cipherHex needs at least 32
				// characters or charAt throws and the method returns an empty string.
				extendedHex += cipherHex.charAt(i * 4 - 1);
			}

			// 取前40个字符中偶数位置的20个字符
			for (int i = 0; i < 20; i++) {
				code += extendedHex.charAt(i * 2);
			}

			return code;
		} catch (Exception ex) {
			ex.printStackTrace();
			// A bad length, an uninitialised cipher or a too-short cipher text all end here with
			// an empty string.
			return "";
		}
	}

	// 解密密钥文件
	private static String loadKeyFile(String filePath) {
		try {
			File file = new File(filePath);
			FileInputStream inKeyFile = new FileInputStream(file);
			byte[] decodeKeyByte = null;
			byte[] headerBytes = null;

			// 加密密钥长度和头部长度
			decodeKeyByte = new byte[24];
			// 82 header bytes yield 41 text characters, because only the odd indices 1, 3, ..., 81
			// are kept.
			headerBytes = new byte[82];

			// 读取头部
			inKeyFile.read(headerBytes, 0, 82);

			// 奇数位字节取负得到头部文本
			String header = "";
			for (int i = 0; i < headerBytes.length; i++) {
				if (i % 2 != 0) {
					char c = (char) -headerBytes[i];
					header += c;
				}
			}

			// 头部为：基础密钥,算法,转换
			String[] parts = header.split(",");
			// The header must split into at least three parts, otherwise this array access throws
			// and the loader returns an empty string.
			String baseKeyStr = parts[0];
			cipherAlgorithm = parts[1];
			cipherTransformation = parts[2];

			// 读取加密的密钥
			inKeyFile.read(decodeKeyByte, 0, 24);
			inKeyFile.close();

			return decryptDesEde(decodeKeyByte, baseKeyStr);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	// 解密输入流密钥文件
	private static String readKeyStream(InputStream inKeyFile) {
		// Same layout and steps as loadKeyFile, reading from the given stream instead of opening a
		// file.
		try {
			byte[] decodeKeyByte = null;
			byte[] headerBytes = null;

			// 加密密钥长度和头部长度
			decodeKeyByte = new byte[24];
			headerBytes = new byte[82];

			// 读取头部
			inKeyFile.read(headerBytes, 0, 82);

			// 奇数位字节取负得到头部文本
			String header = "";
			for (int i = 0; i < headerBytes.length; i++) {
				if (i % 2 != 0) {
					char c = (char) -headerBytes[i];
					header += c;
				}
			}

			// 头部为：基础密钥,算法,转换
			String[] parts = header.split(",");
			String baseKeyStr = parts[0];
			cipherAlgorithm = parts[1];
			cipherTransformation = parts[2];

			// 读取加密的密钥
			inKeyFile.read(decodeKeyByte, 0, 24);

			return decryptDesEde(decodeKeyByte, baseKeyStr);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * 测试
	 * 
	 * @param args
	 *            命令行参数
	 */
	public static void main(String[] args) {
		// Runs one derivation with a fixed key file path and serial number and prints the result.
		TokenUtil tk = new TokenUtil("E:/test/tokenKey.bin");
		String cc = tk.deriveToken("4170017840");
		System.out.println(cc);
	}
}
