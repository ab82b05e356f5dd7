/*
 * JUnit tests for records made from a serial number, directly or through activation, and for the
 * assign, enable, PIN setting and unlock calls that change them. Each expected code is recomputed
 * from the record's own seed, so the tests tie the stored seed to standard HOTP, TOTP and HMAC
 * results.
 */
package com.dc.core;

import static com.dc.core.TokenTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1, 2, 4, 5, 6 and 10: tokens made from a serial number, their settings and codes. */
public class TokenBySerialNumberTest {

	private final DCSHCoreAPI api = new DCSHCoreAPI();

	@Test
	public void makesRecordWithConfiguredSettingsAndAWorkingSeed() throws Exception {
		DCSHPDATA p = tokenBySn("2100000002");
		assertEquals("2100000002", p.ucSerialNumber);
		assertEquals(2100000002L, p.ulSerialNumber);
		assertEquals(9, p.cAlgorithmToken);
		assertEquals(615619200L, p.ulDeath);
		assertEquals(18, p.cIsHardwareToken);
		assertEquals(6, p.ulPRNLen);
		assertEquals(60, p.ulInterval);
		assertEquals(0, api.DCSHSAEnableToken(p, PIN));
		String code = totp(seedOf(p), T, 60);
		assertEquals(13, api.DCSHSACheckPasscode(T, p, other(code), PIN));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, code, PIN));
	}

	@Test
	public void activationCodeIsTwelveDigitsReadBackAndReseedsTheToken() throws Exception {
		DCSHPDATA p = new DCSHPDATA();
		assertEquals(0, api.DCSHMakeActiveCodeAndActiveTokenByTokenSN(p, "2100000003"));
		String code = api.activeCode;
		// The 12-digit code is reproduced by DCSHSAGetActiveCode after activeCode is cleared, and
		// a record made without activation gives 106.
		assertTrue(code, code.matches("\\d{12}"));
		api.activeCode = "";
		assertEquals(0, api.DCSHSAGetActiveCode(p));
		assertEquals(code, api.activeCode);
		// the new seed is HMAC-SHA1 of the first ten digits under the old one, whose
		// truncation gives the two check digits
		byte[] newSeed = hmac(seedOf(tokenBySn("2100000003")), code.substring(0, 10).getBytes());
		assertArrayEquals(newSeed, seedOf(p));
		assertEquals(truncate(newSeed, 2), code.substring(10));
		assertEquals(106, api.DCSHSAGetActiveCode(tokenBySn("2100000003")));
	}

	@Test
	public void assignsTokenToUser() throws Exception {
		DCSHPDATA p = tokenBySn("2100000004");
		String code = totp(seedOf(p), T, 60);
		// Before assignment the check gives 6; after DCSHSASetUserLogin sets the login and
		// cAssigned it gives 7, as the token is still not enabled.
		assertEquals(6, api.DCSHSACheckPasscode(T, p, code, PIN));
		assertEquals(0, api.DCSHSASetUserLogin(p, "alice"));
		assertEquals("alice", p.ucUserLoginID);
		assertEquals(1, p.cAssigned);
		assertEquals(7, api.DCSHSACheckPasscode(T, p, code, PIN));
	}

	@Test
	public void enablesTokenWithTheGivenPin() throws Exception {
		DCSHPDATA p = tokenBySn("2100000005");
		// A 3-digit PIN is refused with 2 and leaves cEnabled at 0; the 4-digit PIN enables the
		// token and later checks require it, so a wrong 6-digit one gives 11.
		assertEquals(2, api.DCSHSAEnableToken(p, "123"));
		assertEquals(0, p.cEnabled);
		assertEquals(0, api.DCSHSAEnableToken(p, "4321"));
		assertEquals(1, p.cEnabled);
		String code = totp(seedOf(p), T, 60);
		assertEquals(11, api.DCSHSACheckPasscode(T, p, code, "888888"));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, code, "4321"));
	}

	@Test
	public void settingsShowInRecordAndInLaterChecks() throws Exception {
		DCSHPDATA p = enabledToken("2100000006");
		byte[] seed = seedOf(p);
		assertEquals(0, api.DCSHSASetPin(p, "5678"));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), "5678"));
		// With a limit of 1, the first wrong PIN gives 11 and the second 12.
		assertEquals(0, api.DCSHSASetPinMaxErrors(p, 1));
		assertEquals(1, p.iMaxBadPins);
		assertEquals(11, api.DCSHSACheckPasscode(T + 60, p, totp(seed, T + 60, 60), PIN));
		assertEquals(12, api.DCSHSACheckPasscode(T + 60, p, totp(seed, T + 60, 60), PIN));

		p = enabledToken("2100000006");
		assertEquals(0, api.DCSHSASetNextTokencodeModeThreshold(p, 2));
		assertEquals(2, p.iNextTokencodeModeThreshold);
		// With a threshold of 2 and no success yet, the second bad code gives 21 instead of 13.
		assertEquals(13, api.DCSHSACheckPasscode(T, p, other(totp(seed, T, 60)), PIN));
		assertEquals(21, api.DCSHSACheckPasscode(T, p, other(totp(seed, T, 60)), PIN));

		p = enabledToken("2100000006");
		assertEquals(0, api.DCSHSASetPinDisabledFlag(p, 1));
		assertEquals(1, p.cPINDisabled);
		// With cPINDisabled set, a null PIN is accepted and the first check returns 1.
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), null));
	}

	@Test
	public void unlockCodeIsHmacOfTheChallenge() throws Exception {
		DCSHPDATA p = tokenBySn("2100000007");
		assertEquals(0, api.DCSHSAUnlockPinpadToken(p, "89697204"));
		// The unlock code is the seed's HMAC-SHA1 of the challenge digits cut to 8 digits, stored
		// in cUnLockCode.
		assertEquals(truncate(hmac(seedOf(p), "89697204".getBytes()), 8), api.cUnLockCode);
	}
}
