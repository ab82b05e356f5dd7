/*
 * Checks a one-time code against a token's stored secret and adjusts the token's saved time offset
 * so that later codes line up. Each call runs the same validation steps, rebuilds the seed from
 * the secret record and moves through a small state machine. When iState is not 4 it runs a wide
 * search around the computed time and sets state 4 on a match. When iState is 4 it tries a narrow
 * window at the stored offset and sets state 2 on a match. Every path that reaches the secret
 * record ends in savePdata, which receives the updated tokenData and secret.
 */
package com.dc.engine.core;

import com.dc.core.util.CertUtil;
import com.dc.engine.core.util.CryptoUtil;

/**
 * Relies on the inherited tokenData, errorCode and logger. errorCode is both the status left for
 * the caller and the channel through which checkOutTokenSecretData and the code generators report
 * failure, so it must be tested right after each of those calls.
 */
public final class SynchDynamiCode extends DCSHDynamiCode {
	
	
	/**
	 * A null argument leaves tokenData unassigned and errorCode untouched; when tokenData stays
	 * null, both synch methods then fail early with errorCode 206.
	 */
	public SynchDynamiCode(TokenData tokenData) {
		
		if(null == tokenData){
			logger.debug("init DCSHSynchDynamicode error, null == pdata");
			return;
		}
		this.tokenData = tokenData;
		// Clears any earlier status so that a fresh instance starts out successful.
		this.errorCode = 0;
		logger.debug("init DCSHSynchDynamicode");
	}
	
