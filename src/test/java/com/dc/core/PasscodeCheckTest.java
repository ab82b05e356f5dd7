/*
 * JUnit tests that drive DCSHCoreAPI passcode checks on tokens made by TokenTestSupport, computing
 * each expected code from the record's own seed. Every check reads and updates counters and flags
 * held in the DCSHPDATA record, so the order of calls within a test matters: a first success gives
 * 1, a repeat 14, and the limits on bad PINs or repeats disable the token.
 */
package com.dc.core;

import static com.dc.core.TokenTestSupport.*;
import static org.junit.Assert.*;

import com.dc.engine.core.AuthDynamiCode;
import com.dc.engine.core.SynchDynamiCode;
import com.dc.engine.core.TokenData;

import org.junit.Test;

/** Jobs 7, 8, 9 and 11, and the PIN, repeat, window, time and success-code rules under them. */
public class PasscodeCheckTest {

	private final DCSHCoreAPI api = new DCSHCoreAPI();

	@Test
	public void checksCodeAndKeepsStateInTheRecord() throws Exception {
		DCSHPDATA p = enabledToken("3100000001");
		byte[] seed = seedOf(p);
		// The PIN is judged before the code: the right code with a wrong PIN still gives 11, while
		// a one-digit change to the code with the right PIN gives 13.
		assertEquals(11, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), "9999"));
		assertEquals(13, api.DCSHSACheckPasscode(T, p, other(totp(seed, T, 60)), PIN));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		assertEquals(14, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		// The next interval's code gives plain success 0, not 1, since the first logon is past.
		assertEquals(0, api.DCSHSACheckPasscode(T + 60, p, totp(seed, T + 60, 60), PIN));
	}

	@Test
	public void wrongPinsPastTheLimitDisableTheToken() throws Exception {
		DCSHPDATA p = enabledToken("3100000002");
		String code = totp(seedOf(p), T, 60);
		// Each of the first iMaxBadPins wrong PINs gives 11; the one after gives 12 and clears
		// cEnabled, after which even the right PIN gives 7.
		for (int i = 0; i < p.iMaxBadPins; i++) {
			assertEquals(11, api.DCSHSACheckPasscode(T, p, code, "9999"));
		}
		assertEquals(12, api.DCSHSACheckPasscode(T, p, code, "9999"));
		assertEquals(0, p.cEnabled);
		assertEquals(7, api.DCSHSACheckPasscode(T, p, code, PIN));
	}

	@Test
	public void repeatedCodesDisableTheTokenAtTheLimit() throws Exception {
		DCSHPDATA p = enabledToken("3100000003");
		byte[] seed = seedOf(p);
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		// The loop starts at 1 because the accepted use counts, so iMaxRepeateds - 1 repeats give
		// 14 and the next gives 15, leaving the token disabled for the next interval's fresh code.
		for (int i = 1; i < p.iMaxRepeateds; i++) {
			assertEquals(14, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		}
		assertEquals(15, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		assertEquals(7, api.DCSHSACheckPasscode(T + 60, p, totp(seed, T + 60, 60), PIN));
	}

	@Test
	public void windowedCheckTakesARepeatOnlyWithinTheSmallWindow() throws Exception {
		DCSHPDATA p = enabledToken("3100000004");
		byte[] seed = seedOf(p);
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN, true));
		// With the windowed flag the code for T is taken again 90 s later, but 180 s later it
		// gives 104, while the fresh code at T + 180 still passes.
		assertEquals(0, api.DCSHSACheckPasscode(T + 90, p, totp(seed, T, 60), PIN, true));
		assertEquals(104, api.DCSHSACheckPasscode(T + 180, p, totp(seed, T, 60), PIN, true));
		assertEquals(0, api.DCSHSACheckPasscode(T + 180, p, totp(seed, T + 180, 60), PIN, true));
	}

	@Test
	public void checksOnlyWithinLifeOfAnAssignedEnabledToken() throws Exception {
		DCSHPDATA p = tokenBySn("3100000005");
		byte[] seed = seedOf(p);
		// Checks give 6 before assignment and 7 before enabling; once both are done, times
		// 615619200 + 60 and -60 give 5, and those refusals still leave the first-logon result 1
		// for a valid code at T.
		assertEquals(6, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		assertEquals(0, api.DCSHSASetUserLogin(p, "bob"));
		assertEquals(7, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		assertEquals(0, api.DCSHSAEnableToken(p, PIN));
		long death = 615619200L + 60;
		assertEquals(5, api.DCSHSACheckPasscode(death, p, totp(seed, death, 60), PIN));
		assertEquals(5, api.DCSHSACheckPasscode(-60, p, totp(seed, -60, 60), PIN, true));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
	}

	@Test
	public void codeInTheMediumWindowGivesNextCodeModeAndTheNextCodeLeavesIt() throws Exception {
		DCSHPDATA p = enabledToken("3100000006");
		byte[] seed = seedOf(p);
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		// At T + 60 a code for T + 180 is accepted with 16 and sets cNextPRNMode; the following
		// code, for T + 240 at T + 120, ends the mode with 0.
		assertEquals(16, api.DCSHSACheckPasscode(T + 60, p, totp(seed, T + 180, 60), PIN));
		assertEquals(1, p.cNextPRNMode);
		assertEquals(0, api.DCSHSACheckPasscode(T + 120, p, totp(seed, T + 240, 60), PIN));
		assertEquals(0, p.cNextPRNMode);
		// the windowed check takes such a code and leaves next-code mode again
		assertEquals(16, api.DCSHSACheckPasscode(T + 180, p, totp(seed, T + 420, 60), PIN, true));
		assertEquals(0, p.cNextPRNMode);
		assertEquals(0, api.DCSHSACheckPasscode(T + 240, p, totp(seed, T + 480, 60), PIN, true));
	}

	@Test
	public void oneDriftedCodeResynchronisesTheToken() throws Exception {
		DCSHPDATA p = enabledToken("3100000007");
		byte[] seed = seedOf(p);
		long drift = 3600;
		assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(seed, T, 60), PIN));
		// A code 3600 s ahead fails the plain check with 13, but DCSHSAResynchTokenEx takes it
		// with 20 and shifts the record so the next drifted code at T + 660 passes.
		assertEquals(13, api.DCSHSACheckPasscode(T + 600, p, totp(seed, T + 600 + drift, 60), PIN));
		assertEquals(20, api.DCSHSAResynchTokenEx(T + 600, p, totp(seed, T + 600 + drift, 60)));
		assertEquals(0, api.DCSHSACheckPasscode(T + 660, p, totp(seed, T + 660 + drift, 60), PIN));
	}

	@Test
	public void twoConsecutiveDriftedCodesResynchroniseTheToken() throws Exception {
		AuthDynamiCode engine = new AuthDynamiCode(new TokenData());
		assertTrue(engine.loadTokenBySn("3100000008"));
		assertTrue(engine.setUserLogin("carol"));
		assertTrue(engine.enableToken(PIN));
		TokenData token = engine.getTokenData();
		byte[] seed = seedOf(token.privateData, token.cAlgorithmSData);
		long drift = -1800;
		SynchDynamiCode synch = new SynchDynamiCode(token);
		// The two codes belong to consecutive intervals 1800 s behind the clock, the later one at
		// T; the synchronised data then serves a new checker built with the PIN.
		assertTrue(synch.synchTokenByTwo(T, totp(seed, T - 60 + drift, 60), totp(seed, T + drift, 60)));
		AuthDynamiCode check = new AuthDynamiCode(synch.getTokenData(), PIN);
		assertTrue(check.checkDynamiCode(T + 60, totp(seed, T + 60 + drift, 60)));
	}

	@Test
	public void checksChallengeResponsePlainAndWindowed() throws Exception {
		DCSHPDATA p = enabledToken("3100000009");
		byte[] seed = seedOf(p);
		String r = response(seed, "12345678", T, 60);
		// A response is tied to its challenge and interval; new challenges in later intervals pass
		// with both values of the final flag.
		assertEquals(13, api.DCSHSACheckResponsePasscode(T, p, "12345678", other(r), PIN));
		assertEquals(1, api.DCSHSACheckResponsePasscode(T, p, "12345678", r, PIN));
		assertEquals(0, api.DCSHSACheckResponsePasscode(T + 60, p, "87654321",
				response(seed, "87654321", T + 60, 60), PIN, false));
		assertEquals(0, api.DCSHSACheckResponsePasscode(T + 120, p, "11112222",
				response(seed, "11112222", T + 120, 60), PIN, true));
	}
}
