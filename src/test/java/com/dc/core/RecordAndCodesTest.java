/*
 * JUnit tests for engine time and day conversions, for saving a DCSHPDATA record and rebuilding
 * it, and for ConverEngineCode. The record test builds state through the API, rebuilds the record
 * from its toString form and from a comma-joined field list, and checks that both copies keep the
 * counters so a repeat is still refused.
 */
package com.dc.core;

import static com.dc.core.TokenTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 12, 13 and 14: passcode time and day numbers, stored records, error messages. */
public class RecordAndCodesTest {

	private final DCSHCoreAPI api = new DCSHCoreAPI();

	@Test
	public void passcodeTimeFollowsTheClockAndDayNumbersInvert() {
		// The result is bracketed by two clock readings shifted by BASE, so it must fall between
		// them whatever second the call lands on.
		long before = System.currentTimeMillis() / 1000 - BASE;
		long time = api.DCSHSAGetPasscodeTime();
		assertTrue(before <= time && time <= System.currentTimeMillis() / 1000 - BASE);
		long day = api.date2Long("2020-01-02");
		assertEquals("2020-01-02", api.long2Date(day));
		assertEquals(day, api.date2Long(api.long2Date(day)));
		// A time of day is dropped: "2020-01-03 10:00" maps to exactly one 86400 s day after
		// "2020-01-02".
		assertEquals(day + 86400, api.date2Long("2020-01-03 10:00"));
	}

	@Test
	public void recordStoredAndRestoredInBothFormsStillChecks() throws Exception {
		DCSHPDATA p = new DCSHPDATA();
		assertEquals(0, api.DCSHMakeActiveCodeAndActiveTokenByTokenSN(p, "5100000001"));
		assertEquals(0, api.DCSHSAEnableToken(p, PIN));
		p.ucUserFirstName = "Dave";
		byte[] seed = seedOf(p);
		assertEquals(0, api.DCSHSASetPinMaxErrors(p, 7));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));

		DCSHPDATA encoded = new DCSHPDATA(p.toString());
		// The list follows a fixed order of 31 values, chars written as their int values; the
		// constructor takes this form as well as the toString form.
		String[] fields = { "" + p.ulSerialNumber, p.ucSerialNumber, "" + p.ulPRNLen, "" + p.ulInterval,
				"" + p.ulBirth, "" + p.ulDeath, "" + (int) p.cTokenType, "" + (int) p.cIsHardwareToken,
				"" + (int) p.cAlgorithmSData, "" + (int) p.cAlgorithmToken, "" + p.iState, "" + (int) p.cEnabled,
				"" + (int) p.cAssigned, "" + (int) p.cNextPRNMode, "" + (int) p.cPINDisabled, "" + p.ulLastlogin,
				p.ucUserLoginID, p.ucUserFirstName, p.ucUserLastName, "" + p.iMaxBadPins,
				"" + p.iNextTokencodeModeThreshold, "" + p.iMaxRepeateds, "" + p.iMaxBadNextTokencodes,
				"" + p.iPrecision, "" + p.iLargeWindowSeconds, "" + p.iMediumWindowSeconds,
				"" + p.iSmallWindowSeconds, p.ucTokenTypeString, "" + p.iSeedLen, p.ucReserved, p.ucPrivateData };
		DCSHPDATA listed = new DCSHPDATA(String.join(",", fields));
		for (DCSHPDATA q : new DCSHPDATA[] { encoded, listed }) {
			assertEquals(p.toString(), q.toString());
			assertEquals("Dave", q.ucUserFirstName);
			// The activation code is kept in ucUserLastName, and the earlier check's ulLastlogin
			// of T survives, so the same code at T is refused as a repeat with 14.
			assertEquals(api.activeCode, q.ucUserLastName);
			assertEquals(7, q.iMaxBadPins);
			assertEquals(T, q.ulLastlogin);
			assertEquals(2, q.iState);
			assertEquals(14, api.DCSHSACheckPasscode(T, q, totp(seed, T, 60), PIN));
			assertEquals(0, api.DCSHSACheckPasscode(T + 60, q, totp(seed, T + 60, 60), PIN));
		}

		// a new record, a name in other than ASCII, and a name longer than its slot
		DCSHPDATA named = new DCSHPDATA();
		named.ucUserLoginID = "D\u00e4v\u00e9";
		named.ucUserFirstName = "abcdefghijklmnopqrstuvwxyz";
		DCSHPDATA back = new DCSHPDATA(named.toString());
		// The login name comes back as its platform-default encoded bytes decoded again, and the
		// 26-letter first name is cut to its first 24 letters.
		assertEquals(new String(named.ucUserLoginID.getBytes()), back.ucUserLoginID);
		assertEquals("abcdefghijklmnopqrstuvwx", back.ucUserFirstName);
		assertEquals("", back.ucUserLastName);
	}

	@Test
	public void everyEngineCodeHasAMessage() {
		int[] codes = { 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 26, 37,
				50, 52, 89, 93, 104, 106, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210 };
		for (int code : codes) {
			// Each listed code must give a message other than the default text that an unhandled
			// 999 gets.
			assertNotEquals(ConverEngineCode.converEngineCode(999), ConverEngineCode.converEngineCode(code));
		}
		assertTrue(ConverEngineCode.converEngineCode(11).startsWith("DCSHEMBADPIN"));
	}
}