	/**
	 * Returns false with errorCode 206, 207, 208, 5 or 52 before touching the secret, and
	 * otherwise returns the result of savePdata. A match in the wide search leaves errorCode 20, a
	 * match in the narrow window leaves 0, and failures leave 13 or 22.
	 */
	public final boolean synchTokenByOne(long onTime, String dynamicCode){
	
		if(null == tokenData){
			errorCode = 206;
			logger.error("synchTokenByOneDynamicode,DCSHEMFIRSTINITPDATA error, error!!!");
			return false;
		}
		
		// Null and empty codes are rejected together, before the length check that follows.
		if(null == dynamicCode || 0 == dynamicCode.length()){
			errorCode = 207;			
			logger.error("synchTokenByOneDynamicode,DCSHEMDYNAMICODENULL error, error!!!");
			return false;
		}
		
		long onLine = onTime;
		
		// Zero stands for "now": the base time comes from currentBaseTime() instead of the caller.
		if(0 == onLine){
			onLine = currentBaseTime();
		}


		// The code must have exactly ulPRNLen characters, so a shorter or longer code never
		// reaches the generators.
		if(tokenData.ulPRNLen != dynamicCode.length()){
			errorCode = 208;
			logger.error("synchTokenByOneDynamicode,DCSHEMDYNAMICODELENGTHERROR error, error!!!");
			return false;
		}
		
		// Only type 0x00 tokens have a lifetime check; onLine must fall within ulBirth to ulDeath
		// inclusive.
		if( tokenData.cTokenType == 0x00 &&
			    (onLine > tokenData.ulDeath ||
			     onLine < tokenData.ulBirth)){
			
			errorCode = 5;
			logger.error("synchTokenByOneDynamicode,DCSHEMTIMRNG error, error!!!");
			return false;
		}
		
		// A failed checkout is detected through errorCode, not through the returned object, so
		// this test must come before tsecret is used.
		TokenSeed tsecret = checkOutTokenSecretData(tokenData);
		if(!CertUtil.isSuccess(errorCode)){
			logger.error("synchTokenByOneDynamicode,checkOutTokenSecretData error, error!!!");
			return false;
		}
		
		long calculateTime = 0;
		if( tokenData.cTokenType == 0x00){
		
			// Rounds down to the start of the current interval; for example onLine 1000 with
			// ulInterval 60 gives 1000 - 40 = 960.
			calculateTime = onLine - onLine % tokenData.ulInterval;
			
		}else if( tokenData.cTokenType == 0x01){
		
			// For type 0x01 the clock is ignored: the step after the last accepted one is expected
			// next.
			calculateTime = tsecret.lastSuccessLogin + tokenData.ulInterval;
		
		}else{
			// Any other type is rejected here, so the later branches only ever see 0x00 or 0x01.
			logger.error("synchTokenByOneDynamicode,DCSHEMBADTYPE error, error!!!");
			errorCode = 52;
			return false;
		}
		
		byte[] seed = new byte[20];
		int	iSeedLen;
		// A seed length outside 1..20 is replaced by 16, and the value is also written back into
		// tokenData so that savePdata receives the corrected length.
		if(tokenData.iSeedLen > 0 && tokenData.iSeedLen <= 20){
			iSeedLen = tokenData.iSeedLen;
			
		}else{
			iSeedLen = 16;
			tokenData.iSeedLen = 16;
		}
		
		// The 20-byte buffer always holds 16 bytes of seed followed by 4 bytes of seedEx, whatever
		// iSeedLen is; the generators are told how many of them to use.
		System.arraycopy(tsecret.seed, 0, seed, 0, 16);
		System.arraycopy(tsecret.seedEx, 0, seed, 16, 4);
		
		String currentCode;

		// not yet synchronized (state 4): search the wide window around the calculated time
		if(tsecret.iState != 4){

			// Software tokens use makeTokenCodeEx, which also takes the serial number and
			// interval, while hardware tokens use makeTokenCode; every candidate below is built
			// with the same choice.
			if(tokenData.cIsHardwareToken != 0x01){
				currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
											(int) tokenData.ulInterval,
											calculateTime,
											seed,
											iSeedLen,
											(int) tokenData.ulPRNLen, 
											tokenData.cAlgorithmToken);
			}else{
		
				currentCode = makeTokenCode( calculateTime ,
											 seed,
											 iSeedLen,
											 (int) tokenData.ulPRNLen, 
											 tokenData.cAlgorithmToken);
			}

			// A generator failure still saves the record, with false, so the call leaves a stored
			// trace.
			if(!CertUtil.isSuccess(errorCode)){
				logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
				return savePdata(onLine, tokenData, tsecret, false);
			}
			
			// The guard refuses a code for a step earlier than the last accepted one, even if the
			// code itself matches.
			if(calculateTime >= tsecret.lastSuccessLogin
				&& currentCode.equals(dynamicCode)){
				
				// Moving to state 4 means the next call takes the narrow branch. The four stored
				// codes shift by one slot, so the oldest falls out, and the offset is cleared
				// because the match was exact.
				tsecret.iState = 4;
				tokenData.iState = 4;
				tokenData.cNextPRNMode = 0x01;
				tsecret.cNextPRNMode = 0x01;
				tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
				tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
				tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
				tsecret.ucCurrentTokencode = dynamicCode; 							 
				tsecret.lastSuccessLogin = calculateTime;
				tsecret.ulOffsetValue = 0;
				tsecret.iBadPins = 0;						
				tsecret.iBadTokencodes = 0;
				tsecret.iRepeateds = 0;
				tsecret.iBadNextTokencodes = 0;

				// A token marked new (2) is cleared once a code has been accepted.
				if(2 == tsecret.iNewToken){
					tsecret.iNewToken = 0;			
				}
				
				logger.debug("synchTokenByOneDynamicode,DCSHEMSYN1OK success...");
				errorCode = 20;
				return savePdata(onLine, tokenData, tsecret, true);
			}
		
			// Wide search for clock-based tokens: candidates move out one interval at a time,
			// trying +i before -i, so the nearest match wins.
			if(tokenData.cTokenType == 0x00){
	
				// The window spans 43200 time units on each side; with ulInterval 60 that is 720
				// steps, each producing up to two candidates.
				for(int i = 1; i <= (int) (43200 / tokenData.ulInterval); i++){

					if(tokenData.cIsHardwareToken != 0x01){
						currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
													(int) tokenData.ulInterval,
													calculateTime + (i * tokenData.ulInterval),
													seed,
													iSeedLen,
													(int) tokenData.ulPRNLen, 
													tokenData.cAlgorithmToken);
					}else{
			
						currentCode = makeTokenCode( calculateTime + (i * tokenData.ulInterval) ,
													 seed,
													 iSeedLen,
													 (int) tokenData.ulPRNLen, 
													 tokenData.cAlgorithmToken);
					}

					if(!CertUtil.isSuccess(errorCode)){
						logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
						return savePdata(onLine, tokenData, tsecret, false);
					}
					
					// Unlike the exact check above, these loop matches are not compared with
					// lastSuccessLogin.
					if(currentCode.equals(dynamicCode)){
						
						tsecret.iState = 4;
						tokenData.iState = 4;
						tokenData.cNextPRNMode = 0x01;
						tsecret.cNextPRNMode = 0x01;
						tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
						tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
						tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
						tsecret.ucCurrentTokencode = dynamicCode; 							 
						// lastSuccessLogin keeps the unshifted calculateTime, while the drift goes
						// into ulOffsetValue, so the narrow branch later adds the offset back.
						tsecret.lastSuccessLogin = calculateTime;
						tsecret.iBadPins = 0;						
						tsecret.iBadTokencodes = 0;
						tsecret.iRepeateds = 0;
						tsecret.iBadNextTokencodes = 0;
						tsecret.ulOffsetValue = (int) (i * tokenData.ulInterval);

						// The test is strict, so the outermost step can fail it: with ulInterval
						// 60 and i = 720 the offset is exactly 43200, and iNewToken keeps the
						// value 2.
						if(CryptoUtil.abs(tsecret.ulOffsetValue) < 43200 &&
							2 == tsecret.iNewToken){							
							tsecret.iNewToken = 0;							
						}

						logger.debug("synchTokenByOneDynamicode,DCSHEMSYN1OK, success...");
						errorCode = 20;
						return savePdata(onLine, tokenData, tsecret, true);
					}


					// Same step on the earlier side; the offset is stored as a negative number.
					if(tokenData.cIsHardwareToken != 0x01){
						currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
													(int) tokenData.ulInterval,
													calculateTime - (i * tokenData.ulInterval),
													seed,
													iSeedLen,
													(int) tokenData.ulPRNLen, 
													tokenData.cAlgorithmToken);
					}else{
			
						currentCode = makeTokenCode( calculateTime - (i * tokenData.ulInterval) ,
													 seed,
													 iSeedLen,
													 (int) tokenData.ulPRNLen, 
													 tokenData.cAlgorithmToken);
					}

					if(!CertUtil.isSuccess(errorCode)){
						logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");						
						return savePdata(onLine, tokenData, tsecret, false);
					}

					if(currentCode.equals(dynamicCode)){

						tsecret.iState = 4;
						tokenData.iState = 4;
						tokenData.cNextPRNMode = 0x01;
						tsecret.cNextPRNMode = 0x01;
						tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
						tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
						tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
						tsecret.ucCurrentTokencode = dynamicCode; 							 
						tsecret.lastSuccessLogin = calculateTime;
						tsecret.iBadPins = 0;						
						tsecret.iBadTokencodes = 0;
						tsecret.iRepeateds = 0;
						tsecret.iBadNextTokencodes = 0;
						tsecret.ulOffsetValue = (int) (0 - i * tokenData.ulInterval);
				
						if(CryptoUtil.abs(tsecret.ulOffsetValue) < 43200 &&
							2 == tsecret.iNewToken){							
							tsecret.iNewToken = 0;							
						}

						logger.debug("synchTokenByOneDynamicode,DCSHEMSYN1OK, success...");
						errorCode = 20;
						return savePdata(onLine, tokenData, tsecret, true);
					}
				}

			}else if( tokenData.cTokenType == 0x01){

				// Event tokens get up to 1001 steps, and each step tries two candidate positions.
				for(int i = 0; i <= 1000; i++){

					// The first candidate is the absolute position i * ulInterval from zero, which
					// can find a token whose count is unrelated to the stored lastSuccessLogin.
					if(tokenData.cIsHardwareToken != 0x01){
						currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
													(int) tokenData.ulInterval,
													i * tokenData.ulInterval,
													seed,
													iSeedLen,
													(int) tokenData.ulPRNLen, 
													tokenData.cAlgorithmToken);
					}else{
			
						currentCode = makeTokenCode( i * tokenData.ulInterval ,
													 seed,
													 iSeedLen,
													 (int) tokenData.ulPRNLen, 
													 tokenData.cAlgorithmToken);
					}

					if(!CertUtil.isSuccess(errorCode)){
						logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
						return savePdata(onLine, tokenData, tsecret, false);
					}
					
					if(currentCode.equals(dynamicCode)){
						
						tsecret.iState = 4;
						tokenData.iState = 4;
						tokenData.cNextPRNMode = 0x01;
						tsecret.cNextPRNMode = 0x01;
						tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
						tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
						tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
						tsecret.ucCurrentTokencode = dynamicCode; 	
						// A match on the absolute position makes that position the new reference,
						// and the offset stays 0. In this branch iNewToken is left unchanged.
						tsecret.lastSuccessLogin = i * tokenData.ulInterval;
						tsecret.ulOffsetValue = 0;
						tsecret.iBadPins = 0;						
						tsecret.iBadTokencodes = 0;
						tsecret.iRepeateds = 0;
						tsecret.iBadNextTokencodes = 0;						
						logger.debug("synchTokenByOneDynamicode,DCSHEMSYN1OK, success...");
						errorCode = 20;
						return savePdata(onLine, tokenData, tsecret, true);
					}


					// The second candidate counts forward from the expected next position.
					if(tokenData.cIsHardwareToken != 0x01){
						currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
													(int) tokenData.ulInterval,
													calculateTime + (i * tokenData.ulInterval),
													seed,
													iSeedLen,
													(int)tokenData.ulPRNLen, 
													tokenData.cAlgorithmToken);
					}else{
			
						currentCode = makeTokenCode( calculateTime + (i * tokenData.ulInterval) ,
													 seed,
													 iSeedLen,
													 (int) tokenData.ulPRNLen, 
													 tokenData.cAlgorithmToken);
					}
					
					if(!CertUtil.isSuccess(errorCode)){
						logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
						return savePdata(onLine, tokenData, tsecret, false);
					}
					
					if(currentCode.equals(dynamicCode)){

						tsecret.iState = 4;
						tokenData.iState = 4;
						tokenData.cNextPRNMode = 0x01;
						tsecret.cNextPRNMode = 0x01;
						tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
						tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
						tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
						tsecret.ucCurrentTokencode = dynamicCode; 	
						tsecret.lastSuccessLogin = calculateTime + (i * tokenData.ulInterval);
						tsecret.ulOffsetValue = 0;
						tsecret.iBadPins = 0;						
						tsecret.iBadTokencodes = 0;
						tsecret.iRepeateds = 0;
						tsecret.iBadNextTokencodes = 0;
						
						logger.debug("synchTokenByOneDynamicode,DCSHEMSYN1OK, success...");
						errorCode = 20;
						return savePdata(onLine, tokenData, tsecret, true);
					}
				}
			}
			
			// The window is used up without a match; the record is still saved, with false.
			errorCode = 13;
			logger.error("synchTokenByOneDynamicode,DCSHEMOUTWIND error, error!!!");
			return savePdata(onLine, tokenData, tsecret, false);

		}else{

			// State 4 path: only the position predicted by the stored offset is tried first.
			if(tokenData.cIsHardwareToken != 0x01){
				currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
											(int) tokenData.ulInterval,
											calculateTime + tsecret.ulOffsetValue,
											seed,
											iSeedLen,
											(int) tokenData.ulPRNLen, 
											tokenData.cAlgorithmToken);
			}else{
				currentCode = makeTokenCode( calculateTime + tsecret.ulOffsetValue ,
											 seed,
											 iSeedLen,
											 (int) tokenData.ulPRNLen, 
											 tokenData.cAlgorithmToken);
			}
			
			if(!CertUtil.isSuccess(errorCode)){
				logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
				return savePdata(onLine, tokenData, tsecret, false);
			}
			
			// Success here moves to state 2 with errorCode 0, which sets this path apart from the
			// 20 returned by the wide search.
			if(calculateTime >= tsecret.lastSuccessLogin
				&& currentCode.equals(dynamicCode)){
				

				// The offset is kept because it was confirmed; only the reference time moves
				// forward.
				tsecret.iState = 2;
				tokenData.iState = 2;
				tokenData.cNextPRNMode = 0x00;
				tsecret.cNextPRNMode = 0x00;
				tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
				tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
				tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
				tsecret.ucCurrentTokencode = dynamicCode; 	
				tsecret.lastSuccessLogin = calculateTime;
				tsecret.iBadPins = 0;						
				tsecret.iBadTokencodes = 0;
				tsecret.iRepeateds = 0;
				tsecret.iBadNextTokencodes = 0;

				if(CryptoUtil.abs(tsecret.ulOffsetValue) < 43200
					&& 2 == tsecret.iNewToken){							
					tsecret.iNewToken = 0;							
				}
				
				logger.debug("synchTokenByOneDynamicode,DCSHEMSUCCESS, success... ");
				errorCode = 0;
				return savePdata(onLine, tokenData, tsecret, true);
			}

			// The small window is limited by ulSmallWndStep from the secret record, not by a fixed
			// span.
			for(int i = 1; i <= tsecret.ulSmallWndStep; i++){

				// The guard compares calculateTime without the offset against lastSuccessLogin,
				// while the candidate itself includes the offset.
				if(calculateTime + (i * tokenData.ulInterval) >= tsecret.lastSuccessLogin){

					if(tokenData.cIsHardwareToken != 0x01){
						currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
													(int) tokenData.ulInterval,
													calculateTime + tsecret.ulOffsetValue + (i * tokenData.ulInterval),
													seed,
													iSeedLen,
													(int) tokenData.ulPRNLen, 
													tokenData.cAlgorithmToken);
					}else{
						currentCode = makeTokenCode( 
													 calculateTime + tsecret.ulOffsetValue + (i * tokenData.ulInterval) ,
													 seed,
													 iSeedLen,
													 (int) tokenData.ulPRNLen, 
													 tokenData.cAlgorithmToken);
					}
					
					
					if(!CertUtil.isSuccess(errorCode)){
						logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
						return savePdata(onLine, tokenData, tsecret, false);
					}
					
					if(currentCode.equals(dynamicCode)){

						tsecret.iState = 2;
						tokenData.iState = 2;
						tokenData.cNextPRNMode = 0x00;
						tsecret.cNextPRNMode = 0x00;
						tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
						tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
						tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
						tsecret.ucCurrentTokencode = dynamicCode; 					
						// Clock tokens fold the extra step into the offset. Event tokens instead
						// move the reference to the matched position and clear the offset.
						if(tokenData.cTokenType == 0x00){
							tsecret.lastSuccessLogin = calculateTime;
							tsecret.ulOffsetValue = (int) (tsecret.ulOffsetValue + (i * tokenData.ulInterval));
						}
						
						if(tokenData.cTokenType == 0x01){
							tsecret.lastSuccessLogin = calculateTime + 
										tsecret.ulOffsetValue + (i * tokenData.ulInterval);
							tsecret.ulOffsetValue = 0;
						}
						
						tsecret.iBadPins = 0;						
						tsecret.iBadTokencodes = 0;
						tsecret.iRepeateds = 0;
						tsecret.iBadNextTokencodes = 0;

						if(CryptoUtil.abs(tsecret.ulOffsetValue) < 43200 
							&& 2 == tsecret.iNewToken){							
							tsecret.iNewToken = 0;							
						}

						logger.debug("synchTokenByOneDynamicode,DCSHEMSUCCESS, success... ");
						errorCode = 0;
						return savePdata(onLine, tokenData, tsecret, true);
					}
					
					// Earlier steps are tried only for clock tokens. The backward guard implies
					// the forward guard, so nesting it inside the forward test never skips a valid
					// backward check.
					if(tokenData.cTokenType == 0x00){
						if(calculateTime - (i * tokenData.ulInterval) >= tsecret.lastSuccessLogin){

							if(tokenData.cIsHardwareToken != 0x01){
								currentCode = makeTokenCodeEx(	tokenData.ucSerialNumber, 
															(int) tokenData.ulInterval,
															calculateTime + tsecret.ulOffsetValue - (i * tokenData.ulInterval),
															seed,
															iSeedLen,
															(int) tokenData.ulPRNLen, 
															tokenData.cAlgorithmToken);
							}else{
								currentCode = makeTokenCode( 
															 calculateTime + tsecret.ulOffsetValue - (i * tokenData.ulInterval) ,
															 seed,
															 iSeedLen,
															 (int) tokenData.ulPRNLen, 
															 tokenData.cAlgorithmToken);
							}

							if(!CertUtil.isSuccess(errorCode)){
								logger.error("synchTokenByOneDynamicode,makeTokenCode or makeTokenCode_Ex error, error!!!");
								
								return savePdata(onLine, tokenData, tsecret, false);
							}

							if(currentCode.equals(dynamicCode)){

								tsecret.iState = 2;
								tokenData.iState = 2;
								tokenData.cNextPRNMode = 0x00;
								tsecret.cNextPRNMode = 0x00;
								tsecret.ucRePreviousTokencode = tsecret.ucPreviousTokencode;
								tsecret.ucPreviousTokencode = tsecret.ucLastTokencode;
								tsecret.ucLastTokencode = tsecret.ucCurrentTokencode;
								tsecret.ucCurrentTokencode = dynamicCode; 					
		
								tsecret.lastSuccessLogin = calculateTime;
								// The offset shrinks by the backward step; for example an offset
								// of 120 matched at i = 1 with ulInterval 60 becomes 60.
								tsecret.ulOffsetValue = (int) (tsecret.ulOffsetValue - i * tokenData.ulInterval);
								tsecret.iBadPins = 0;						
								tsecret.iBadTokencodes = 0;
								tsecret.iRepeateds = 0;
								tsecret.iBadNextTokencodes = 0;
			
				
								if(CryptoUtil.abs(tsecret.ulOffsetValue) < 43200 &&
									2 == tsecret.iNewToken){							
									tsecret.iNewToken = 0;							
								}
								
								
								logger.debug("synchTokenByOneDynamicode,DCSHEMSUCCESS , success...");
								errorCode = 0;
								return savePdata(onLine, tokenData, tsecret, true);
							}
						}
					}
				}
			}

			// Misses in the narrow window are counted, and the count is stored even when the
			// threshold is not reached.
			tsecret.iBadNextTokencodes = tsecret.iBadNextTokencodes + 1;
			// Past the limit the state drops to 3. Since that is not 4, the next call runs the
			// wide search again, and the counters start from zero.
			if(tsecret.iBadNextTokencodes > tokenData.iMaxBadNextTokencodes){
				tsecret.iState = 3;
				tokenData.iState = 3;
				tokenData.cNextPRNMode = 0x01;
				tsecret.cNextPRNMode = 0x01;
				tsecret.iBadTokencodes = 0;
				tsecret.iRepeateds = 0;
				tsecret.iBadNextTokencodes = 0;
				errorCode = 22;
				logger.error("synchTokenByOneDynamicode,DCSHEMBADNEX2 error, error!!!");
				
				return savePdata(onLine, tokenData, tsecret, false);
			}
			
			// Below the limit the same error code is returned, but the state and offset are kept
			// for the next attempt.
			errorCode = 22;
			logger.error("synchTokenByOneDynamicode,DCSHEMBADNEX2 error, error!!!");
			
			return savePdata(onLine, tokenData, tsecret, false);
		}
	}


	/**
	 * Synchronizes with two consecutive codes: the first is checked one interval before onTime,
	 * the second at onTime; both must pass, and the first call already saves its state change before the
	 * second runs.
	 */
	public final boolean synchTokenByTwo(long onTime, String dynamicCode1, String dynamicCode2){

		if(null == tokenData){
			errorCode = 206;
			logger.error("synchTokenByTwoDynamicode,DCSHEMFIRSTINITPDATA error, error!!!");
			return false;
		}

		// Both codes are checked here, so a bad second code is rejected before the first call
		// saves any change.
		if(null == dynamicCode1 || 0 == dynamicCode1.length()
			|| null == dynamicCode2 || 0 == dynamicCode2.length()){

			errorCode = 207;
			logger.error("synchTokenByTwoDynamicode,DCSHEMDYNAMICODENULL error, error!!!");
			return false;
		}
		

		long onLine = onTime;
		// Zero is resolved here, before the subtraction below, so the first code is checked one
		// interval before the real current time.
		if(0 == onLine){
			onLine = currentBaseTime();
		}

		// Length is also checked up front, because synchTokenByOne saves its result before the
		// second code would be looked at.
		if(tokenData.ulPRNLen != dynamicCode1.length()
			||tokenData.ulPRNLen != dynamicCode2.length()){

			errorCode = 208;
			logger.error("synchTokenByTwoDynamicode,DCSHEMDYNAMICODELENGTHERROR error, error!!!");
			return false;
		}
		
		long calculateTime = onLine;
	
		// Trace for a clock token in state 3: onLine 1000 with ulInterval 60 gives 940, so
		// calculateTime is 900. A match at 900 + 120 stores offset 120, sets lastSuccessLogin to
		// 900 and moves to state 4.
		if(!(synchTokenByOne(calculateTime - tokenData.ulInterval, dynamicCode1))){
			logger.error("synchTokenByTwoDynamicode,fail, error!!!");
			return false;
		}
	
		// Continuing the trace: calculateTime is 960 and the candidate 960 + 120 = 1080 is tried.
		// 960 >= 900 satisfies the guard, and a match moves the token to state 2 with errorCode 0.
		return synchTokenByOne(calculateTime, dynamicCode2);
	}

}
