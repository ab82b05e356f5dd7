/*
 * Adapts a token-authentication engine to a flat record type, DCSHPDATA. Most operations copy the
 * caller's DCSHPDATA into a fresh TokenData, run one AuthDynamiCode or SynchDynamiCode call on it,
 * copy the engine's TokenData back into the same DCSHPDATA, and return the engine's error code,
 * with 0 meaning success. The record is therefore both input and output, so callers must keep the
 * updated pData after each call for later calls to see the change. A seed-file path uses one
 * SeedFileReader per instance, in order: DCSHSAInitBINRead opens it, DCSHSAReadBINRec fills
 * records, DCSHSAExitBINRead releases it. Exceptions from engine calls are caught and logged, so
 * failures show only through the returned codes.
 */
package com.dc.core;

import com.dc.core.util.Codec;
import com.dc.engine.core.AuthDynamiCode;
import com.dc.engine.core.DCSHDynamiCode;
import com.dc.engine.core.SeedFileReader;
import com.dc.engine.core.SynchDynamiCode;
import com.dc.engine.core.TokenData;
import com.dc.engine.core.WindowSettings;
import com.dc.engine.core.util.DCSHCommon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DCSHCoreAPI {

	private static final Logger logger = Logger.getLogger(DCSHCoreAPI.class);
	
	public String GMT_TIME = ""; // GMT UTC

	public String cHostCode;// 动态口令设备编号
	public int CurrentUseCount = 0;
	public String cSeed = "";// 种子号：字节
	public int cSeedLen = 0;
	public String dynamicode = "";
	public String activeCode = "";
	public String responseCode = "";
	public String ucUrgencyPassWord = "";
	public String ucNewUrgencyPassWord = "";
	/**
	 * Set by DCSHSAInitBINRead from the reader's seed count, narrowed to int.
	 */
	public int iRecords = 0;
	/**
	 * Set by DCSHSAInitBINRead from the reader's fileType, narrowed to char.
	 */
	public char cType;
	/**
	 * Output of DCSHSAUnlockPinpadToken. As shared instance state it holds only the most recent
	 * result, and it keeps its old value if the engine call throws.
	 */
	public String cUnLockCode = "";
	/** counter */
	public int SrvCounter = 0;
	/** 随机数种子 */
	public String randomData = "";

	public String newpin = "";
	/**
	 * Null until DCSHSAInitBINRead runs. DCSHSAReadBINRec and DCSHSAExitBINRead use it without a
	 * null check, so initialisation must come first.
	 */
	private SeedFileReader binReader = null;

	/**
	 * No setup; the seed-file reader is created only by DCSHSAInitBINRead.
	 */
	public DCSHCoreAPI() {
	}

	/**
	 * Copies the token fields one by one under matching names. The private data bytes are the only
	 * field transformed: they are encoded with Codec so the record can carry them as a String. A
	 * field added to TokenData or DCSHPDATA must be added both here and in copyDataToEngine, or it
	 * is dropped on the round trip.
	 */
	private static void copyEngineToData(TokenData tokenData, DCSHPDATA pData) {

		
		pData.ulSerialNumber = tokenData.ulSerialNumber;
		pData.ucSerialNumber = tokenData.ucSerialNumber;
		pData.ulPRNLen = tokenData.ulPRNLen;
		pData.ulInterval = tokenData.ulInterval;
		pData.ulBirth = tokenData.ulBirth;
		pData.ulDeath = tokenData.ulDeath;
		pData.cTokenType = tokenData.cTokenType;
		pData.cIsHardwareToken = tokenData.cIsHardwareToken;
		pData.cAlgorithmSData = tokenData.cAlgorithmSData;
		pData.cAlgorithmToken = tokenData.cAlgorithmToken;
		pData.iState = tokenData.iState;
		pData.cEnabled = tokenData.cEnabled;
		pData.cAssigned = tokenData.cAssigned;
		pData.cNextPRNMode = tokenData.cNextPRNMode;
		pData.cPINDisabled = tokenData.cPINDisabled;
		pData.ulLastlogin = tokenData.ulLastlogin;
		pData.ucUserLoginID = tokenData.ucUserLoginID;
		pData.ucUserFirstName = tokenData.ucUserFirstName;
		pData.ucUserLastName = tokenData.ucUserLastName;
		pData.iMaxBadPins = tokenData.iMaxBadPins;
		pData.iNextTokencodeModeThreshold = tokenData.iNextTokencodeModeThreshold;
		pData.iMaxRepeateds = tokenData.iMaxRepeateds;
		pData.iMaxBadNextTokencodes = tokenData.iMaxBadNextTokencodes;
		pData.iPrecision = tokenData.iPrecision;
		pData.iLargeWindowSeconds = tokenData.iLargeWindowSeconds;
		pData.iMediumWindowSeconds = tokenData.iMediumWindowSeconds;
		pData.iSmallWindowSeconds = tokenData.iSmallWindowSeconds;
		pData.ucTokenTypeString = tokenData.ucTokenTypeString;
		pData.iSeedLen = tokenData.iSeedLen;
		pData.ucReserved = tokenData.ucReserved;

		// The Codec.encode result is wrapped in a String using the platform default charset.
		// copyDataToEngine reverses this with Codec.decode.
		pData.ucPrivateData = new String(Codec.encode(tokenData.privateData));

	}

	/**
	 * Reverse of copyEngineToData. It writes into an existing TokenData instead of returning one,
	 * so the caller decides which instance the engine receives.
	 */
	private static void copyDataToEngine(DCSHPDATA pData, TokenData tokenData) {
		tokenData.ulSerialNumber = pData.ulSerialNumber;
		tokenData.ucSerialNumber = pData.ucSerialNumber;
		tokenData.ulPRNLen = pData.ulPRNLen;
		tokenData.ulInterval = pData.ulInterval;
		tokenData.ulBirth = pData.ulBirth;
		tokenData.ulDeath = pData.ulDeath;
		tokenData.cTokenType = pData.cTokenType;
		tokenData.cIsHardwareToken = pData.cIsHardwareToken;
		tokenData.cAlgorithmSData = pData.cAlgorithmSData;
		tokenData.cAlgorithmToken = pData.cAlgorithmToken;
		tokenData.iState = pData.iState;
		tokenData.cEnabled = pData.cEnabled;
		tokenData.cAssigned = pData.cAssigned;
		tokenData.cNextPRNMode = pData.cNextPRNMode;
		tokenData.cPINDisabled = pData.cPINDisabled;
		tokenData.ulLastlogin = pData.ulLastlogin;
		tokenData.ucUserLoginID = pData.ucUserLoginID;
		tokenData.ucUserFirstName = pData.ucUserFirstName;
		tokenData.ucUserLastName = pData.ucUserLastName;
		tokenData.iMaxBadPins = pData.iMaxBadPins;
		tokenData.iNextTokencodeModeThreshold = pData.iNextTokencodeModeThreshold;
		tokenData.iMaxRepeateds = pData.iMaxRepeateds;
		tokenData.iMaxBadNextTokencodes = pData.iMaxBadNextTokencodes;
		tokenData.iPrecision = pData.iPrecision;
		tokenData.iLargeWindowSeconds = pData.iLargeWindowSeconds;
		tokenData.iMediumWindowSeconds = pData.iMediumWindowSeconds;
		tokenData.iSmallWindowSeconds = pData.iSmallWindowSeconds;
		tokenData.ucTokenTypeString = pData.ucTokenTypeString;
		tokenData.iSeedLen = pData.iSeedLen;
		tokenData.ucReserved = pData.ucReserved;
		// A null or empty string writes a new 232-byte array in place of decoded data. Otherwise
		// the decoded bytes are written from offset 0 at their own length.
		if (pData.ucPrivateData == null || pData.ucPrivateData.equals("")) {
			byte[] emptyPrivateData = new byte[232];
			tokenData.writePrivateData(0, emptyPrivateData, 0, emptyPrivateData.length);
		} else {
			byte[] priData = Codec.decode(pData.ucPrivateData);
			tokenData.writePrivateData(0, priData, 0, priData.length);
		}
	}

	// 1初始化种子文件:成功返回0，失败返回错误信息。(无最大种子文件数信息)

	public int DCSHSAInitBINRead(String seedFilePath, int authParaSvrId, char type) {

		// A new reader replaces any earlier one, which is released first. A load failure is only
		// logged; the caller learns about it through getErrorCode(), and iRecords and cType still
		// take whatever the reader holds.
		if (binReader != null)
			binReader.release();
		binReader = new SeedFileReader();
		try {
			binReader.load(seedFilePath);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		// If load threw, these still read the new reader's current fields.
		iRecords = (int) binReader.seedCount;
		cType = (char) binReader.fileType;
		return binReader.getErrorCode();

	}

	// 2读BIN种子文件：读到的种子信息写入pData，返回0，失败返回错误信息。

	public int DCSHSAReadBINRec(String privateKeyFile, DCSHPDATA pData, int recordIndex, char getcount) {
		try {
			// A null result is the reader's failure signal. Its own error code is returned and
			// pData is not touched.
			TokenData tokenData = binReader.readSeed(privateKeyFile, recordIndex);
			if (tokenData == null)
				return binReader.getErrorCode();
			copyEngineToData(tokenData, pData);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
			// Any exception gives the fixed code 23. pData may already be partly filled if
			// copyEngineToData threw midway.
			return 23;
		}

	}

	// 3退出读BIN种子文件:返回0。
	public int DCSHSAExitBINRead() {
		// Returns 0 even when release throws, so this result never reports a failure.
		try {
			binReader.release();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
			return 0;
		}
	}

	// 4获取TIME时间

	public long DCSHSAGetPasscodeTime() {
		// This time value is what the check and sync methods take as their passcodeTime argument.
		return DCSHDynamiCode.currentBaseTime();
	}

	// 6设置用户ID ：设置成功返回0(无信息)，失败返回错误信息。

	public int DCSHSASetUserLogin(DCSHPDATA pData, String userid) {
		// The round trip shared by the setters: build TokenData from pData, wrap it in an engine
		// with a null second argument, apply one change, copy the engine's TokenData back, and
		// return its code. The copy-back is unconditional, so pData is rewritten even when the
		// code is nonzero.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.setUserLogin(userid);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);

		return dynamicode.getErrorCode();
	}

	// 7用户认证口令启用(设置用户管令行，即使用种子时)：设置成功返回0(无信息)，失败返回错误信息。

	public int DCSHSAEnableToken(DCSHPDATA pData, String activationCode) {

		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, activationCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		// Enabling first sets the login ID to the literal "DynamiCode" through DCSHSASetUserLogin,
		// which rewrites pData. A nonzero result stops here, and pData keeps whatever that call
		// copied back.
		int returnCode = this.DCSHSASetUserLogin(pData, "DynamiCode");
		if (returnCode != 0)
			return returnCode;
		// register change
		copyDataToEngine(pData, tokenData);

		// tokenData was refreshed from the updated pData just above, so this engine sees the login
		// change before enableToken runs. Without that refresh it would work from the record as it
		// was before the login was set.
		try {
			dynamicode = new AuthDynamiCode(tokenData, activationCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		try {
			dynamicode.enableToken(activationCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 8设置动态口令的level：设置成功返回0(无信息)，失败返回错误信息。
	public int DCSHSASetNextTokencodeModeThreshold(DCSHPDATA pData, int threshold) {
		// No range check happens here; the threshold reaches the engine as given, and only the
		// engine's error code reports a rejection.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.setNextTokencodeModeThreshold(threshold);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 9PINDisabled标志设置：设置成功返回0(无信息)，失败返回错误信息。
	public int DCSHSASetPinDisabledFlag(DCSHPDATA pData, int pinDisabledFlag) {
		// Same round trip as DCSHSASetUserLogin, with setPinDisabledFlag as the single change.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.setPinDisabledFlag(pinDisabledFlag);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 10 设置用户口令：设置成功返回0(无信息)，失败返回错误信息。
	public int DCSHSASetPin(DCSHPDATA pData, String pin) {
		// Same round trip; the new PIN is passed to setPin, not to the engine constructor.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.setPin(pin);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 11设置PIN允许出错次数：设置成功返回0(无信息)，失败返回错误信息。
	public int DCSHSASetPinMaxErrors(DCSHPDATA pData, int pinMaxErrors) {
		// Same round trip, with the allowed error count passed to setPinMaxErrors unchecked.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.setPinMaxErrors(pinMaxErrors);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 12校验动态口令（普通检查）：认证成功返回0(无信息)，失败返回错误信息。
	public int DCSHSACheckPasscode(long passcodeTime, DCSHPDATA pData, String ucTokenCode, String ucPINCode) {

		// ulDeath is overwritten with a fixed value on the caller's object before the copy. The
		// engine sees that value whatever pData held, and the caller's record keeps it.
		pData.ulDeath = 615619200L;
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			// The PIN goes to the engine constructor, not to the check call. The state the check
			// leaves in TokenData is copied back, so the caller must store pData after every
			// check, whether it passed or failed.
			dynamicode = new AuthDynamiCode(tokenData, ucPINCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.checkDynamiCode(passcodeTime, ucTokenCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 13校验动态口令（指定是否分级认证）：认证成功返回0(无信息)，失败返回错误信息。 (isWindow:false-不分级认证,true-分级认证)
	public int DCSHSACheckPasscode(long passcodeTime, DCSHPDATA pData, String ucTokenCode, String ucPINCode,
			boolean isWindow) {
		pData.ulDeath = 615619200L;
		// With isWindow false, this hands off to the four-argument check, which sets ulDeath again
		// and does the whole round trip itself.
		if (!isWindow) {
			return DCSHSACheckPasscode(passcodeTime, pData, ucTokenCode, ucPINCode);
		}
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, ucPINCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		// The three window lengths come from the token's own record, so windowing is configured
		// per token in pData, not by the caller.
		WindowSettings windowSettings = new WindowSettings();
		// The false case returned above, so isWindow is true here and windowOffset is always 1.
		windowSettings.windowOffset = isWindow ? 1 : 0;
		// 初始化.从TokenData中取得分级认证设置
		windowSettings.iLargeWindowSeconds = tokenData.iLargeWindowSeconds;
		windowSettings.iMediumWindowSeconds = tokenData.iMediumWindowSeconds;
		windowSettings.iSmallWindowSeconds = tokenData.iSmallWindowSeconds;
		try {
			dynamicode.checkPasscodeForAuthPara(passcodeTime, windowSettings, ucTokenCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 14同步令牌口令：同步成功返回0(无信息)，失败返回错误信息。
	public int DCSHSAResynchTokenEx(long passcodeTime, DCSHPDATA pData, String ucTokenCode) {
		// Uses SynchDynamiCode instead of AuthDynamiCode and takes no PIN. synchTokenByOne gets
		// one token code and the time from DCSHSAGetPasscodeTime, and the resulting record is
		// copied back into pData.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		SynchDynamiCode syncEngine = null;
		try {
			syncEngine = new SynchDynamiCode(tokenData);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			syncEngine.synchTokenByOne(passcodeTime, ucTokenCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(syncEngine.getTokenData(), pData);
		return syncEngine.getErrorCode();

	}

	// 15根据激活码获取令牌解锁码（用户记录）：生成成功返回0，失败返回错误信息。
	public int DCSHSAUnlockPinpadToken(DCSHPDATA pData, String activationCode) {
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			// The unlock code is returned through cUnLockCode, not through the return value, which
			// is only the engine's error code.
			this.cUnLockCode = dynamicode.unlockPinpadToken(activationCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 16 (用于取令牌广播激活码，不需要种子了,只通过令牌序列号取)：取得
	public int DCSHMakeActiveCodeAndActiveTokenByTokenSN(DCSHPDATA pData, String tokenSN) {
		// Starts from an empty TokenData rather than pData. Whatever pData held is replaced by the
		// engine's record after makeActiveCodeByTokenSn, and the code itself goes into activeCode.
		TokenData tokenData = new TokenData();
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			activeCode = dynamicode.makeActiveCodeByTokenSn(tokenSN);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 17 根据TOKEN的SN生成种子记录：生成成功返回0，失败返回错误信息。
	public int DCSHMakeTokenByTokenSN(DCSHPDATA pData, String tokenSN) {
		// Also starts empty, and lets loadTokenBySn build the record from the serial number. pData
		// receives the full result, including the private data that copyEngineToData encodes.
		TokenData tokenData = new TokenData();
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.loadTokenBySn(tokenSN);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 18获取激活码（用户记录）：获取成功返回0，失败返回错误信息。
	public int DCSHSAGetActiveCode(DCSHPDATA pData) {
		// Reads the code for the existing record into activeCode. pData is still copied back, like
		// every engine call here.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, null);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			activeCode = dynamicode.getActiveCode();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	// 19 校验挑战响应型口令响应的密码：认证成功返回0，失败返回错误信息。
	public int DCSHSACheckResponsePasscode(long passcodeTime, DCSHPDATA pData, String randomCode, String responseCode,
			String ucPINCode) {
		// Challenge-response form of DCSHSACheckPasscode: a random challenge and the token's
		// response take the place of a single token code. Unlike that method, it leaves
		// pData.ulDeath as the caller set it.
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, ucPINCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		try {
			dynamicode.checkResponsePasscode(passcodeTime, randomCode, responseCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();

	}

	// 20 （指定是否分级认证）：认证成功返回0(无信息)，失败返回错误信息。
	// (isWindow:false-不分级认证,true-分级认证)
	public int DCSHSACheckResponsePasscode(long passcodeTime, DCSHPDATA pData, String randomCode, String responseCode,
			String ucPINCode, boolean isWindow) {
		// Without windowing, this is the plain challenge-response check.
		if (!isWindow) {
			return DCSHSACheckResponsePasscode(passcodeTime, pData, randomCode, responseCode, ucPINCode);
		}
		TokenData tokenData = new TokenData();
		copyDataToEngine(pData, tokenData);
		AuthDynamiCode dynamicode = null;
		try {
			dynamicode = new AuthDynamiCode(tokenData, ucPINCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}
		// As in the windowed passcode check, windowOffset is always 1 here and the window lengths
		// come from the record.
		WindowSettings windowSettings = new WindowSettings();
		windowSettings.windowOffset = isWindow ? 1 : 0;
		// 初始化.从TokenData中取得分级认证设置
		windowSettings.iLargeWindowSeconds = tokenData.iLargeWindowSeconds;
		windowSettings.iMediumWindowSeconds = tokenData.iMediumWindowSeconds;
		windowSettings.iSmallWindowSeconds = tokenData.iSmallWindowSeconds;
		try {
			dynamicode.checkResponsePasscodeForAuthPara(passcodeTime, windowSettings, randomCode,
					responseCode);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
		}

		copyEngineToData(dynamicode.getTokenData(), pData);
		return dynamicode.getErrorCode();
	}

	public String long2Date(long nLongdate) {
		// The offset is added to the second count, the sum is scaled to milliseconds, and the
		// result is formatted in the JVM default time zone, so the date shown near midnight
		// depends on that zone. For example, 0 and 86400 differ by exactly one day and format as
		// consecutive dates.
		long nTime = 1199116800 + nLongdate;
		nTime = nTime * 1000;
		Date date = new Date(nTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date);
	}

	/**
	 * The inverse of long2Date. Only the first 10 characters are parsed, so "2020-01-02 10:00" is
	 * read as a date alone. An input shorter than 10 characters makes substring throw, and one
	 * that does not parse throws IllegalArgumentException.
	 */
	public long date2Long(String sTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = formatter.parse(sTime.substring(0, 10));
		} catch (ParseException e) {
			e.printStackTrace();
			logger.error(DCSHCommon.describeThrowable(e));
			throw new IllegalArgumentException(sTime, e);
		}
		// parse gives local midnight in the default zone; dividing by 1000 gives seconds, and
		// subtracting the same offset as long2Date makes the pair inverse up to the time of day.
		// Any two values on the same local date therefore come back as the same number.
		return (int) (date.getTime() / 1000 - 1199116800);
	}

	/**
	 * Runs the engine end to end. It builds a token from a serial number, reads its activation
	 * code, unlocks with a fixed code, drives an AuthDynamiCode directly through the setters, and
	 * then checks one token code four ways. Each result is printed, and each block catches its own
	 * exceptions so later steps still run.
	 */
	public static void main(String[] args) {

		DCSHCoreAPI api = new DCSHCoreAPI();
		DCSHPDATA pdata = new DCSHPDATA();
		TokenData tokenData = new TokenData();
		try {
			String tokenSN = "2100000002";
			int ret = api.DCSHMakeTokenByTokenSN(pdata, tokenSN);
			System.out.println("\n ret: " + ret);
			// tokenData is refreshed from pdata after each API call, because the API methods work
			// on their own copies and only pdata carries their results.
			copyDataToEngine(pdata, tokenData);
			System.out.println("\npdata: " + pdata.toString());

		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		api.DCSHSAGetActiveCode(pdata);
		copyDataToEngine(pdata, tokenData);
		System.out.println("\nactiveCodeExist: " + api.activeCode);

		try {
			String activeCodeInput = "89697204";
			api.DCSHSAUnlockPinpadToken(pdata, activeCodeInput);
			copyDataToEngine(pdata, tokenData);
			System.out.println("\n unlockCode: " + api.cUnLockCode);
		} catch (Exception ex) {
			System.out.println("\n Exception error!");
		}
		long nowTime = api.DCSHSAGetPasscodeTime();
		String tokenCode = "049644";
		String pinCode = "888888";
		// Here the engine is used directly, so its changes stay in tokenData until
		// copyEngineToData moves them into pdata below.
		AuthDynamiCode dynamicode = new AuthDynamiCode(tokenData);
		try {
			boolean setUserLoginSuccess = dynamicode.setUserLogin("DC");
			if (setUserLoginSuccess) {
				System.out.println("\nsetUserLogin success...");
			} else {
				System.out.println("\nsetUserLogin fail!!!");
			}

			boolean enableTokenSuccess = dynamicode.enableToken("123456");
			if (enableTokenSuccess) {
				System.out.println("\nenableToken success...");
			} else {
				System.out.println("\nenableToken fail!!!");
			}
			boolean setPinDisabledFlagSuccess = dynamicode.setPinDisabledFlag(1);
			if (setPinDisabledFlagSuccess) {
				System.out.println("\nsetPinDisabledFlag success...");
			} else {
				System.out.println("\nsetPinDisabledFlag fail!!!");
			}
			boolean setPinSuccess = dynamicode.setPin(pinCode);
			if (setPinSuccess) {
				System.out.println("\nsetPin success...");
			} else {
				System.out.println("\nsetPin fail!!!");
			}
			boolean setPinMaxErrorsSuccess = dynamicode.setPinMaxErrors(11);
			if (setPinMaxErrorsSuccess) {
				System.out.println("\nsetPinMaxErrors success...");
			} else {
				System.out.println("\nsetPinMaxErrors fail!!!");
			}
			boolean setNextTokencodeModeThresholdSuccess = dynamicode.setNextTokencodeModeThreshold(11);
			if (setNextTokencodeModeThresholdSuccess) {
				System.out.println("\nsetNextTokencodeModeThreshold success...");
			} else {
				System.out.println("\nsetNextTokencodeModeThreshold fail!!!");
			}
		} catch (Exception e) {
			System.out.println("set token state error!");
		}
		// Without this copy, the checks below would run on pdata as it was before the setters.
		copyEngineToData(tokenData, pdata);
		try {
			// The four-argument call and the isWindow=false call take the same path. Each windowed
			// call runs on the record the previous check left in pdata.
			int re = api.DCSHSACheckPasscode(nowTime, pdata, tokenCode, "888888");
			System.out.println(re);
			System.out.println(ConverEngineCode.converEngineCode(re));
			re = api.DCSHSACheckPasscode(nowTime, pdata, tokenCode, "888888", false);
			System.out.println(re);
			System.out.println(ConverEngineCode.converEngineCode(re));
			re = api.DCSHSACheckPasscode(nowTime, pdata, tokenCode, "888888", true);
			System.out.println(re);
			System.out.println(ConverEngineCode.converEngineCode(re));
			re = api.DCSHSACheckPasscode(nowTime, pdata, tokenCode, "888888", true);
			System.out.println(re);
			System.out.println(ConverEngineCode.converEngineCode(re));
		} catch (Exception ex) {
			System.out.println("\n checkResponsePasscode error!");
		}

	}

}
