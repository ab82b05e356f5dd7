/*
 * Verifies time-based or event-based one-time passcodes and challenge-response codes against a
 * token record. It searches windows of interval-sized steps around an aligned token time and
 * updates the drift offset, the logon state and the failure counters. checkDynamiCode and
 * checkResponsePasscode share one flow: validate the input and the token's lifetime, check out the
 * secret TokenSeed, enforce assignment, enablement and PIN rules, then branch on the logon state
 * (1 first logon, 2 normal, 3 and 4 next-code modes). After a successful check-out, each of their
 * exits passes the updated pdata and sdata to savePdata with a success flag, and the detailed
 * outcome is left in the inherited error code. The two ForAuthPara wrappers impose caller-supplied
 * window sizes, clear lockouts, check the seed back in, delegate to the matching check, treat
 * repeated codes specially and report the offset shift in a StateFlags.
 */
package com.dc.engine.core;

import com.dc.core.util.CertUtil;
import com.dc.engine.core.util.CryptoUtil;

/**
 * All state used here (tokenData, pinForCheck, errorCode, logger) is inherited from
 * DCSHDynamiCode. Each check reads tokenData and overwrites errorCode, so the reason behind a
 * boolean result is found in the error code after the call.
 */
public final class AuthDynamiCode
  extends DCSHDynamiCode
{
  /**
   * Builds a checker with no PIN: pinForCheck is set to null, which checkResponsePasscode refuses
   * with code 9 whenever the token's cPINDisabled flag is not 1. A null pdata is only logged, and
   * the constructor returns before any field is assigned, so the inherited fields keep whatever
   * the superclass set.
   */
  public AuthDynamiCode(TokenData pdata)
  {
    if (pdata == null)
    {
      this.logger.debug("init DCSHAuthDynamicode error, null == pdata");
      return;
    }
    this.tokenData = pdata;
    this.pinForCheck = null;
    this.errorCode = 0;
    this.logger.debug("init DCSHAuthDynamicode " + pdata.toString());
  }
  
  /**
   * Same as the PIN-less constructor, but keeps pinForCheck for the PIN step of the checks. The
   * checks accept it only when it is 4 to 8 characters long and equal to the PIN held in the
   * checked-out TokenSeed.
   */
  public AuthDynamiCode(TokenData pdata, String pinForCheck)
  {
    if (pdata == null)
    {
      this.logger.debug("init DCSHAuthDynamicode error, null == pdata");
      return;
    }
    this.tokenData = pdata;
    this.pinForCheck = pinForCheck;
    this.errorCode = 0;
    this.logger.debug("init DCSHAuthDynamicode " + pinForCheck + pdata.toString());
  }
  
  /**
   * Checks dynamiCode at passc_time and returns true when a window search accepts it. The error
   * code separates the outcomes: 0 for a match in the normal window, 1 for a match on first logon,
   * 16 for a match that leaves the token in next-code state 4, and a distinct code for each
   * refusal. A false result does not mean nothing changed, because counters, state and enabled
   * flags are updated and passed to savePdata on every path after the seed check-out.
   */
  public final boolean checkDynamiCode(long passc_time, String dynamiCode)
  {
    // The record comes from getTokenData; checkPasscodeForAuthPara assigns tokenData right before
    // calling this method so that its window settings are in place.
    TokenData pdata = getTokenData();
    this.logger.debug("enter checkDynamicode...");
    // The refusals up to and including the lifetime check (206, 207, 208, 5) return before the
    // seed is checked out, so they change and save nothing.
    if (pdata == null)
    {
      setErrorCode(206);
      this.logger.error("checkDynamicode,null == pdata, error!!!");
      return false;
    }
    if ((dynamiCode == null) || (dynamiCode.length() == 0))
    {
      setErrorCode(207);
      this.logger.error("checkDynamicode,dynamiCode == null || dynamiCode.length() == 0, error!!!");
      return false;
    }
    // The length must equal ulPRNLen exactly; for a token with ulPRNLen 6, the code "12345" is
    // refused with 208 before any generation is tried.
    if (pdata.getUlPRNLen() != dynamiCode.length())
    {
      setErrorCode(208);
      this.logger.error("checkDynamicode,pdata.getUlPRNLen() != dynamiCode.length(), error!!!");
      return false;
    }
    // Zero is a sentinel for the current time. The replaced value is also the one later passed to
    // savePdata and used in the window arithmetic.
    if (0L == passc_time)
    {
      passc_time = currentBaseTime();
      this.logger.debug("checkDynamicode,0 == passc_time,getPasscodeTimeFromSysTime()");
    }
    // Both bounds are inclusive: a passc_time equal to ulBirth or ulDeath still passes.
    if ((passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()))
    {
      setErrorCode(5);
      this.logger.error("checkDynamicode,(passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()), error!!!");
      return false;
    }
    // Failure is signalled through the error code rather than through sdata, so the code is tested
    // next. On failure nothing is saved, since there is no seed to save.
    TokenSeed sdata = checkOutTokenSecretData(pdata);
    if (!CertUtil.isSuccess(getErrorCode()))
    {
      this.logger.error("checkDynamicode,checkOutTokenSecretData,getErrorCode:" + getErrorCode() + ", error!!!");
      return false;
    }
    // From here on, each refusal goes through savePdata. The checks run in a fixed order
    // (assigned, enabled, permanently disabled, PIN), so a disabled token reports 7 even if its
    // PIN is also wrong, and no PIN counter changes.
    if (pdata.getCAssigned() != 1)
    {
      setErrorCode(6);
      this.logger.error("checkDynamicode,pdata.getCAssigned() != 1, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    if (pdata.getCEnabled() != 1)
    {
      setErrorCode(7);
      this.logger.error("checkDynamicode,pdata.getCEnabled() != 1, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // NewToken 2 is the mark this method sets when the accumulated offset passes 43200 seconds.
    // Once it is set, every later call stops here with code 8 before any code is generated.
    if (sdata.getNewToken() == 2)
    {
      setErrorCode(8);
      this.logger.error("checkDynamicode,sdata.getINewToken() == 2, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // The PIN is enforced unless cPINDisabled is exactly 1. Its outcome is decided before the
    // token code is examined, so a wrong PIN never reaches the code search or touches
    // BadTokencodes.
    if (pdata.getCPINDisabled() != 1)
    {
      if (getPinForCheck() == null)
      {
        setErrorCode(9);
        this.logger.error("checkDynamicode,pdata.getCPINDisabled() != 1, and getPinForCheck() == null, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // Lengths 4 to 8 inclusive pass; a 3- or 9-character PIN gives code 10 without incrementing
      // BadPins.
      if ((getPinForCheck().length() > 8) || (getPinForCheck().length() < 4))
      {
        setErrorCode(10);
        this.logger.error("checkDynamicode,pdata.getCPINDisabled() != 1, and getPinForCheck().length() , error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // BadPins is incremented before the limit test, and the test is strictly greater. With
      // iMaxBadPins 3, the first three wrong PINs give 11 and the fourth disables the token with
      // 12.
      if (!getPinForCheck().equals(sdata.getPin()))
      {
        sdata.setBadPins(sdata.getBadPins() + 1);
        if (sdata.getBadPins() > pdata.getIMaxBadPins())
        {
          sdata.setEnabled((char)0);
          // Clearing the enabled flag on both the record and the seed makes the enabled check
          // above refuse every later call with code 7.
          pdata.setCEnabled((char)0);
          setErrorCode(12);
          this.logger.error("checkDynamicode,pdata.getCPINDisabled() != 1, and !getPinForCheck().equals(sdata.getUcPin()) ,and sdata.getIBadPins() > pdata.getIMaxBadPins(), error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.logger.error("checkDynamicode,pdata.getCPINDisabled() != 1, and DCSHEMBADPIN, error!!!");
        setErrorCode(11);
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.logger.debug("checkDynamicode,pdata.getCPINDisabled() != 1, and pin success...");
      // A correct PIN clears BadPins even if the token code then fails; the cleared count is saved
      // along with that failure.
      sdata.setBadPins(0);
    }
    // Token_Time is the aligned time, or counter value, around which all candidate codes are
    // generated. It stays 0 only on the bad-type branch, which returns at once.
    long Token_Time = 0L;
    // Token type 0 is time-based and 1 is event-based, as the log lines name them. The type
    // decides how Token_Time is derived and whether backward steps are searched.
    if (pdata.getCTokenType() == 0)
    {
      this.logger.debug("checkDynamicode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_TIME");
      long passc_time_new = passc_time;
      // calcClockDrift receives the time, the last successful token time, the stored offset and
      // the interval. Its result shifts passc_time before alignment, so the window centre follows
      // the drift learned from earlier logons.
      long Time_Drift = calcClockDrift(passc_time, sdata.getLastSuccessLogin(), sdata.getOffsetValue(), pdata.getUlInterval());
      
      passc_time_new += Time_Drift;
      
      // Floors the corrected time to a multiple of ulInterval: 1000065 with interval 60 leaves
      // remainder 45, giving 1000020. ulInterval must be nonzero, because the long remainder
      // throws ArithmeticException on zero.
      Token_Time = passc_time_new - passc_time_new % pdata.getUlInterval();
      // Rejects early when even the medium window cannot reach back to the last accepted time. For
      // example, Token_Time 1000020, iMediumWindowSeconds 600 and lastSuccessLogin 1000800 give
      // 1000620 < 1000800. The test runs before the state dispatch, so it applies to first logon
      // too.
      if (Token_Time + pdata.getIMediumWindowSeconds() < sdata.getLastSuccessLogin())
      {
        this.logger.debug("checkDynamicode,(Token_Time + pdata.getIMediumWindowSeconds()) < sdata.getUlLastSuccessLogin()");
        sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
        // The threshold test is >=, so with iNextTokencodeModeThreshold 5 the fifth consecutive
        // out-of-window code disables the token with 21; earlier ones give 13.
        if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
        {
          this.logger.debug("checkDynamicode,sdata.getIBadTokencodes() >= pdata.getINextTokencodeModeThreshold()");
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          setErrorCode(21);
          this.logger.error("checkDynamicode,DCSHEMFIRSTDISABLE, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        setErrorCode(13);
        this.logger.error("checkDynamicode,DCSHEMOUTWIND, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
    }
    else if (pdata.getCTokenType() == 1)
    {
      this.logger.debug("checkDynamicode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_EVENT");
      // For an event token the centre is one interval past the last accepted counter value, and
      // passc_time plays no part in choosing the candidates.
      Token_Time = sdata.getLastSuccessLogin() + pdata.getUlInterval();
    }
    else
    {
      // Any token type other than 0 or 1 is refused with 52 after the checks above, and the record
      // is still saved.
      setErrorCode(52);
      this.logger.error("checkDynamicode,DCSHEMBADTYPE, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    int seedLen = 0;
    
    byte[] seed = new byte[20];
    int step = 0;
    // seedLen is taken from the record only when it lies in 1..20. Otherwise both the local value
    // and the record's field become 16, and that correction reaches savePdata with the rest of the
    // record, so a stored 0 or 32 becomes 16.
    if ((pdata.getISeedLen() <= 20) && (pdata.getISeedLen() > 0))
    {
      this.logger.debug("checkDynamicode,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
      seedLen = pdata.getISeedLen();
    }
    else
    {
      this.logger.debug("checkDynamicode,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
      pdata.setISeedLen(16);
      seedLen = 16;
    }
    // The 20-byte buffer is filled the same way whatever seedLen is: bytes 0 to 15 from getSeed
    // and bytes 16 to 19 from getSeedEx. Those arrays must hold at least 16 and 4 bytes, or
    // System.arraycopy throws IndexOutOfBoundsException.
    System.arraycopy(sdata.getSeed(), 0, seed, 0, 16);
    System.arraycopy(sdata.getSeedEx(), 0, seed, 16, 4);
    // first logon or a freshly assigned token: search the large window
    if ((sdata.getState() == 1) || (sdata.getNewToken() == 1))
    {
      // Unlike the later states, this search has no replay check and no lower bound at
      // lastSuccessLogin. It may reach as far as largeWndStep intervals on either side of the
      // centre.
      this.logger.debug("checkDynamicode,(sdata.getIState() == DCSH_LOGON_STATE_FIRST_LOGIN) || (sdata.getINewToken() == 1)");
      String TokenCode_new = null;
      // Tokens whose hardware flag is not 1 use makeTokenCodeEx, which also takes the serial
      // number and the interval; flag 1 uses makeTokenCode. The same split is repeated at every
      // generation below, so a change to one call has to be mirrored in all of them.
      if (pdata.getCIsHardwareToken() != 1)
      {
        this.logger.debug("checkDynamicode,pdata.getCIsHardwareToken() != DCSH_HARDWARE_TOKEN_DC");
        TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      }
      else
      {
        this.logger.debug("checkDynamicode,pdata.getCIsHardwareToken() == DCSH_HARDWARE_TOKEN_DC");
        TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      }
      // Generation failures are reported through the error code and tested before the result is
      // compared. A failed generation therefore never counts as a mismatch and never touches
      // BadTokencodes.
      if (!CertUtil.isSuccess(getErrorCode()))
      {
        this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // A match at the centre moves both records to normal state 2, clears NewToken and
      // BadTokencodes, and leaves the offset unchanged. The result code is 1 rather than 0, which
      // marks a first logon.
      if (TokenCode_new.equals(dynamiCode))
      {
        sdata.setState(2);
        pdata.setIState(2);
        // The four-slot history must be shifted oldest first: RePrevious takes Previous, Previous
        // takes Last, Last takes Current, and Current takes the new code. Shifting newest first
        // would copy one value into every slot and empty the replay check.
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(dynamiCode);
        // lastSuccessLogin stores the aligned Token_Time, which later calls use as the lower bound
        // of their searches.
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setNewToken(0);
        sdata.setBadTokencodes(0);
        setErrorCode(1);
        this.logger.debug("checkDynamicode,DCSHEMFIRST,check sucdess...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      // Steps outward from the centre, trying +step and then, for time tokens, −step, so nearer
      // offsets are found first. With largeWndStep 3 the order is +1, −1, +2, −2, +3, −3
      // intervals; event tokens only move forward.
      for (step = 1; step <= sdata.getLargeWndStep(); step++)
      {
        if (pdata.getCIsHardwareToken() != 1) {
          TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        } else {
          TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        }
        if (!CertUtil.isSuccess(getErrorCode()))
        {
          this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if (TokenCode_new.equals(dynamiCode))
        {
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(dynamiCode);
          sdata.setState(2);
          pdata.setIState(2);
          // For a time token, the matched shift is absorbed into the offset while lastSuccessLogin
          // keeps the unshifted Token_Time. Offset 0, step 2 and interval 60 give a new offset of
          // 120.
          if (pdata.getCTokenType() == 0)
          {
            sdata.setLastSuccessLogin(Token_Time);
            sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
          }
          if (pdata.getCTokenType() == 1)
          {
            // For an event token, the matched counter value itself becomes lastSuccessLogin and
            // the offset is cleared. With lastSuccessLogin 10, interval 1, offset 0 and step 3,
            // Token_Time is 11 and the new lastSuccessLogin is 14.
            sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
            sdata.setOffsetValue(0);
          }
          sdata.setNewToken(0);
          sdata.setBadTokencodes(0);
          // The drift limit is 43200 seconds (12 hours) in either direction. Passing it disables
          // the token for good and returns false with code 8, even though the code matched. For
          // example, offset 43140 plus one 60-second step gives 43200, which still passes, while
          // two steps give 43260 and fail.
          if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
          {
            sdata.setEnabled((char)0);
            pdata.setCEnabled((char)0);
            // NewToken 2 makes the entry check refuse this token on every later call, even after
            // the enabled flags are set back to 1, as the ForAuthPara wrappers do.
            sdata.setNewToken(2);
            setErrorCode(8);
            this.logger.error("checkDynamicode,DCSHAlgo.abs(sdata.getUlOffsetValue()) > MAXOFFSETSECONDS, DCSHEMFOREVERDISABLE, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          setErrorCode(1);
          this.logger.debug("checkDynamicode,DCSHEMFIRST,check success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
        // The backward candidate is tried only for time tokens, and only after the forward
        // candidate at the same step has missed.
        if (pdata.getCTokenType() == 0)
        {
          if (pdata.getCIsHardwareToken() != 1) {
            TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          } else {
            TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          }
          if (!CertUtil.isSuccess(getErrorCode()))
          {
            this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(dynamiCode))
          {
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(dynamiCode);
            sdata.setState(2);
            pdata.setIState(2);
            sdata.setLastSuccessLogin(Token_Time);
            // A backward match makes the offset more negative, and the abs test that follows
            // guards both directions: offset −43200 minus 60 gives −43260 and disables the token.
            sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
            sdata.setNewToken(0);
            sdata.setBadTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              setErrorCode(8);
              this.logger.error("checkDynamicode,DCSHAlgo.abs(sdata.getUlOffsetValue()) > MAXOFFSETSECONDS, DCSHEMFOREVERDISABLE, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            setErrorCode(1);
            this.logger.debug("checkDynamicode,DCSHEMFIRST,check sucdess...");
            return savePdata(passc_time, pdata, sdata, true);
          }
        }
      }
      // No candidate in the large window matched. The state stays 1, so the next call searches the
      // large window again, until BadTokencodes reaches the threshold and the token is disabled
      // with 21.
      sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
      if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
      {
        sdata.setEnabled((char)0);
        pdata.setCEnabled((char)0);
        setErrorCode(21);
        this.logger.error("checkDynamicode,sdata.getIBadTokencodes() >= pdata.getINextTokencodeModeThreshold(), DCSHEMFIRSTDISABLE, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      setErrorCode(13);
      this.logger.error("checkDynamicode,DCSHEMOUTWIND, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // Normal state: refuse replays, then try the centre, then the small window widened by
    // OutWndSteps, then the remaining steps up to the medium window.
    if (sdata.getState() == 2)
    {
      this.logger.debug("checkDynamicode,sdata.getIState() == DCSH_LOGON_STATE_NORMAL");
      // A code equal to any of the four last accepted codes is treated as a repeat before any
      // generation. An old code is therefore refused even if it would still fall inside the
      // window.
      if ((dynamiCode.equals(sdata.getRePreviousTokencode())) || (dynamiCode.equals(sdata.getPreviousTokencode())) || (dynamiCode.equals(sdata.getLastTokencode())) || (dynamiCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        // Repeats use >=: with iMaxRepeateds 3, the third repeat since the last success disables
        // the token with 15, and earlier ones give 14. Repeateds is cleared on every success in
        // states 2 to 4, but not on a first-logon success.
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          setErrorCode(15);
          this.logger.error("checkDynamicode,DCSHEMREPDISABLE, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        setErrorCode(14);
        this.logger.error("checkDynamicode,DCSHEMREPPRN, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // after more than two weeks without logon, widen the window by one step per two weeks
      int OutWndSteps = 0;
      // The elapsed time is measured from ulLastlogin in the record, not from lastSuccessLogin in
      // the seed, and only time tokens widen their window this way.
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        this.logger.debug("checkDynamicode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_TIME, (passc_time - pdata.getUlLastlogin()) > TWOWEEKSECONDS");
        // Ceiling division by two weeks: a gap of 1,500,000 seconds gives (1500000 + 1209599) /
        // 1209600 = 2 extra steps.
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        // Caps the widening so that the small window plus the extra steps never exceeds the large
        // window. With small 3 and large 4, an OutWndSteps of 2 is cut to 1.
        if (OutWndSteps + sdata.getSmallWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getSmallWndStep();
        }
      }
      String TokenCode_new = null;
      if (pdata.getCIsHardwareToken() != 1) {
        // The centre candidate includes the stored offset, so a token that drifted on earlier
        // logons is matched here without any search.
        TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      } else {
        TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      }
      if (!CertUtil.isSuccess(getErrorCode()))
      {
        this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // The centre is accepted only if Token_Time is not earlier than the last accepted time,
      // which stops a code from before the last success from being taken again. The result is code
      // 0 and the offset stays as it is.
      if ((Token_Time >= sdata.getLastSuccessLogin()) && (TokenCode_new.equals(dynamiCode)))
      {
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(dynamiCode);
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setRepeateds(0);
        sdata.setBadTokencodes(0);
        setErrorCode(0);
        this.logger.debug("checkDynamicode,DCSHEMSUCCESS, success...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      // Bounds in both directions use Token_Time without the offset. With Token_Time and
      // lastSuccessLogin both 1000020 and interval 60, every forward step qualifies but the
      // backward step at 999960 is skipped, so no backward search happens right after a success.
      for (step = 1; step <= sdata.getSmallWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          if (pdata.getCIsHardwareToken() != 1) {
            TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          } else {
            TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          }
          if (!CertUtil.isSuccess(getErrorCode()))
          {
            this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(dynamiCode))
          {
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(dynamiCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            // A small-window match keeps state 2 and returns 0, after the same offset and
            // drift-limit handling as the first-logon search.
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              setErrorCode(8);
              this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            setErrorCode(0);
            this.logger.debug("checkDynamicode,DCSHEMSUCCESS, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            if (pdata.getCIsHardwareToken() != 1) {
              TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            } else {
              TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            }
            if (!CertUtil.isSuccess(getErrorCode()))
            {
              this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(dynamiCode))
            {
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(dynamiCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                setErrorCode(8);
                this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              setErrorCode(0);
              this.logger.debug("checkDynamicode,DCSHEMSUCCESS, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      // After the small loop, step is one past small plus OutWndSteps, and the medium search
      // continues from there; nothing runs if step already exceeds largeWndStep. With small 3,
      // OutWndSteps 0 and medium 10, it tries steps 4 to 10. If the widened small window already
      // passed mediumWndStep, the while loop does not run.
      if (step <= sdata.getLargeWndStep()) {
        while (step <= sdata.getMediumWndStep())
        {
          // Same lower bound as in the small window: a forward candidate is skipped when it lies
          // before the last accepted time.
          if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
          {
            if (pdata.getCIsHardwareToken() != 1) {
              TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            } else {
              TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            }
            if (!CertUtil.isSuccess(getErrorCode()))
            {
              this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(dynamiCode))
            {
              // A medium-window match is accepted (true, code 16) but moves both records to state
              // 4 and turns on next-code mode. The following call is therefore first checked
              // against the next code in sequence.
              sdata.setState(4);
              pdata.setIState(4);
              
              // Next-code mode is set on the record and the seed together. The ForAuthPara
              // wrappers clear it the same way when they force state 2.
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(dynamiCode);
              if (pdata.getCTokenType() == 0)
              {
                sdata.setLastSuccessLogin(Token_Time);
                sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
              }
              if (pdata.getCTokenType() == 1)
              {
                sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
                sdata.setOffsetValue(0);
              }
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                setErrorCode(8);
                this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              setErrorCode(16);
              this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
            if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
            {
              if (pdata.getCIsHardwareToken() != 1) {
                TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
              } else {
                TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
              }
              if (!CertUtil.isSuccess(getErrorCode()))
              {
                this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              if (TokenCode_new.equals(dynamiCode))
              {
                sdata.setState(4);
                pdata.setIState(4);
                
                pdata.setCNextPRNMode((char)1);
                sdata.setNextPRNMode((char)1);
                sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
                sdata.setPreviousTokencode(sdata.getLastTokencode());
                sdata.setLastTokencode(sdata.getCurrentTokencode());
                sdata.setCurrentTokencode(dynamiCode);
                sdata.setLastSuccessLogin(Token_Time);
                sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
                sdata.setBadTokencodes(0);
                sdata.setRepeateds(0);
                if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
                {
                  sdata.setEnabled((char)0);
                  pdata.setCEnabled((char)0);
                  sdata.setNewToken(2);
                  setErrorCode(8);
                  this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
                  return savePdata(passc_time, pdata, sdata, false);
                }
                setErrorCode(16);
                this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
                return savePdata(passc_time, pdata, sdata, true);
              }
            }
          }
          // step advances on every pass, including passes skipped by the lower-bound test, so the
          // loop ends once step passes mediumWndStep.
          step++;
        }
      }
      // Every window failed. Reaching the threshold here does not disable the token: it moves to
      // state 3 with next-code mode and code 17. Below the threshold the result is 13 and the
      // state stays 2.
      sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
      if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
      {
        // State 3 is entered without touching the enabled flags, so the following calls search the
        // medium window and need a match to reach state 4.
        sdata.setState(3);
        pdata.setIState(3);
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        setErrorCode(17);
        this.logger.error("checkDynamicode,DCSHEMTHRESHOLDNXT error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      setErrorCode(13);
      this.logger.error("checkDynamicode,DCSHEMOUTWIND error, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // State 3 is entered from normal state when BadTokencodes reaches the threshold, and from
    // state 4 after too many misses. It searches only the medium window plus OutWndSteps, and any
    // match moves the token to state 4 rather than straight back to normal.
    if (sdata.getState() == 3)
    {
      if ((dynamiCode.equals(sdata.getRePreviousTokencode())) || (dynamiCode.equals(sdata.getPreviousTokencode())) || (dynamiCode.equals(sdata.getLastTokencode())) || (dynamiCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          setErrorCode(15);
          this.logger.error("checkDynamicode,DCSHEMREPDISABLE error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        setErrorCode(14);
        this.logger.error("checkDynamicode,DCSHEMREPPRN error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      int OutWndSteps = 0;
      // Here the cap is measured against mediumWndStep: medium plus the extra steps never exceeds
      // largeWndStep.
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        if (OutWndSteps + sdata.getMediumWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getMediumWndStep();
        }
      }
      String TokenCode_new = null;
      if (pdata.getCIsHardwareToken() != 1) {
        TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      } else {
        TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      }
      if (!CertUtil.isSuccess(getErrorCode()))
      {
        this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // Even a centre match in state 3 leads to state 4 with code 16, and BadNextTokencodes is
      // cleared along with the other counters.
      if ((Token_Time >= sdata.getLastSuccessLogin()) && (TokenCode_new.equals(dynamiCode)))
      {
        sdata.setState(4);
        pdata.setIState(4);
        
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(dynamiCode);
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setRepeateds(0);
        sdata.setBadTokencodes(0);
        // BadNextTokencodes is counted only in states 3 and 4, and any match there clears it.
        sdata.setBadNextTokencodes(0);
        setErrorCode(16);
        this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      // Steps through the medium window with the same alternation and lower bounds as in normal
      // state; the outcome of a match is state 4 and code 16.
      for (step = 1; step <= sdata.getMediumWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          if (pdata.getCIsHardwareToken() != 1) {
            TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          } else {
            TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          }
          if (!CertUtil.isSuccess(getErrorCode()))
          {
            this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(dynamiCode))
          {
            sdata.setState(4);
            pdata.setIState(4);
            
            pdata.setCNextPRNMode((char)1);
            sdata.setNextPRNMode((char)1);
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(dynamiCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            sdata.setBadNextTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              setErrorCode(8);
              this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            setErrorCode(16);
            this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            if (pdata.getCIsHardwareToken() != 1) {
              TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            } else {
              TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            }
            if (!CertUtil.isSuccess(getErrorCode()))
            {
              this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!! ");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(dynamiCode))
            {
              sdata.setState(4);
              pdata.setIState(4);
              
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(dynamiCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              sdata.setBadNextTokencodes(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                setErrorCode(8);
                this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!! ");
                return savePdata(passc_time, pdata, sdata, false);
              }
              setErrorCode(16);
              this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      // A miss in state 3 counts against BadNextTokencodes. Reaching iMaxBadNextTokencodes (>=)
      // disables the token with 19; otherwise the result is 18.
      sdata.setBadNextTokencodes(sdata.getBadNextTokencodes() + 1);
      if (sdata.getBadNextTokencodes() >= pdata.getIMaxBadNextTokencodes())
      {
        sdata.setEnabled((char)0);
        pdata.setCEnabled((char)0);
        setErrorCode(19);
        this.logger.error("checkDynamicode,DCSHEMNEXTDISABLE error, error!!! ");
        return savePdata(passc_time, pdata, sdata, false);
      }
      setErrorCode(18);
      this.logger.error("checkDynamicode,DCSHEMBADNEX, error!!! ");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // State 4 expects the code that follows the last accepted one. It checks replays first, then
    // the next one or two codes, then falls back to a medium-window search.
    if (sdata.getState() == 4)
    {
      if ((dynamiCode.equals(sdata.getRePreviousTokencode())) || (dynamiCode.equals(sdata.getPreviousTokencode())) || (dynamiCode.equals(sdata.getLastTokencode())) || (dynamiCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          setErrorCode(15);
          this.logger.error("checkDynamicode,DCSHEMREPDISABLE, error!!! ");
          return savePdata(passc_time, pdata, sdata, false);
        }
        setErrorCode(14);
        this.logger.error("checkDynamicode,DCSHEMREPPRN, error!!! ");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // For time tokens, the next codes are computed from lastSuccessLogin rather than passc_time.
      // With lastSuccessLogin 1000020, offset 120 and interval 60, the candidates are at 1000200
      // and 1000260.
      if (pdata.getCTokenType() == 0)
      {
        String TokenCode_new1 = null;
        String TokenCode_new2 = null;
        if (pdata.getCIsHardwareToken() != 1) {
          TokenCode_new1 = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        } else {
          TokenCode_new1 = makeTokenCode(sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        }
        if (pdata.getCIsHardwareToken() != 1) {
          TokenCode_new2 = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        } else {
          TokenCode_new2 = makeTokenCode(sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        }
        // The error code is tested once, after both generations.
        if (!CertUtil.isSuccess(getErrorCode()))
        {
          this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex, error!!! ");
          return savePdata(passc_time, pdata, sdata, false);
        }
        // Either candidate restores state 2 and clears next-code mode with code 0.
        // lastSuccessLogin advances by exactly one interval even when the second candidate
        // matched, and the offset is not changed.
        if ((TokenCode_new1.equals(dynamiCode)) || (TokenCode_new2.equals(dynamiCode)))
        {
          sdata.setState(2);
          pdata.setIState(2);
          pdata.setCNextPRNMode((char)0);
          sdata.setNextPRNMode((char)0);
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(dynamiCode);
          sdata.setLastSuccessLogin(sdata.getLastSuccessLogin() + pdata.getUlInterval());
          sdata.setBadTokencodes(0);
          sdata.setRepeateds(0);
          sdata.setBadNextTokencodes(0);
          setErrorCode(0);
          this.logger.debug("checkDynamicode,DCSHEMSUCCESS, success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
      }
      // For event tokens, Token_Time is already lastSuccessLogin + interval, so the candidates sit
      // two intervals and one interval past the last accepted counter. With lastSuccessLogin 10,
      // interval 1 and offset 0, they are 12 and 11, and either match sets lastSuccessLogin to
      // Token_Time, which is 11.
      if (pdata.getCTokenType() == 1)
      {
        String TokenCode_new1 = null;
        String TokenCode_new2 = null;
        if (pdata.getCIsHardwareToken() != 1) {
          TokenCode_new1 = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        } else {
          TokenCode_new1 = makeTokenCode(Token_Time + sdata.getOffsetValue() + pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        }
        // Here each generation has its own error test.
        if (!CertUtil.isSuccess(getErrorCode()))
        {
          this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if (pdata.getCIsHardwareToken() != 1) {
          TokenCode_new2 = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        } else {
          TokenCode_new2 = makeTokenCode(Token_Time + sdata.getOffsetValue(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        }
        if (!CertUtil.isSuccess(getErrorCode()))
        {
          this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if ((TokenCode_new1.equals(dynamiCode)) || (TokenCode_new2.equals(dynamiCode)))
        {
          sdata.setState(2);
          pdata.setIState(2);
          pdata.setCNextPRNMode((char)0);
          sdata.setNextPRNMode((char)0);
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(dynamiCode);
          sdata.setLastSuccessLogin(Token_Time);
          sdata.setBadTokencodes(0);
          sdata.setRepeateds(0);
          sdata.setBadNextTokencodes(0);
          setErrorCode(0);
          this.logger.debug("checkDynamicode,DCSHEMSUCCESS, success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
      }
      // Neither next code matched, so the medium window is searched, widened as in state 3. A
      // match re-anchors the offset and keeps state 4 with code 16, so the next call again looks
      // for the following code.
      int OutWndSteps = 0;
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        if (OutWndSteps + sdata.getMediumWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getMediumWndStep();
        }
      }
      for (step = 1; step <= sdata.getMediumWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          String TokenCode_new = null;
          if (pdata.getCIsHardwareToken() != 1) {
            TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          } else {
            TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          }
          if (!CertUtil.isSuccess(getErrorCode()))
          {
            this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(dynamiCode))
          {
            sdata.setState(4);
            pdata.setIState(4);
            
            pdata.setCNextPRNMode((char)1);
            sdata.setNextPRNMode((char)1);
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(dynamiCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            sdata.setBadNextTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              setErrorCode(8);
              this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            setErrorCode(16);
            this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            if (pdata.getCIsHardwareToken() != 1) {
              TokenCode_new = makeTokenCodeEx(pdata.getUcSerialNumber(), (int)pdata.getUlInterval(), Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            } else {
              TokenCode_new = makeTokenCode(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            }
            if (!CertUtil.isSuccess(getErrorCode()))
            {
              this.logger.error("checkDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(dynamiCode))
            {
              sdata.setState(4);
              pdata.setIState(4);
              
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(dynamiCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              sdata.setBadNextTokencodes(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                setErrorCode(8);
                this.logger.error("checkDynamicode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              setErrorCode(16);
              this.logger.debug("checkDynamicode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      // A miss in state 4 never disables the token. Reaching iMaxBadNextTokencodes drops it back
      // to state 3 and clears the repeat, bad and bad-next counters; either way the result is 22.
      sdata.setBadNextTokencodes(sdata.getBadNextTokencodes() + 1);
      if (sdata.getBadNextTokencodes() >= pdata.getIMaxBadNextTokencodes())
      {
        sdata.setState(3);
        pdata.setIState(3);
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        sdata.setRepeateds(0);
        sdata.setBadTokencodes(0);
        sdata.setBadNextTokencodes(0);
        setErrorCode(22);
        this.logger.error("checkDynamicode,DCSHEMBADNEX2, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      setErrorCode(22);
      this.logger.error("checkDynamicode,DCSHEMBADNEX2, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // A state outside 1 to 4 is refused with 210 after the PIN and type checks, and the record is
    // still saved.
    setErrorCode(210);
    this.logger.error("checkDynamicode,DCSHEMTOKENSTATERROR, error!!!");
    return savePdata(passc_time, pdata, sdata, false);
  }
  
  /**
   * Re-runs checkDynamiCode with window sizes from authPara and with lockouts cleared. It returns
   * a StateFlags whose active field reports acceptance and whose retries field reports the offset
   * shift the check applied. A nonzero windowOffset lets a repeated code pass when it falls close
   * enough to the last success. Only time tokens get the window override and the resets; event
   * tokens are passed straight to checkDynamiCode.
   */
  public final StateFlags checkPasscodeForAuthPara(long passc_time, WindowSettings authPara, String dynamiCode)
  {
    // Reads the tokenData field directly. The refusals below return the fresh StateFlags without
    // touching the record or calling savePdata.
    TokenData pdata = this.tokenData;
    
    StateFlags codeCheckResults = new StateFlags();
    if (pdata == null)
    {
      this.errorCode = 206;
      this.logger.error("checkPasscodeForAuthPara,DCSHEMFIRSTINITPDATA, error!!!");
      return codeCheckResults;
    }
    if (authPara == null)
    {
      this.errorCode = 2;
      this.logger.error("checkPasscodeForAuthPara,null == authPara, error!!!");
      return codeCheckResults;
    }
    // windowOffset is logged here, and later it is used only as a zero-or-nonzero switch for
    // accepting repeated codes.
    this.logger.debug("enter checkPasscodeForAuthPara,AuthWithPara.iCanReply:" + authPara.windowOffset);
    if ((dynamiCode == null) || (dynamiCode.length() == 0))
    {
      this.errorCode = 207;
      this.logger.error("checkPasscodeForAuthPara,dynamiCode == null || dynamiCode.length() == 0, error!!!");
      return codeCheckResults;
    }
    if (pdata.getUlPRNLen() != dynamiCode.length())
    {
      this.errorCode = 208;
      this.logger.error("checkPasscodeForAuthPara,DCSHEMDYNAMICODELENGTHERROR, error!!!");
      return codeCheckResults;
    }
    if (0L == passc_time) {
      passc_time = currentBaseTime();
    }
    if ((passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()))
    {
      this.errorCode = 5;
      this.logger.error("checkPasscodeForAuthPara,DCSHEMTIMRNG,error!!!");
      return codeCheckResults;
    }
    if (pdata.getCTokenType() == 0)
    {
      // The seed is checked out here so the window steps and counters can be changed before the
      // real check, which checks the seed out again itself.
      TokenSeed sdata = checkOutTokenSecretData(pdata);
      if (!CertUtil.isSuccess(this.errorCode))
      {
        this.logger.error("checkPasscodeForAuthPara,checkOutTokenSecretData,error!!!");
        return codeCheckResults;
      }
      // The window sizes in seconds are written into the record, so that checkDynamiCode's early
      // out-of-window test and the repeat allowance below use the caller's values.
      pdata.setISmallWindowSeconds(authPara.iSmallWindowSeconds);
      pdata.setIMediumWindowSeconds(authPara.iMediumWindowSeconds);
      pdata.setILargeWindowSeconds(authPara.iLargeWindowSeconds);
      
      // Seconds become whole steps by integer division: 180 / 60 gives 3, and 200 / 60 also gives
      // 3. ulInterval must be nonzero here too.
      sdata.setSmallWndStep((int)(authPara.iSmallWindowSeconds / pdata.getUlInterval()));
      sdata.setMediumWndStep((int)(authPara.iMediumWindowSeconds / pdata.getUlInterval()));
      sdata.setLargeWndStep((int)(authPara.iLargeWindowSeconds / pdata.getUlInterval()));
      // The offset before the check is kept so the shift made by checkDynamiCode can be reported
      // in retries.
      int savedOffsetValue = sdata.getOffsetValue();
      // Lockouts and all failure counters are cleared first, so earlier refusals cannot block this
      // check; the same reset is applied again after it.
      pdata.setCEnabled((char)1);
      sdata.setEnabled((char)1);
      sdata.setBadPins(0);
      sdata.setBadTokencodes(0);
      sdata.setRepeateds(0);
      sdata.setBadNextTokencodes(0);
      // Leaving next-code mode also forces state 2, so checkDynamiCode takes the normal small and
      // medium search instead of the state 3 or 4 paths.
      if (pdata.getCNextPRNMode() != 0)
      {
        pdata.setCNextPRNMode((char)0);
        sdata.setNextPRNMode((char)0);
        pdata.setIState(2);
        sdata.setState(2);
      }
      // The modified record and seed are checked in and stored in tokenData before the call,
      // because checkDynamiCode fetches the token and checks out the seed itself.
      this.tokenData = checkInTokenSecretData(pdata, sdata);
      
      codeCheckResults.active = checkDynamiCode(passc_time, dynamiCode);
      // Ends here when the check's code fails the isSuccess test and is not the repeat code 14.
      // The record keeps what checkDynamiCode saved, including any disablement.
      if ((!CertUtil.isSuccess(this.errorCode)) && (this.errorCode != 14))
      {
        this.logger.error("checkPasscodeForAuthPara,checkDynamicode,!DCSHErrorCode.isSuccess(errorCode) && errorCode != DCSHErrorCode.DCSHEMREPPRN,error!!!");
        return codeCheckResults;
      }
      // The outcome is parked in nFailedCode. A repeat (14) clears the error code for the
      // check-out, so the isSuccess test after it reflects only the check-out; the outcome is
      // restored afterwards.
      int nFailedCode = this.errorCode;
      if (nFailedCode == 14) {
        this.errorCode = 0;
      }
      // Checks the seed out again to read the lastSuccessLogin and offset that checkDynamiCode
      // left.
      sdata = checkOutTokenSecretData(pdata);
      if (!CertUtil.isSuccess(this.errorCode))
      {
        this.logger.error("checkPasscodeForAuthPara,checkOutTokenSecretData,error!!!");
        return codeCheckResults;
      }
      this.errorCode = nFailedCode;
      // A repeat becomes a success only if windowOffset is nonzero and passc_time is within one
      // interval plus the small window of the last success. With interval 60 and
      // iSmallWindowSeconds 180, a gap of 200 seconds passes with 0, while a gap of 300 gives 104
      // with active false.
      if ((authPara.windowOffset != 0) && (this.errorCode == 14)) {
        if (passc_time - sdata.getLastSuccessLogin() > pdata.getUlInterval() + pdata.getISmallWindowSeconds())
        {
          this.errorCode = 104;
          this.logger.error("checkPasscodeForAuthPara,DCSHEMCODEANYTIMES,error!!!");
          
          codeCheckResults.active = false;
        }
        else
        {
          this.errorCode = 0;
          codeCheckResults.active = true;
          this.logger.debug("checkPasscodeForAuthPara,DCSHEMSUCCESS, success...");
        }
      }
      // retries is the signed change in offset made by the check: a saved −60 and a current 60
      // give 120.
      codeCheckResults.retries = (sdata.getOffsetValue() - savedOffsetValue);
      
      // Clears the failure counters and enabled flags again and, if next-code mode was set,
      // returns the token to state 2. Counters and lockouts recorded by the check are undone,
      // while its offset and lastSuccessLogin updates are kept.
      pdata.setCEnabled((char)1);
      sdata.setEnabled((char)1);
      sdata.setBadPins(0);
      sdata.setBadTokencodes(0);
      sdata.setRepeateds(0);
      sdata.setBadNextTokencodes(0);
      if (pdata.getCNextPRNMode() != 0)
      {
        pdata.setCNextPRNMode((char)0);
        sdata.setNextPRNMode((char)0);
        pdata.setIState(2);
        sdata.setState(2);
      }
      // Only a successful result reports the shift as an absolute value; a failure keeps the
      // signed difference.
      if (CertUtil.isSuccess(this.errorCode)) {
        codeCheckResults.retries = CryptoUtil.abs(codeCheckResults.retries);
      }
      // The reset record is checked in and replaces tokenData, so the next check on this instance
      // starts from it.
      this.tokenData = checkInTokenSecretData(pdata, sdata);
    }
    else if (pdata.getCTokenType() == 1)
    {
      // Event tokens get no window override, no counter reset and no repeat allowance, and retries
      // keeps the value StateFlags was built with.
      codeCheckResults.active = checkDynamiCode(passc_time, dynamiCode);
    }
    else
    {
      // Any other token type is refused with 2 without the seed being checked out.
      this.errorCode = 2;
      this.logger.error("checkPasscodeForAuthPara,DCSHEMBADARG,error!!!");
      codeCheckResults.active = false;
    }
    this.logger.debug("checkPasscodeForAuthPara exit...");
    
    return codeCheckResults;
  }
  
  /**
   * Checks a challenge-response pair. For each candidate time, makeResponseCodeTime derives the
   * expected answer from the challenge dynamiCode, and the answer is compared with responseCode.
   * The states, counters, windows and result codes follow checkDynamiCode with three differences:
   * the replay history holds response codes, there is no hardware-token split, and errorCode and
   * pinForCheck are read directly instead of through accessors.
   */
  public final boolean checkResponsePasscode(long passc_time, String dynamiCode, String responseCode)
  {
    TokenData pdata = this.tokenData;
    this.logger.debug("enter checkResponsePasscode...");
    if (pdata == null)
    {
      this.errorCode = 206;
      this.logger.error("checkResponsePasscode,null == pdata, error!!!");
      return false;
    }
    // A null or empty challenge or response gives code 2 here, not the 207 used by
    // checkDynamiCode.
    if ((dynamiCode == null) || (dynamiCode.length() == 0) || (responseCode == null) || (responseCode.length() == 0))
    {
      this.errorCode = 2;
      this.logger.error("checkResponsePasscode,DCSHEMBADARG, error!!!");
      return false;
    }
    // Only the response length is compared with ulPRNLen; the challenge may be any non-empty
    // length.
    if (pdata.getUlPRNLen() != responseCode.length())
    {
      this.errorCode = 208;
      this.logger.error("checkResponsePasscode,pdata.getUlPRNLen() != dynamiCode.length(), error!!!");
      return false;
    }
    if (0L == passc_time)
    {
      passc_time = currentBaseTime();
      this.logger.debug("checkResponsePasscode,0 == passc_time,getPasscodeTimeFromSysTime()");
    }
    if ((passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()))
    {
      this.errorCode = 5;
      this.logger.error("checkResponsePasscode,(passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()), error!!!");
      return false;
    }
    // As in checkDynamiCode, a failed check-out returns false without saving anything.
    TokenSeed sdata = checkOutTokenSecretData(pdata);
    if (!CertUtil.isSuccess(this.errorCode))
    {
      this.logger.error("checkResponsePasscode,checkOutTokenSecretData,getErrorCode:" + this.errorCode + ", error!!!");
      return false;
    }
    if (pdata.getCAssigned() != 1)
    {
      this.errorCode = 6;
      this.logger.error("checkResponsePasscode,pdata.getCAssigned() != 1, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    if (pdata.getCEnabled() != 1)
    {
      this.errorCode = 7;
      this.logger.error("checkResponsePasscode,pdata.getCEnabled() != 1, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    if (sdata.getNewToken() == 2)
    {
      this.errorCode = 8;
      this.logger.error("checkResponsePasscode,sdata.getINewToken() == 2, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // Same PIN rules as checkDynamiCode: a missing PIN gives 9, a bad length 10, and a wrong PIN
    // 11, or 12 with the token disabled once BadPins exceeds iMaxBadPins.
    if (pdata.getCPINDisabled() != 1)
    {
      if (this.pinForCheck == null)
      {
        this.errorCode = 9;
        this.logger.error("checkResponsePasscode,pdata.getCPINDisabled() != 1, and getPinForCheck() == null, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      if ((this.pinForCheck.length() > 8) || (this.pinForCheck.length() < 4))
      {
        this.errorCode = 10;
        this.logger.error("checkResponsePasscode,pdata.getCPINDisabled() != 1, and getPinForCheck().length() , error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      if (!this.pinForCheck.equals(sdata.getPin()))
      {
        sdata.setBadPins(sdata.getBadPins() + 1);
        if (sdata.getBadPins() > pdata.getIMaxBadPins())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          this.errorCode = 12;
          this.logger.error("checkResponsePasscode,pdata.getCPINDisabled() != 1, and !getPinForCheck().equals(sdata.getUcPin()) ,and sdata.getIBadPins() > pdata.getIMaxBadPins(), error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.logger.error("checkResponsePasscode,pdata.getCPINDisabled() != 1, and DCSHEMBADPIN, error!!!");
        this.errorCode = 11;
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.logger.debug("checkResponsePasscode,pdata.getCPINDisabled() != 1, and pin success...");
      sdata.setBadPins(0);
    }
    long Token_Time = 0L;
    if (pdata.getCTokenType() == 0)
    {
      this.logger.debug("checkResponsePasscode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_TIME");
      long passc_time_new = passc_time;
      long Time_Drift = calcClockDrift(passc_time, sdata.getLastSuccessLogin(), sdata.getOffsetValue(), pdata.getUlInterval());
      
      passc_time_new += Time_Drift;
      
      // Same alignment and early medium-window test as checkDynamiCode, so both methods place the
      // window identically for the same time and seed.
      Token_Time = passc_time_new - passc_time_new % pdata.getUlInterval();
      if (Token_Time + pdata.getIMediumWindowSeconds() < sdata.getLastSuccessLogin())
      {
        this.logger.debug("checkResponsePasscode,(Token_Time + pdata.getIMediumWindowSeconds()) < sdata.getUlLastSuccessLogin()");
        sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
        if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
        {
          this.logger.debug("checkResponsePasscode,sdata.getIBadTokencodes() >= pdata.getINextTokencodeModeThreshold()");
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          this.errorCode = 21;
          this.logger.error("checkResponsePasscode,DCSHEMFIRSTDISABLE, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.errorCode = 13;
        this.logger.error("checkResponsePasscode,DCSHEMOUTWIND, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
    }
    else if (pdata.getCTokenType() == 1)
    {
      this.logger.debug("checkResponsePasscode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_EVENT");
      // Event tokens centre one interval past the last accepted counter, as in checkDynamiCode.
      Token_Time = sdata.getLastSuccessLogin() + pdata.getUlInterval();
    }
    else
    {
      this.errorCode = 52;
      this.logger.error("checkResponsePasscode,DCSHEMBADTYPE, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    int seedLen = 0;
    
    byte[] seed = new byte[20];
    int step = 0;
    if ((pdata.getISeedLen() <= 20) && (pdata.getISeedLen() > 0))
    {
      this.logger.debug("checkResponsePasscode,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
      seedLen = pdata.getISeedLen();
    }
    else
    {
      this.logger.debug("checkResponsePasscode,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
      pdata.setISeedLen(16);
      seedLen = 16;
    }
    // Same seed layout as checkDynamiCode; the response generator gets the same 20-byte buffer and
    // seedLen.
    System.arraycopy(sdata.getSeed(), 0, seed, 0, 16);
    System.arraycopy(sdata.getSeedEx(), 0, seed, 16, 4);
    // first logon or a freshly assigned token: search the large window
    if ((sdata.getState() == 1) || (sdata.getNewToken() == 1))
    {
      this.logger.debug("checkResponsePasscode,(sdata.getIState() == DCSH_LOGON_STATE_FIRST_LOGIN) || (sdata.getINewToken() == 1)");
      // The candidate time carries the stored offset, and the challenge is passed unchanged to
      // every generation, so only the time varies during the search.
      String TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      if (!CertUtil.isSuccess(this.errorCode))
      {
        this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // A centre match on first logon stores responseCode in the history, moves to state 2 and
      // returns code 1.
      if (TokenCode_new.equals(responseCode))
      {
        sdata.setState(2);
        pdata.setIState(2);
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(responseCode);
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setNewToken(0);
        sdata.setBadTokencodes(0);
        this.errorCode = 1;
        this.logger.debug("checkResponsePasscode,DCSHEMFIRST,check sucdess...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      // Same outward search as the first-logon path of checkDynamiCode: +step, then −step for time
      // tokens, up to largeWndStep.
      for (step = 1; step <= sdata.getLargeWndStep(); step++)
      {
        TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        if (!CertUtil.isSuccess(this.errorCode))
        {
          this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if (TokenCode_new.equals(responseCode))
        {
          sdata.setState(2);
          pdata.setIState(2);
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(responseCode);
          if (pdata.getCTokenType() == 0)
          {
            sdata.setLastSuccessLogin(Token_Time);
            sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
          }
          if (pdata.getCTokenType() == 1)
          {
            sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
            sdata.setOffsetValue(0);
          }
          sdata.setNewToken(0);
          sdata.setBadTokencodes(0);
          if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
          {
            sdata.setEnabled((char)0);
            pdata.setCEnabled((char)0);
            sdata.setNewToken(2);
            this.errorCode = 8;
            this.logger.error("checkResponsePasscode,DCSHAlgo.abs(sdata.getUlOffsetValue()) > MAXOFFSETSECONDS, DCSHEMFOREVERDISABLE, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          this.errorCode = 1;
          this.logger.debug("checkResponsePasscode,DCSHEMFIRST,check success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
        if (pdata.getCTokenType() == 0)
        {
          TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          if (!CertUtil.isSuccess(this.errorCode))
          {
            this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(responseCode))
          {
            sdata.setState(2);
            pdata.setIState(2);
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(responseCode);
            sdata.setLastSuccessLogin(Token_Time);
            sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
            sdata.setNewToken(0);
            sdata.setBadTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              this.errorCode = 8;
              this.logger.error("checkResponsePasscode,DCSHAlgo.abs(sdata.getUlOffsetValue()) > MAXOFFSETSECONDS, DCSHEMFOREVERDISABLE, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            this.errorCode = 1;
            this.logger.debug("checkResponsePasscode,DCSHEMFIRST,check sucdess...");
            return savePdata(passc_time, pdata, sdata, true);
          }
        }
      }
      // Nothing matched in the large window on first logon. The result splits into 21 or 13 as in
      // checkDynamiCode, and the state stays 1.
      sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
      if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
      {
        sdata.setEnabled((char)0);
        pdata.setCEnabled((char)0);
        this.errorCode = 21;
        this.logger.error("checkResponsePasscode,sdata.getIBadTokencodes() >= pdata.getINextTokencodeModeThreshold(), DCSHEMFIRSTDISABLE, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.errorCode = 13;
      this.logger.error("checkResponsePasscode,DCSHEMOUTWIND, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    if (sdata.getState() == 2)
    {
      this.logger.debug("checkResponsePasscode,sdata.getIState() == DCSH_LOGON_STATE_NORMAL");
      // A response equal to any of the last four accepted responses counts as a repeat, whatever
      // challenge came with it.
      if ((responseCode.equals(sdata.getRePreviousTokencode())) || (responseCode.equals(sdata.getPreviousTokencode())) || (responseCode.equals(sdata.getLastTokencode())) || (responseCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          this.errorCode = 15;
          this.logger.error("checkResponsePasscode,DCSHEMREPDISABLE, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.errorCode = 14;
        this.logger.error("checkResponsePasscode,DCSHEMREPPRN, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // after more than two weeks without logon, widen the window by one step per two weeks
      int OutWndSteps = 0;
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        this.logger.debug("checkResponsePasscode,pdata.getCTokenType() == DCSH_TOKEN_TYPE_TIME, (passc_time - pdata.getUlLastlogin()) > TWOWEEKSECONDS");
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        // The cap keeps the small window plus the extra steps within largeWndStep. With small 2
        // and large 5, an OutWndSteps of 4 becomes 3.
        if (OutWndSteps + sdata.getSmallWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getSmallWndStep();
        }
      }
      String TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      if (!CertUtil.isSuccess(this.errorCode))
      {
        this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // Accepted only when Token_Time is not before the last accepted time; the result is code 0
      // with the offset unchanged.
      if ((Token_Time >= sdata.getLastSuccessLogin()) && (TokenCode_new.equals(responseCode)))
      {
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(responseCode);
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setRepeateds(0);
        sdata.setBadTokencodes(0);
        this.errorCode = 0;
        this.logger.debug("checkResponsePasscode,DCSHEMSUCCESS, success...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      // Small-window search with the lower-bound test in both directions; matches keep state 2.
      for (step = 1; step <= sdata.getSmallWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          if (!CertUtil.isSuccess(this.errorCode))
          {
            this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(responseCode))
          {
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(responseCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              this.errorCode = 8;
              this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            this.errorCode = 0;
            this.logger.debug("checkResponsePasscode,DCSHEMSUCCESS, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            if (!CertUtil.isSuccess(this.errorCode))
            {
              this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(responseCode))
            {
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(responseCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                this.errorCode = 8;
                this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              this.errorCode = 0;
              this.logger.debug("checkResponsePasscode,DCSHEMSUCCESS, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      // The medium search picks up at the step after the widened small window and runs to
      // mediumWndStep; a match leads to state 4 with code 16.
      if (step <= sdata.getLargeWndStep()) {
        while (step <= sdata.getMediumWndStep())
        {
          if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
          {
            String TokenCode_new1 = null;
            
            TokenCode_new1 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            if (!CertUtil.isSuccess(this.errorCode))
            {
              this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new1.equals(responseCode))
            {
              sdata.setState(4);
              pdata.setIState(4);
              
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(responseCode);
              if (pdata.getCTokenType() == 0)
              {
                sdata.setLastSuccessLogin(Token_Time);
                sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
              }
              if (pdata.getCTokenType() == 1)
              {
                sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
                sdata.setOffsetValue(0);
              }
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                this.errorCode = 8;
                this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              this.errorCode = 16;
              this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
            if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
            {
              TokenCode_new1 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
              if (!CertUtil.isSuccess(this.errorCode))
              {
                this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              if (TokenCode_new1.equals(responseCode))
              {
                sdata.setState(4);
                pdata.setIState(4);
                
                pdata.setCNextPRNMode((char)1);
                sdata.setNextPRNMode((char)1);
                sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
                sdata.setPreviousTokencode(sdata.getLastTokencode());
                sdata.setLastTokencode(sdata.getCurrentTokencode());
                sdata.setCurrentTokencode(responseCode);
                sdata.setLastSuccessLogin(Token_Time);
                sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
                sdata.setBadTokencodes(0);
                sdata.setRepeateds(0);
                if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
                {
                  sdata.setEnabled((char)0);
                  pdata.setCEnabled((char)0);
                  sdata.setNewToken(2);
                  this.errorCode = 8;
                  this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
                  return savePdata(passc_time, pdata, sdata, false);
                }
                this.errorCode = 16;
                this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
                return savePdata(passc_time, pdata, sdata, true);
              }
            }
          }
          step++;
        }
      }
      // All windows missed. At the threshold the token enters state 3 with code 17; otherwise the
      // result is 13.
      sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
      if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
      {
        sdata.setState(3);
        pdata.setIState(3);
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        this.errorCode = 17;
        this.logger.error("checkResponsePasscode,DCSHEMTHRESHOLDNXT error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.errorCode = 13;
      this.logger.error("checkResponsePasscode,DCSHEMOUTWIND error, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // State 3 for responses searches the medium window plus OutWndSteps, and any match moves the
    // token to state 4. Misses count BadNextTokencodes up to disablement with 19.
    if (sdata.getState() == 3)
    {
      if ((responseCode.equals(sdata.getRePreviousTokencode())) || (responseCode.equals(sdata.getPreviousTokencode())) || (responseCode.equals(sdata.getLastTokencode())) || (responseCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          this.errorCode = 15;
          this.logger.error("checkResponsePasscode,DCSHEMREPDISABLE error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.errorCode = 14;
        this.logger.error("checkResponsePasscode,DCSHEMREPPRN error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      int OutWndSteps = 0;
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        if (OutWndSteps + sdata.getMediumWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getMediumWndStep();
        }
      }
      String TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
      if (!CertUtil.isSuccess(this.errorCode))
      {
        this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      // A centre match still leads to state 4, not state 2.
      if ((Token_Time >= sdata.getLastSuccessLogin()) && (TokenCode_new.equals(responseCode)))
      {
        sdata.setState(4);
        pdata.setIState(4);
        
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
        sdata.setPreviousTokencode(sdata.getLastTokencode());
        sdata.setLastTokencode(sdata.getCurrentTokencode());
        sdata.setCurrentTokencode(responseCode);
        sdata.setLastSuccessLogin(Token_Time);
        sdata.setBadTokencodes(0);
        sdata.setRepeateds(0);
        sdata.setBadNextTokencodes(0);
        this.errorCode = 16;
        this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
        return savePdata(passc_time, pdata, sdata, true);
      }
      for (step = 1; step <= sdata.getMediumWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          if (!CertUtil.isSuccess(this.errorCode))
          {
            this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new.equals(responseCode))
          {
            sdata.setState(4);
            pdata.setIState(4);
            
            pdata.setCNextPRNMode((char)1);
            sdata.setNextPRNMode((char)1);
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(responseCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            sdata.setBadNextTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              this.errorCode = 8;
              this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            this.errorCode = 16;
            this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            if (!CertUtil.isSuccess(this.errorCode))
            {
              this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!! ");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new.equals(responseCode))
            {
              sdata.setState(4);
              pdata.setIState(4);
              
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(responseCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              sdata.setBadNextTokencodes(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                this.errorCode = 8;
                this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!! ");
                return savePdata(passc_time, pdata, sdata, false);
              }
              this.errorCode = 16;
              this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      sdata.setBadNextTokencodes(sdata.getBadNextTokencodes() + 1);
      // The test is >=, so with iMaxBadNextTokencodes 2 the second consecutive miss disables the
      // token.
      if (sdata.getBadNextTokencodes() >= pdata.getIMaxBadNextTokencodes())
      {
        sdata.setEnabled((char)0);
        pdata.setCEnabled((char)0);
        this.errorCode = 19;
        this.logger.error("checkResponsePasscode,DCSHEMNEXTDISABLE error, error!!! ");
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.errorCode = 18;
      this.logger.error("checkResponsePasscode,DCSHEMBADNEX, error!!! ");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // In state 4 for responses, the next one or two responses return the token to state 2;
    // otherwise a medium-window search keeps it in state 4.
    if (sdata.getState() == 4)
    {
      if ((responseCode.equals(sdata.getRePreviousTokencode())) || (responseCode.equals(sdata.getPreviousTokencode())) || (responseCode.equals(sdata.getLastTokencode())) || (responseCode.equals(sdata.getCurrentTokencode())))
      {
        sdata.setRepeateds(sdata.getRepeateds() + 1);
        if (sdata.getRepeateds() >= pdata.getIMaxRepeateds())
        {
          sdata.setEnabled((char)0);
          pdata.setCEnabled((char)0);
          this.errorCode = 15;
          this.logger.error("checkResponsePasscode,DCSHEMREPDISABLE, error!!! ");
          return savePdata(passc_time, pdata, sdata, false);
        }
        this.errorCode = 14;
        this.logger.error("checkResponsePasscode,DCSHEMREPPRN, error!!! ");
        return savePdata(passc_time, pdata, sdata, false);
      }
      if (pdata.getCTokenType() == 0)
      {
        String TokenCode_new1 = null;
        String TokenCode_new2 = null;
        // Both next-response candidates are derived from lastSuccessLogin, one and two intervals
        // ahead, using the same challenge.
        TokenCode_new1 = makeResponseCodeTime(sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        TokenCode_new2 = makeResponseCodeTime(sdata.getLastSuccessLogin() + sdata.getOffsetValue() + pdata.getUlInterval() + pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        // A single error test covers both generations.
        if (!CertUtil.isSuccess(this.errorCode))
        {
          this.logger.error("checkResponsePasscode,makeResponseCodeTime, error!!! ");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if ((TokenCode_new1.equals(responseCode)) || (TokenCode_new2.equals(responseCode)))
        {
          sdata.setState(2);
          pdata.setIState(2);
          pdata.setCNextPRNMode((char)0);
          sdata.setNextPRNMode((char)0);
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(responseCode);
          // Advances lastSuccessLogin by one interval, whichever candidate matched.
          sdata.setLastSuccessLogin(sdata.getLastSuccessLogin() + pdata.getUlInterval());
          sdata.setBadTokencodes(0);
          sdata.setRepeateds(0);
          sdata.setBadNextTokencodes(0);
          this.errorCode = 0;
          this.logger.debug("checkResponsePasscode,DCSHEMSUCCESS, success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
      }
      if (pdata.getCTokenType() == 1)
      {
        String TokenCode_new1 = null;
        String TokenCode_new2 = null;
        // For event tokens the candidates are Token_Time + offset + interval and Token_Time +
        // offset, each with its own error test.
        TokenCode_new1 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        if (!CertUtil.isSuccess(this.errorCode))
        {
          this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        TokenCode_new2 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        if (!CertUtil.isSuccess(this.errorCode))
        {
          this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
          return savePdata(passc_time, pdata, sdata, false);
        }
        if ((TokenCode_new1.equals(responseCode)) || (TokenCode_new2.equals(responseCode)))
        {
          sdata.setState(2);
          pdata.setIState(2);
          pdata.setCNextPRNMode((char)0);
          sdata.setNextPRNMode((char)0);
          sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
          sdata.setPreviousTokencode(sdata.getLastTokencode());
          sdata.setLastTokencode(sdata.getCurrentTokencode());
          sdata.setCurrentTokencode(responseCode);
          sdata.setLastSuccessLogin(Token_Time);
          sdata.setBadTokencodes(0);
          sdata.setRepeateds(0);
          sdata.setBadNextTokencodes(0);
          this.errorCode = 0;
          this.logger.debug("checkResponsePasscode,DCSHEMSUCCESS, success...");
          return savePdata(passc_time, pdata, sdata, true);
        }
      }
      // Widening is measured relative to the medium window and capped so that medium plus the
      // extra steps stays within largeWndStep.
      int OutWndSteps = 0;
      if ((pdata.getCTokenType() == 0) && ((int)(passc_time - pdata.getUlLastlogin()) > 1209600))
      {
        OutWndSteps = (int)((passc_time - pdata.getUlLastlogin() + 1209600L - 1L) / 1209600L);
        if (OutWndSteps + sdata.getMediumWndStep() > sdata.getLargeWndStep()) {
          OutWndSteps = sdata.getLargeWndStep() - sdata.getMediumWndStep();
        }
      }
      for (step = 1; step <= sdata.getMediumWndStep() + OutWndSteps; step++) {
        if (Token_Time + step * pdata.getUlInterval() >= sdata.getLastSuccessLogin())
        {
          String TokenCode_new1 = null;
          
          TokenCode_new1 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
          if (!CertUtil.isSuccess(this.errorCode))
          {
            this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
            return savePdata(passc_time, pdata, sdata, false);
          }
          if (TokenCode_new1.equals(responseCode))
          {
            sdata.setState(4);
            pdata.setIState(4);
            
            pdata.setCNextPRNMode((char)1);
            sdata.setNextPRNMode((char)1);
            sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
            sdata.setPreviousTokencode(sdata.getLastTokencode());
            sdata.setLastTokencode(sdata.getCurrentTokencode());
            sdata.setCurrentTokencode(responseCode);
            if (pdata.getCTokenType() == 0)
            {
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() + step * pdata.getUlInterval()));
            }
            if (pdata.getCTokenType() == 1)
            {
              sdata.setLastSuccessLogin(Token_Time + sdata.getOffsetValue() + step * pdata.getUlInterval());
              sdata.setOffsetValue(0);
            }
            sdata.setBadTokencodes(0);
            sdata.setRepeateds(0);
            sdata.setBadNextTokencodes(0);
            if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
            {
              sdata.setEnabled((char)0);
              pdata.setCEnabled((char)0);
              sdata.setNewToken(2);
              this.errorCode = 8;
              this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            this.errorCode = 16;
            this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
            return savePdata(passc_time, pdata, sdata, true);
          }
          if ((pdata.getCTokenType() == 0) && (Token_Time - step * pdata.getUlInterval() >= sdata.getLastSuccessLogin()))
          {
            TokenCode_new1 = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
            if (!CertUtil.isSuccess(this.errorCode))
            {
              this.logger.error("checkResponsePasscode,makeResponseCodeTime error, error!!!");
              return savePdata(passc_time, pdata, sdata, false);
            }
            if (TokenCode_new1.equals(responseCode))
            {
              sdata.setState(4);
              pdata.setIState(4);
              
              pdata.setCNextPRNMode((char)1);
              sdata.setNextPRNMode((char)1);
              sdata.setRePreviousTokencode(sdata.getPreviousTokencode());
              sdata.setPreviousTokencode(sdata.getLastTokencode());
              sdata.setLastTokencode(sdata.getCurrentTokencode());
              sdata.setCurrentTokencode(responseCode);
              sdata.setLastSuccessLogin(Token_Time);
              sdata.setOffsetValue((int)(sdata.getOffsetValue() - step * pdata.getUlInterval()));
              sdata.setBadTokencodes(0);
              sdata.setRepeateds(0);
              sdata.setBadNextTokencodes(0);
              if (CryptoUtil.abs(sdata.getOffsetValue()) > 43200)
              {
                sdata.setEnabled((char)0);
                pdata.setCEnabled((char)0);
                sdata.setNewToken(2);
                this.errorCode = 8;
                this.logger.error("checkResponsePasscode,DCSHEMFOREVERDISABLE error, error!!!");
                return savePdata(passc_time, pdata, sdata, false);
              }
              this.errorCode = 16;
              this.logger.debug("checkResponsePasscode,DCSHEMNEXTPRN, success...");
              return savePdata(passc_time, pdata, sdata, true);
            }
          }
        }
      }
      // Misses in state 4 never disable the token. At iMaxBadNextTokencodes it drops to state 3
      // with its counters cleared, and the result is 22 either way.
      sdata.setBadNextTokencodes(sdata.getBadNextTokencodes() + 1);
      if (sdata.getBadNextTokencodes() >= pdata.getIMaxBadNextTokencodes())
      {
        sdata.setState(3);
        pdata.setIState(3);
        pdata.setCNextPRNMode((char)1);
        sdata.setNextPRNMode((char)1);
        sdata.setRepeateds(0);
        sdata.setBadTokencodes(0);
        sdata.setBadNextTokencodes(0);
        this.errorCode = 22;
        this.logger.error("checkResponsePasscode,DCSHEMBADNEX2, error!!!");
        return savePdata(passc_time, pdata, sdata, false);
      }
      this.errorCode = 22;
      this.logger.error("checkResponsePasscode,DCSHEMBADNEX2, error!!!");
      return savePdata(passc_time, pdata, sdata, false);
    }
    // A state outside 1 to 4 gives 210, and the record is saved.
    this.errorCode = 210;
    this.logger.error("checkResponsePasscode,DCSHEMTOKENSTATERROR, error!!!");
    return savePdata(passc_time, pdata, sdata, false);
  }
  
  /**
   * Response-code counterpart of checkPasscodeForAuthPara. Here the window override and the
   * lockout reset apply to every token type. A repeated response (14) is searched again backwards
   * from the current time, so with a nonzero windowOffset a repeat that still falls within the
   * large window is accepted.
   */
  public final StateFlags checkResponsePasscodeForAuthPara(long passc_time, WindowSettings authPara, String dynamiCode, String responseCode)
  {
    // Refusals before the seed check-out return the fresh StateFlags without changing the record.
    TokenData pdata = this.tokenData;
    
    StateFlags codeCheckResults = new StateFlags();
    if (pdata == null)
    {
      this.errorCode = 206;
      this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMFIRSTINITPDATA, error!!!");
      return codeCheckResults;
    }
    if (authPara == null)
    {
      this.errorCode = 2;
      this.logger.error("checkResponsePasscodeForAuthPara,null == authPara, error!!!");
      return codeCheckResults;
    }
    this.logger.debug("enter checkResponsePasscodeForAuthPara,AuthWithPara.iCanReply:" + authPara.windowOffset);
    // Same argument rules as checkResponsePasscode: an empty challenge or response gives 2, and
    // only the response length is compared with ulPRNLen.
    if ((dynamiCode == null) || (dynamiCode.length() == 0) || (responseCode == null) || (responseCode.length() == 0))
    {
      this.errorCode = 2;
      this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMBADARG, error!!!");
      return codeCheckResults;
    }
    if (pdata.getUlPRNLen() != responseCode.length())
    {
      this.errorCode = 208;
      this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMDYNAMICODELENGTHERROR, error!!!");
      return codeCheckResults;
    }
    if (0L == passc_time) {
      passc_time = currentBaseTime();
    }
    if ((passc_time > pdata.getUlDeath()) || (passc_time < pdata.getUlBirth()))
    {
      this.errorCode = 5;
      this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMTIMRNG,error!!!");
      return codeCheckResults;
    }
    // There is no token-type branch here, unlike checkPasscodeForAuthPara, so event tokens also
    // receive the caller's windows and the reset.
    TokenSeed sdata = checkOutTokenSecretData(pdata);
    if (!CertUtil.isSuccess(this.errorCode))
    {
      this.logger.error("checkResponsePasscodeForAuthPara,checkOutTokenSecretData,error!!!");
      return codeCheckResults;
    }
    pdata.setISmallWindowSeconds(authPara.iSmallWindowSeconds);
    pdata.setIMediumWindowSeconds(authPara.iMediumWindowSeconds);
    pdata.setILargeWindowSeconds(authPara.iLargeWindowSeconds);
    
    // Whole steps come from integer division of seconds by ulInterval, for example 300 / 60 = 5; a
    // nonzero interval is required.
    sdata.setSmallWndStep((int)(authPara.iSmallWindowSeconds / pdata.getUlInterval()));
    sdata.setMediumWndStep((int)(authPara.iMediumWindowSeconds / pdata.getUlInterval()));
    sdata.setLargeWndStep((int)(authPara.iLargeWindowSeconds / pdata.getUlInterval()));
    // The offset before the check, kept for the retries value.
    int savedOffsetValue = sdata.getOffsetValue();
    pdata.setCEnabled((char)1);
    sdata.setEnabled((char)1);
    sdata.setBadPins(0);
    sdata.setBadTokencodes(0);
    sdata.setRepeateds(0);
    sdata.setBadNextTokencodes(0);
    // Forces state 2 when next-code mode was on, so checkResponsePasscode uses the normal search.
    if (pdata.getCNextPRNMode() != 0)
    {
      pdata.setCNextPRNMode((char)0);
      sdata.setNextPRNMode((char)0);
      pdata.setIState(2);
      sdata.setState(2);
    }
    // Checked in before the call, because checkResponsePasscode reads tokenData and checks out the
    // seed itself.
    this.tokenData = checkInTokenSecretData(pdata, sdata);
    
    // active keeps this result only on the early returns below; on paths that reach the end, it is
    // recomputed from the final error code.
    codeCheckResults.active = checkResponsePasscode(passc_time, dynamiCode, responseCode);
    // Any result other than success or repeat ends here, with the record as checkResponsePasscode
    // saved it.
    if ((!CertUtil.isSuccess(this.errorCode)) && (this.errorCode != 14))
    {
      this.logger.error("checkResponsePasscodeForAuthPara,checkDynamicode,!DCSHErrorCode.isSuccess(errorCode) && errorCode != DCSHErrorCode.DCSHEMREPPRN,error!!!");
      return codeCheckResults;
    }
    // The repeat code is parked and cleared, so the check-out test below reflects only the
    // check-out.
    int nFailedCode = this.errorCode;
    if (nFailedCode == 14) {
      this.errorCode = 0;
    }
    sdata = checkOutTokenSecretData(pdata);
    if (!CertUtil.isSuccess(this.errorCode))
    {
      this.logger.error("checkResponsePasscodeForAuthPara,checkOutTokenSecretData,error!!!");
      return codeCheckResults;
    }
    // Restores the check's outcome before the repeat handling.
    this.errorCode = nFailedCode;
    // For a repeated response, Token_Time is recomputed exactly as checkResponsePasscode does, and
    // the method searches backwards for the time the response belongs to.
    if (this.errorCode == 14)
    {
      long Token_Time = 0L;
      if (pdata.getCTokenType() == 0)
      {
        this.logger.debug("checkResponsePasscodeForAuthPara,pdata.getCTokenType() == DCSH_TOKEN_TYPE_TIME");
        long passc_time_new = passc_time;
        long Time_Drift = calcClockDrift(passc_time, sdata.getLastSuccessLogin(), sdata.getOffsetValue(), pdata.getUlInterval());
        
        passc_time_new += Time_Drift;
        
        Token_Time = passc_time_new - passc_time_new % pdata.getUlInterval();
        // These early exits save the record and return with active as checkResponsePasscode left
        // it. The return value of savePdata is ignored, and the reset and check-in at the end are
        // skipped.
        if (Token_Time + pdata.getIMediumWindowSeconds() < sdata.getLastSuccessLogin())
        {
          this.logger.debug("checkResponsePasscodeForAuthPara,(Token_Time + pdata.getIMediumWindowSeconds()) < sdata.getUlLastSuccessLogin()");
          sdata.setBadTokencodes(sdata.getBadTokencodes() + 1);
          if (sdata.getBadTokencodes() >= pdata.getINextTokencodeModeThreshold())
          {
            this.logger.debug("checkResponsePasscodeForAuthPara,sdata.getIBadTokencodes() >= pdata.getINextTokencodeModeThreshold()");
            sdata.setEnabled((char)0);
            pdata.setCEnabled((char)0);
            this.errorCode = 21;
            this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMFIRSTDISABLE, error!!!");
            
            savePdata(passc_time, pdata, sdata, false);
            return codeCheckResults;
          }
          this.errorCode = 13;
          this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMOUTWIND, error!!!");
          savePdata(passc_time, pdata, sdata, false);
          return codeCheckResults;
        }
      }
      else if (pdata.getCTokenType() == 1)
      {
        this.logger.debug("checkResponsePasscodeForAuthPara,pdata.getCTokenType() == DCSH_TOKEN_TYPE_EVENT");
        // Event tokens centre one interval past the last accepted counter, as in
        // checkResponsePasscode.
        Token_Time = sdata.getLastSuccessLogin() + pdata.getUlInterval();
      }
      else
      {
        // Other token types give 52; the record is saved and the reset below is skipped.
        this.errorCode = 52;
        this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMBADTYPE, error!!!");
        savePdata(passc_time, pdata, sdata, false);
        return codeCheckResults;
      }
      int seedLen = 0;
      
      byte[] seed = new byte[20];
      // Same seedLen rule as the check methods: a value in 1..20 is kept, and anything else
      // becomes 16 in the record too.
      if ((pdata.getISeedLen() <= 20) && (pdata.getISeedLen() > 0))
      {
        this.logger.debug("checkResponsePasscodeForAuthPara,(pdata.getISeedLen() <= MAXSEEDLEN) &&  (pdata.getISeedLen() > 0)");
        seedLen = pdata.getISeedLen();
      }
      else
      {
        this.logger.debug("checkResponsePasscodeForAuthPara,(pdata.getISeedLen() > MAXSEEDLEN) ||  (pdata.getISeedLen() <= 0)");
        pdata.setISeedLen(16);
        seedLen = 16;
      }
      // Same 16-plus-4-byte seed layout as the check methods.
      System.arraycopy(sdata.getSeed(), 0, seed, 0, 16);
      System.arraycopy(sdata.getSeedEx(), 0, seed, 16, 4);
      // a repeated response is accepted only when the auth parameters allow replies
      int step = 0;
      // Searches only backwards from the centre: step 0 is the centre itself, each later pass is
      // one interval earlier, and the search stops before largeWndStep. With largeWndStep 3 and
      // interval 60 the offsets tried are 0, −60 and −120; with largeWndStep 0 the result is 13 at
      // once.
      while (true)
      {
        // Running out of steps without a match gives 13, and the loop exits to the reset and
        // check-in.
        if (step >= sdata.getLargeWndStep())
        {
          this.errorCode = 13;
          this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMOUTWIND error, error!!!");
          break;
        }
        // Unlike the check methods, this search has no lower bound at lastSuccessLogin, so it can
        // reach times before the last success.
        String TokenCode_new = makeResponseCodeTime(Token_Time + sdata.getOffsetValue() - step * pdata.getUlInterval(), (int)pdata.getUlInterval(), dynamiCode, seed, seedLen, (int)pdata.getUlPRNLen(), pdata.getCAlgorithmToken());
        // Here a failed generation is detected by a null result rather than by the error code; it
        // gives 209 and the record is saved.
        if (TokenCode_new == null)
        {
          this.errorCode = 209;
          this.logger.error("checkResponsePasscodeForAuthPara,makeResponseCodeTime error, error!!!");
          savePdata(passc_time, pdata, sdata, false);
          return codeCheckResults;
        }
        if (TokenCode_new.equals(responseCode))
        {
          // A nonzero windowOffset turns the repeat into success (0); otherwise the repeat code 14
          // stands.
          if (authPara.windowOffset != 0)
          {
            this.errorCode = 0;
            this.logger.debug("checkResponsePasscodeForAuthPara,DCSHEMSUCCESS, success...");
            break;
          }
          this.errorCode = 14;
          this.logger.error("checkResponsePasscodeForAuthPara,DCSHEMREPPRN error, error!!!");
          break;
        }
        step++;
      }
    }
    // active follows the final error code, so an allowed repeat reports acceptance even though the
    // check itself refused the response.
    codeCheckResults.active = CertUtil.isSuccess(this.errorCode);
    // The backward repeat search changes no offset, so retries reflects only the shift made by
    // checkResponsePasscode: a saved 0 and a current −120 give −120, reported as 120 on success.
    codeCheckResults.retries = (sdata.getOffsetValue() - savedOffsetValue);
    
    // Clears lockouts and counters and leaves next-code mode, as the time-token path of
    // checkPasscodeForAuthPara does.
    pdata.setCEnabled((char)1);
    sdata.setEnabled((char)1);
    sdata.setBadPins(0);
    sdata.setBadTokencodes(0);
    sdata.setRepeateds(0);
    sdata.setBadNextTokencodes(0);
    if (pdata.getCNextPRNMode() != 0)
    {
      pdata.setCNextPRNMode((char)0);
      sdata.setNextPRNMode((char)0);
      pdata.setIState(2);
      sdata.setState(2);
    }
    // The shift is reported as an absolute value only on success; a failure keeps the sign.
    if (CertUtil.isSuccess(this.errorCode)) {
      codeCheckResults.retries = CryptoUtil.abs(codeCheckResults.retries);
    }
    // Checks the reset record in and stores it in tokenData for the next call.
    this.tokenData = checkInTokenSecretData(pdata, sdata);
    this.logger.debug("checkResponsePasscodeForAuthPara exit...");
    
    return codeCheckResults;
  }
}
