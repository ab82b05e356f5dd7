/*
 * Seals and opens a token's secret seed inside a byte record. createPdataByTokenSN fills a
 * TokenData and a TokenSeed from a configuration resource. checkInTokenSecretData then encrypts
 * the seed structure under the first 16 bytes of privateData and appends a SHA-1 checksum.
 * checkOutTokenSecretData verifies that checksum, decrypts, and checks the serial-and-seed hash.
 * In privateData the key sits at 0, the 192 bytes of ciphertext at 16 and the 20-byte checksum at
 * 208. Failures are reported through the shared errorCode field and a null return, and main runs a
 * demonstration with DCSHDynamiCode and AuthDynamiCode.
 */
package com.dc.engine.core;

import com.dc.core.util.CertUtil;
import com.dc.core.util.Codec;
import com.dc.engine.core.tokenUtil.TokenUtil;
import com.dc.engine.core.util.CryptoUtil;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public abstract class DCSHEngine {

	/**
	 * Created per instance from getClass(), so log lines carry the concrete subclass name rather
	 * than DCSHEngine.
	 */
	protected  Logger logger =   Logger.getLogger(getClass()); 

	static {
		// Runs once when the class loads; the relative resource name resolves in this class's
		// package, and a missing or empty resource only prints a message, leaving log4j
		// unconfigured by this block.
		try {
			InputStream in = DCSHEngine.class
					.getResourceAsStream("log4j.properties");

			if (in != null && in.available() > 0) {
				Properties props = new Properties();
				props.load(in);
				PropertyConfigurator.configure(props);
			} else {
				System.out.println("input stream is null.");
			}
			if (in != null) {
				in.close();
			}
		} catch (Exception ex) {
			System.out.println("load log4j.properties fail!!!");
			ex.printStackTrace();
		}
	}
	/**
	 * Shared status of this instance; the sealing and opening methods set it only on failure, so
	 * read it right after the call whose result matters.
	 */
	int errorCode ;

	/**
	 * Codes stored in errorCode: 0 success, 2 bad argument, 3 bad or mismatched record, 203 cipher
	 * failure, 204 hash failure.
	 */
	private static final int DCSHEMSUCCESS = 0;

	private static final int DCSHEMBADARG = 2;

	private static final int DCSHEMBADREC = 3;

	private static final int DCSHEMECRYPTPRDECRYPTERROR = 203;

	private static final int DCSHEMHASHERROR = 204;

	public final int getErrorCode() {
		return errorCode;
	}

	protected final void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Requires the five state fields iState, cAssigned, cEnabled, cNextPRNMode and cPINDisabled to
	 * agree between the record and the seed before sealing, so the clear state in TokenData
	 * matches the copy inside the ciphertext; returns pdata itself, modified in place, or null.
	 */
	protected final TokenData checkInTokenSecretData(TokenData pdata,
			TokenSeed tokenSecretData) {
		if (pdata == null || tokenSecretData == null) {
			errorCode = DCSHEMBADARG;
			logger.error("checkInTokenSecretData,DCSHEMBADARG error, error!!!");
			return null;
		}
		if (pdata.iState != tokenSecretData.iState
				|| pdata.cAssigned != tokenSecretData.cAssigned
				|| pdata.cEnabled != tokenSecretData.cEnabled
				|| pdata.cNextPRNMode != tokenSecretData.cNextPRNMode
				|| pdata.cPINDisabled != tokenSecretData.cPINDisabled) {
			errorCode = DCSHEMBADREC;
			logger
					.error("checkInTokenSecretData,DCSHEMBADREC error, error!!!");
			return null;
		}
		return encryptSecretData(pdata, tokenSecretData);
	}

	/**
	 * Opens a sealed record and returns the decrypted seed only after three checks pass: the
	 * checksum at 208, the serial-and-seed SHA-1, and agreement of the five state fields with
	 * pdata.
	 */
	protected final TokenSeed checkOutTokenSecretData(TokenData pdata) {
		if (pdata == null) {
			errorCode = DCSHEMBADARG;
			logger
					.error("checkOutTokenSecretData,DCSHEMBADARG error, error!!!");
			return null;
		}
		// Bytes 16..207 are still ciphertext here, so tmpSecretToken is parsed from encrypted
		// bytes, not from the decrypted structure.
		byte[] tmpTSecret = new byte[192];
		System.arraycopy(pdata.privateData,
				16, tmpTSecret, 0,
				192);
		TokenSeed tmpSecretToken = new TokenSeed(tmpTSecret);

		// re-encrypt the secret data when the states agree
		if (pdata.iState == tmpSecretToken.iState
				&& pdata.cAssigned == tmpSecretToken.cAssigned
				&& pdata.cEnabled == tmpSecretToken.cEnabled
				&& pdata.cNextPRNMode == tmpSecretToken.cNextPRNMode
				&& pdata.cPINDisabled == tmpSecretToken.cPINDisabled) {
			checkInTokenSecretData(pdata, tmpSecretToken);
		}
		// decryptSecretData verifies the checksum at 208 before decrypting with the key at 0.
		TokenSeed tokenSecretData = decryptSecretData(pdata);
		// decryptSecretData sets errorCode only on failure, so this check also reflects codes left
		// by earlier calls on this instance.
		if (CertUtil.isSuccess(errorCode)) {
			// verify the hash of serial number and seed
			byte[] seedChallenge = new byte[16 + pdata.ucSerialNumber.length()];
			byte[] checkSum = tokenSecretData.seedSnHash;
			System.arraycopy(pdata.ucSerialNumber.getBytes(), 0, seedChallenge,
					0, pdata.ucSerialNumber.length());
			System.arraycopy(tokenSecretData.seed, 0, seedChallenge, pdata.ucSerialNumber
					.length(), 16);
			byte[] calcSum;
			try {
				calcSum = CryptoUtil.sha1(seedChallenge);
			} catch (Exception ex) {
				errorCode = DCSHEMHASHERROR;
				logger.error("checkOutTokenSecretData,DCSHEMHASHERROR error, error!!!");
				return null;
			}
			// Compares all 20 SHA-1 bytes; one differing byte rejects the record with
			// DCSHEMBADREC.
			for (int i = 0; i < 20; i++) {
				if (checkSum[i] != calcSum[i]) {
					errorCode = DCSHEMBADREC;
					logger.error("checkOutTokenSecretData,DCSHEMBADREC error, error!!!");
					return null;
				}
			}
			// The decrypted state must match the clear state in pdata, the same rule
			// checkInTokenSecretData enforces when sealing.
			if (pdata.iState != tokenSecretData.iState
				|| pdata.cAssigned != tokenSecretData.cAssigned
				|| pdata.cEnabled != tokenSecretData.cEnabled
				|| pdata.cNextPRNMode != tokenSecretData.cNextPRNMode
				|| pdata.cPINDisabled != tokenSecretData.cPINDisabled) 
			{
				errorCode = DCSHEMBADREC;
				logger.error("checkOutTokenSecretData,DCSHEMBADREC error, error!!!");
				return null;
			}
			return tokenSecretData;
		} else {
			logger.error("checkOutTokenSecretData,decryptSecretData error, error!!!");
			return null;
		}
	}

	/**
	 * Builds a 192-byte plaintext from the seed at fixed offsets, encrypts it with the key in
	 * privateData[0..15] and writes it to privateData[16..207]. It then writes a SHA-1 to
	 * privateData[208..227], which must come after the encryption because it covers the
	 * ciphertext.
	 */
	private TokenData encryptSecretData(TokenData pdata,
			TokenSeed tokenSecretData) {
		if (pdata == null ) {
			errorCode = DCSHEMBADARG;
			logger.error("encryptSecretData,DCSHEMBADARG error, error!!!");
			return null;
		}
		byte[] key = new byte[16];
		byte[] seedStruct = null;
		byte[] encryptedData = new byte[192];

		System.arraycopy(pdata.privateData, 0, key, 0, 16);
		if (tokenSecretData.seed != null) {
			// Layout: seed at 0, pin at 16 (12 bytes up to 28), urgency password at 28 (20 bytes
			// up to 48), then six 4-byte counters and state from 48 to 71.
			seedStruct = new byte[192];
			System.arraycopy(tokenSecretData.seed, 0, seedStruct, 0,
					tokenSecretData.seed.length);
			// Pin
			if (tokenSecretData.ucPin.length() != 0) {
				System.arraycopy(tokenSecretData.ucPin.getBytes(), 0, seedStruct,
						16, tokenSecretData.ucPin.length());
			}
			// The urgency password created in createPdataByTokenSN is set with length 20, exactly
			// the width of this slot.
			if (tokenSecretData.ucUrgencyPassWord.length() != 0) {
				System.arraycopy(tokenSecretData.ucUrgencyPassWord.getBytes(), 0,
						seedStruct, 28,
						tokenSecretData.ucUrgencyPassWord.length());
			}
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iNewToken), 0, seedStruct,
					48, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iBadPins), 0, seedStruct,
					52, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iBadTokencodes), 0, seedStruct,
					56, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iRepeateds), 0, seedStruct,
					60, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iBadNextTokencodes), 0, seedStruct,
					64, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.iState), 0, seedStruct,
					68, 4);

			// Each flag is narrowed to one byte at 72..75, so only its low 8 bits are stored.
			seedStruct[72] = (byte) tokenSecretData.cEnabled;
			seedStruct[73] = (byte) tokenSecretData.cAssigned;
			seedStruct[74] = (byte) tokenSecretData.cNextPRNMode;
			seedStruct[75] = (byte) tokenSecretData.cPINDisabled;
			// Only 4 of the 8 bytes produced for the long lastSuccessLogin are stored, at 76..79.
			System.arraycopy(CryptoUtil.longToBytesLE(tokenSecretData.lastSuccessLogin), 0,
					seedStruct, 76, 4);
			// The four tokencode slots start at 80, 92, 104 and 116, each 12 bytes wide.
			if (tokenSecretData.ucCurrentTokencode.length() != 0) {
				System.arraycopy(tokenSecretData.ucCurrentTokencode.getBytes(),
						0, seedStruct, 80,
						tokenSecretData.ucCurrentTokencode.length());
			}
			if (tokenSecretData.ucLastTokencode.length() != 0) {
				System.arraycopy(tokenSecretData.ucLastTokencode.getBytes(), 0,
						seedStruct, 92,
						tokenSecretData.ucLastTokencode.length());
			}
			if (tokenSecretData.ucPreviousTokencode.length() != 0) {
				System.arraycopy(tokenSecretData.ucPreviousTokencode.getBytes(),
						0, seedStruct, 104,
						tokenSecretData.ucPreviousTokencode.length());
			}
			if (tokenSecretData.ucRePreviousTokencode.length() != 0) {
				System.arraycopy(tokenSecretData.ucRePreviousTokencode.getBytes(), 0,
						seedStruct, 116,
						tokenSecretData.ucRePreviousTokencode.length());
			}
			
			// Window steps and offset occupy 128..143 as four 4-byte integers.
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.ulSmallWndStep), 0,
					seedStruct, 128, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.ulMediumWndStep), 0,
					seedStruct, 132, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.ulLargeWndStep), 0,
					seedStruct, 136, 4);
			System.arraycopy(CryptoUtil.intToBytesLE(tokenSecretData.ulOffsetValue), 0,
					seedStruct, 140, 4);

			// seedSnHash fills 144..163 and seedEx 164..167, leaving 168..191 (24 bytes) for the
			// reserved string.
			if (0 != tokenSecretData.seedSnHash.length) {
				System.arraycopy(tokenSecretData.seedSnHash, 0,
						seedStruct, 144, tokenSecretData.seedSnHash.length);
			}
			//扩展种子
			if (0 != tokenSecretData.seedEx.length) {
				System.arraycopy(tokenSecretData.seedEx, 0, 
						seedStruct, 164, tokenSecretData.seedEx.length);
			}
			if (tokenSecretData.ucReserved.length() != 0) {
				System.arraycopy(tokenSecretData.ucReserved.getBytes(), 0,
						seedStruct, 168, tokenSecretData.ucReserved
								.length());
			}
		}
		try {
			// cAlgorithmSData selects the cipher: 2 for RC6, 4 for AES in ECB mode;
			// createPdataByTokenSN defaults it to 4.
			if (pdata.cAlgorithmSData == 0x2) {
				encryptedData = CryptoUtil.rc6Encrypt(seedStruct, key);
			} else if (pdata.cAlgorithmSData == 0x04) {
				encryptedData = CryptoUtil.aesEncryptEcb(seedStruct, key);
			}
			pdata.writePrivateData(16, encryptedData, 0,
					192);
		} catch (Exception ex) {
			errorCode = DCSHEMECRYPTPRDECRYPTERROR;
			logger.error("encryptSecretData,DCSHEMECRYPTPRDECRYPTERROR error, error!!!"+ex);
			return null;
		}
		byte[] rcData = null;
		try {
			// The arguments request offset 0 and length 16 + 16 + 176 = 208, the key block plus
			// the 192 ciphertext bytes, so the checksum covers everything before offset 208.
			rcData = CryptoUtil.sha1Head(pdata.privateData, 0, 16 + 16 + 176);
			if (rcData == null) {
				errorCode = DCSHEMHASHERROR;
				logger.error("encryptSecretData,DCSHEMHASHERROR error, error!!!");
				return null;
			}
		} catch (Exception ex) {
			errorCode = DCSHEMHASHERROR;
			logger.error("encryptSecretData,DCSHEMHASHERROR error, error!!!"+ex);
			return null;
		}
		pdata.writePrivateData(208, rcData, 0, 20);
		return pdata;
	}

	/**
	 * Recomputes the checksum over the first 208 bytes and compares it with bytes 208..227 before
	 * decrypting. A record altered after sealing is therefore rejected with DCSHEMBADREC without
	 * reaching the cipher.
	 */
	private TokenSeed decryptSecretData(TokenData pdata) {
		if (pdata == null) {
			errorCode = DCSHEMBADARG;
			logger.error("decryptSecretData,DCSHEMBADARG error, error!!!");
			return null;
		}
		byte[] key = new byte[16];
		byte[] encryptedData = new byte[192];
		byte[] decryptStruct = new byte[192];
		System.arraycopy(pdata.privateData, 0, key, 0, 16);
		System.arraycopy(pdata.privateData, 16, encryptedData, 0,
				192);

		byte[] checkSum = new byte[20];
		byte[] rcData = null;
		System.arraycopy(pdata.privateData, 208, checkSum, 0, 20);

		try {
			rcData = CryptoUtil.sha1Head(pdata.privateData, 0, 16 + 16 + 176);
			if (rcData == null) {
				errorCode = DCSHEMHASHERROR;
				logger.error("decryptSecretData,DCSHEMHASHERROR error, error!!!");
				return null;
			}
		} catch (Exception ex) {
			errorCode = DCSHEMHASHERROR;
			logger
					.error("decryptSecretData,DCSHEMHASHERROR error, error!!!"+ex);
			return null;
		}
		for (int i = 0; i < 20; i++) {
			if (checkSum[i] != rcData[i]) {
				errorCode = DCSHEMBADREC;
				logger.error("decryptSecretData,DCSHEMBADREC error, error!!!");
				return null;
			}
		}
		try {
			// Same cipher selector as encryptSecretData, so a record must be opened with the
			// algorithm value it was sealed with.
			if (pdata.cAlgorithmSData == 0x2) {
				decryptStruct = CryptoUtil.rc6Decrypt(encryptedData, key);
			} else if (pdata.cAlgorithmSData == 0x04) {
				decryptStruct = CryptoUtil.aesDecryptEcb(encryptedData, key);
			}
		} catch (Exception ex) {
			errorCode = DCSHEMECRYPTPRDECRYPTERROR;
			logger.error("decryptSecretData,DCSHEMECRYPTPRDECRYPTERROR error, error!!!"+ex);
			return null;
		}
		// Parses the 192 decrypted bytes back into seed fields using the layout written by
		// encryptSecretData.
		return new TokenSeed(decryptStruct);
	}
	/**
	 * Creates the token record with its encrypted secret data for a serial number.
	 * 
	 * @param tokenSN
	 *            serial number, 8 to 15 characters
	 * @param tokenCfgFilePath
	 *            resource path of the token configuration
	 * @return the token record, or null on error
	 */
	protected final TokenData createPdataByTokenSN(String tokenSN,
                                                     String tokenCfgFilePath) {
		// The serial must be 8 to 15 characters; 2100000001 (10 characters) passes, and 7 or 16
		// characters fail with DCSHEMBADARG.
		if (tokenSN == null || tokenSN.length() < 8 || tokenSN.length() > 15
				|| tokenCfgFilePath == null) {
			errorCode = DCSHEMBADARG;
			logger
					.error("createPdataByTokenSN,DCSHEMBADARG error, error!!!");
			return null;
		}
		// load secret seed key table
		TokenUtil tokenUtil = null;
		try {
			// The key table is read from a resource in this class's package; deriveToken then
			// turns the serial into the string whose bytes become the seed.
			InputStream in = DCSHEngine.class
					.getResourceAsStream("weaverTokenKey.bin");
			tokenUtil = new TokenUtil(in);
			in.close();
		} catch (Exception ex) {
			System.out.println("load weaverTokenKey.bin fail!!!");
			ex.printStackTrace();
		}
		// deduce guid
		String guidChar = tokenUtil.deriveToken(tokenSN);
		// initialize the secret data from the token config file
		TokenData pdata = new TokenData();
		TokenSeed secretData = new TokenSeed();

		try {
			InputStream in = DCSHEngine.class
					.getResourceAsStream(tokenCfgFilePath);
			// An absent or empty config only prints a message; the fields keep their constructor
			// values and the record is still sealed below.
			if (in != null && in.available() > 0) {
				Properties props = new Properties();
				props.load(in);
				// Initializes GUID information
				secretData.setSeed(guidChar.getBytes(), 0, 16);

				// Default pin of six characters, within the 12-byte pin slot.
				secretData.ucPin = "888888";
				// random material for the urgency password
				byte[] urgencySource = new byte[16];
				// Sixteen random bytes are hashed with SHA-1 and encoded; 20 bytes of the result
				// become the urgency password.
				new SecureRandom().nextBytes(urgencySource);
				secretData.setUrgencyPassWord(Codec.encode(CryptoUtil
						.sha1(urgencySource)),
						0, 20);
		
				// Initial counters and state; iState 1 and the four flags at 0 are set identically
				// on pdata below, as checkInTokenSecretData requires.
				secretData.iNewToken = 1;
				secretData.iBadPins = 0;
				secretData.iBadTokencodes = 0;
				secretData.iRepeateds = 0;
				secretData.iBadNextTokencodes = 0;
				secretData.iState = 1;
				secretData.cEnabled = 0;
				secretData.cAssigned = 0;
				secretData.cNextPRNMode = 0;
				secretData.cPINDisabled = 0;
				secretData.lastSuccessLogin = 0;

				long interval = CryptoUtil
						.toLong(props.getProperty("Interval",
								"60"));
				// Window steps are seconds divided by the interval: with the defaults, 60/60 = 1,
				// 120/60 = 2 and 600/60 = 10. Integer division truncates, so 90 seconds at
				// interval 60 gives 1. An interval of 0 throws ArithmeticException, which the
				// catch below turns into DCSHEMBADREC.
				secretData.ulSmallWndStep = (int) (CryptoUtil
						.toLong(props.getProperty("SmallWindowSeconds",
								"60")) / interval);
				secretData.ulMediumWndStep = (int) (CryptoUtil
						.toLong(props.getProperty("MediumWindowSeconds",
								"120")) / interval);
				secretData.ulLargeWndStep = (int) (CryptoUtil
						.toLong(props.getProperty("LargeWindowSeconds",
								"600")) / interval);
				secretData.ulOffsetValue = 0;

				// The serial string is also parsed as a number; that number feeds the
				// challenge-seed key built below.
				pdata.ulSerialNumber = CryptoUtil.toLong(tokenSN);
				pdata.ucSerialNumber = tokenSN;
				
				pdata.ulPRNLen = CryptoUtil.toLong(props.getProperty("PRNLen",
						"6"));
				pdata.ulInterval = interval;
				pdata.ulBirth = CryptoUtil.toLong(props.getProperty("Birth",
						"0"));

				pdata.ulDeath = CryptoUtil.toLong(props.getProperty("Death",
						"315619200"));

				pdata.cTokenType = (char)CryptoUtil
						.toInt(props.getProperty("TokenType",
								"0"));
				pdata.cIsHardwareToken = (char)CryptoUtil
						.toInt(props.getProperty("IsHardwareToken",
								"18"));
				pdata.cAlgorithmSData= (char)CryptoUtil
						.toInt(props.getProperty("AlgorithmSData",
								"4"));
				pdata.cAlgorithmToken = (char)CryptoUtil
						.toInt(props.getProperty("AlgorithmToken",
								"8"));
				// These must equal the state values set on secretData above, or sealing fails with
				// DCSHEMBADREC.
				pdata.iState = 1;
				pdata.cEnabled = 0;
				pdata.cAssigned = 0;
				pdata.cNextPRNMode = 0;
				pdata.cPINDisabled = 0;
				pdata.ulLastlogin = 0;
				pdata.iMaxBadPins = CryptoUtil
						.toInt(props.getProperty("MaxBadPins",
								"3"));
				pdata.iNextTokencodeModeThreshold = CryptoUtil
						.toInt(props.getProperty(
								"NextTokencodeModeThreshold",
														"10"));
				pdata.iMaxRepeateds = CryptoUtil
						.toInt(props.getProperty("MaxRepeateds",
								"5"));
				pdata.iMaxBadNextTokencodes = CryptoUtil
						.toInt(props.getProperty(
								"MaxBadNextTokencodes", "3"));

				pdata.iPrecision = CryptoUtil.toInt(props.getProperty("Precision",
						"8"));
				// The window lengths are stored here in raw seconds, while secretData holds them
				// divided by the interval.
				pdata.iLargeWindowSeconds = CryptoUtil
						.toInt(props.getProperty("LargeWindowSeconds",
								"600"));
				pdata.iMediumWindowSeconds = CryptoUtil
						.toInt(props.getProperty("MediumWindowSeconds",
								"120"));
				pdata.iSmallWindowSeconds = CryptoUtil
						.toInt(props.getProperty("SmallWindowSeconds",
								"60"));
				pdata.setUcTokenTypeString(props.getProperty("TokenTypeString", "TOKEN").getBytes(),0,8);
				// 20 = the 16 seed bytes plus the 4 extended-seed bytes.
				pdata.iSeedLen = 20;
				
				//set the extended seed
				secretData.setSeedEx(guidChar.getBytes(), 16, 4);
				// set the challenge seed
				byte[] challengeSeed = new byte[16];
				// The 16-byte key is the first four bytes of longToBytesLE(serial) repeated four
				// times; for serial 2100000001 the same four bytes sit at 0, 4, 8 and 12. It goes
				// to privateData[0..15], where encryptSecretData and decryptSecretData read their
				// key.
				System.arraycopy(CryptoUtil.longToBytesLE(pdata.ulSerialNumber), 0, challengeSeed, 0, 4);
				System.arraycopy(CryptoUtil.longToBytesLE(pdata.ulSerialNumber), 0, challengeSeed, 4, 4);
				System.arraycopy(CryptoUtil.longToBytesLE(pdata.ulSerialNumber), 0, challengeSeed, 8, 4);
				System.arraycopy(CryptoUtil.longToBytesLE(pdata.ulSerialNumber), 0, challengeSeed, 12, 4);
				pdata.writePrivateData(0,
						challengeSeed, 0, 16);
				

				// sha1 of serial number followed by the seed
				byte[] sha1Buffer = new byte[16 + pdata.ucSerialNumber.length()];
				System.arraycopy(pdata.ucSerialNumber.getBytes(), 0, sha1Buffer,
						0, pdata.ucSerialNumber.length());
				System.arraycopy(secretData.seed, 0, sha1Buffer, pdata.ucSerialNumber
						.length(), 16);
				secretData.setSeedSnHash(CryptoUtil
						.sha1(sha1Buffer), 0, 20);
				
			} else {
				System.out.println("tokenConfigFile input stream is null.");
			}
			if (in != null) {
				in.close();
			}
		} catch (Exception ex) {
			System.out.println("load tokenConfigFile.properties fail!!!");
			ex.printStackTrace();
			errorCode = DCSHEMBADREC;
			logger.error("createPdataByTokenSN,DCSHEMBADREC error, error!!!");
			return null;
		}

		// Seals the seed into pdata; on success pdata now holds key, ciphertext and checksum.
		checkInTokenSecretData(pdata, secretData);
		if (!CertUtil.isSuccess(errorCode)) {
			errorCode = DCSHEMBADREC;
			logger.error("createPdataByTokenSN,checkInTokenSecretData error, error!!!");
			return null;
		}
		// Only this path sets success explicitly; every earlier exit leaves a failure code.
		errorCode = DCSHEMSUCCESS;
		logger.debug("createPdataByTokenSN,DCSHEMSUCCESS success...");
		return pdata;
	}

	/**
	 * Demonstration for serial 2100000001: creates and activates a token, derives a response code
	 * from the decrypted seed, then changes state and verifies codes through AuthDynamiCode on the
	 * same record. Each step catches its own exception so later steps still run.
	 */
	public static void main(String[] args) {

		String activeCode = null;
		DCSHDynamiCode dcshengine = null;
		try {
			dcshengine = new DCSHDynamiCode();
			activeCode = dcshengine
					.makeActiveCodeByTokenSn("2100000001");
			System.out.println("\nactiveCode: " + activeCode);
			TokenData pdata = dcshengine.getTokenData();
			System.out.println("\npdata: " + pdata.toString());
		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		String activeCodeOut = dcshengine.getActiveCode();
		System.out.println("\n activeCodeExist: " + activeCodeOut);
		String unlockCode = null;
		try {
			unlockCode = dcshengine.unlockPinpadToken("12345678");
			System.out.println("\n unlockCode: " + unlockCode);
		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		long currentTime = DCSHDynamiCode.currentBaseTime();
		String pwd = "123456";
		TokenData pdata = dcshengine.getTokenData();
		TokenSeed tokenSecretData = null;
		String responseCode = new String();

		byte[] seed = new byte[20];
		try {
			tokenSecretData = dcshengine.checkOutTokenSecretData(pdata);
		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		// iSeedLen in 1..20 is used as is, so 20 gives 20; any other value, such as 0, is replaced
		// by 16 and written back into pdata.
		int maxSeedLength = pdata.iSeedLen <= 20 && pdata.iSeedLen > 0 ? pdata.iSeedLen
				: (pdata.iSeedLen = 16);
		// Rebuilds the 20-byte seed as the 16 main bytes followed by the 4 extended bytes,
		// matching iSeedLen 20.
		System.arraycopy(tokenSecretData.seed, 0, seed, 0, 16);
		System.arraycopy(tokenSecretData.seedEx, 0, seed, 16, 4);
		try {
			responseCode = dcshengine.makeResponseCodeTime(
					currentTime, (int) pdata.ulInterval, pwd, seed,
					maxSeedLength, (int) pdata.ulPRNLen,
					pdata.cAlgorithmToken);
			System.out.println("\n responeseCode: " + responseCode);
		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		// AuthDynamiCode works on the same pdata, so the state changes below act on the record
		// just created.
		AuthDynamiCode authDynamiCode = new AuthDynamiCode(pdata);
		boolean flag = false;
		try {
			flag = authDynamiCode.setUserLogin("DC");
			if (flag) {
				System.out.println("\nsetUserLogin success...");
			}else {
				System.out.println("\nsetUserLogin fail!!!");
			}
			flag = authDynamiCode.enableToken("123456");
			if (flag) {
				System.out.println("\nenableToken success...");
			}else {
				System.out.println("\nenableToken fail!!!");
			}
			flag = authDynamiCode.setPinDisabledFlag(1);
			if (flag) {
				System.out.println("\nsetPinDisabledFlag success...");
			}else {
				System.out.println("\nsetPinDisabledFlag fail!!!");
			}
			flag = authDynamiCode.setPin("888888");
			if (flag) {
				System.out.println("\nsetPin success...");
			}else {
				System.out.println("\nsetPin fail!!!");
			}
			flag = authDynamiCode.setPinMaxErrors(11);
			if (flag) {
				System.out.println("\nsetPinMaxErrors success...");
			}else {
				System.out.println("\nsetPinMaxErrors fail!!!");
			}
			flag = authDynamiCode.setNextTokencodeModeThreshold(11);
			if (flag) {
				System.out.println("\nsetNextTokencodeModeThreshold success...");
			}else {
				System.out.println("\nsetNextTokencodeModeThreshold fail!!!");
			}
		} catch (Exception e1) {
			System.out.println("set token state error!");
		}
		
		String codes = null;
		try {
			codes = authDynamiCode.listDynamicodes(0, 41);
			System.out.println(codes);
		} catch (Exception e1) {
			System.out.println("\ngetPointedTimeAndCountDynamicode error!");
		}
		try {
			flag = authDynamiCode.checkDynamiCode(0, "285876");
			System.out.println("\nerrorCode: " + authDynamiCode.errorCode);
			if (flag) {
				System.out.println("\ncheckDynamicode success...");
			} else {
				System.out.println("\ncheckDynamicode fail!!!");
			}
		} catch (Exception ex) {
			System.out.println("\ncheckDynamicode error!");
		}
		try {
			flag = authDynamiCode.checkResponsePasscode(currentTime, pwd,
					responseCode);
			System.out.println("\nerrorCode: " + authDynamiCode.errorCode);
			if (flag) {
				System.out.println("\n checkResponsePasscode success...");
			} else {
				System.out.println("\n checkResponsePasscode fail!!!");
			}
		} catch (Exception ex) {
			System.out.println("\n checkResponsePasscode error!");
		}
		try {
			// Each cycle rebuilds identical window settings of 43200, 1800 and 300 seconds with
			// offset 1, repeating the same check ten times against the same response code.
			for (int cycle = 0; cycle < 10; cycle++) {
				WindowSettings window = new WindowSettings();
				window.windowOffset = 1;
				window.iLargeWindowSeconds = 3600 * 12;
				window.iMediumWindowSeconds = 60 * 30;
				window.iSmallWindowSeconds = 60 * 5;
				StateFlags flags = authDynamiCode.checkResponsePasscodeForAuthPara(currentTime, window, pwd,
						responseCode);
				System.out.println("\nerrorCode: " + authDynamiCode.errorCode);
				if (flags.active) {
					System.out.println("\n checkResponsePasscodeForAuthPara,cyrcle:[" + cycle + "] success...");
				} else {
					System.out.println("\n checkResponsePasscodeForAuthPara,cyrcle:[" + cycle + "] fail!!!");
				}
			}
		} catch (Exception ex) {
			System.out.println("\n checkResponsePasscodeForAuthPara error!");
		}
	}
}
