/*
 * Turns an integer result code from the token engine into a fixed readable string, most of them in
 * the form "NAME: description", through one stateless static switch. Codes without a case, such as
 * 4 or 24, reach the default message, which carries the number itself, so every int gets some text
 * and none throws.
 */
package com.dc.core;

/**
 * 引擎错误码转换为可读信息
 */
public final class ConverEngineCode {

	/**
	 * 返回错误码的名称与说明
	 * 
	 * @param code
	 *            引擎错误码（getErrorCode）
	 * @return 可读信息
	 */
	public static String converEngineCode(int code) {
		// Each case returns at once, so no case falls into the next; the handled codes jump from
		// 23 to 26, 37, 50, 52 and on into the 200 range.
		switch (code) {
		case 0:
			return "DCSHEMSUCCESS: success";
		case 1:
			return "DCSHEMFIRST: success, first logon of the token";
		case 2:
			return "DCSHEMBADARG: bad argument";
		case 3:
			return "DCSHEMBADREC: bad token record";
		case 5:
			return "DCSHEMTIMRNG: time outside the token's birth and death";
		case 6:
			return "DCSHEMNOTASSIGNED: token not assigned";
		case 7:
			return "DCSHEMDISABLE: token disabled";
		case 8:
			return "DCSHEMFOREVERDISABLE: token disabled for ever";
		// Codes 9, 10 and 12 return plain text with no DCSHEM name in front, so a caller matching
		// on that prefix finds none for these three.
		case 9:
			return "PIN required but not given";
		case 10:
			return "PIN length not 4 to 8";
		case 11:
			return "DCSHEMBADPIN: wrong PIN";
		case 12:
			return "wrong PIN too many times, token disabled";
		case 13:
			return "DCSHEMOUTWIND: code outside the window";
		case 14:
			return "DCSHEMREPPRN: code used before";
		case 15:
			return "DCSHEMREPDISABLE: code repeated too many times, token disabled";
		case 16:
			return "DCSHEMNEXTPRN: success, next code required";
		case 17:
			return "DCSHEMTHRESHOLDNXT: too many bad codes, next code mode";
		case 18:
			return "DCSHEMBADNEX: bad code in next code mode";
		case 19:
			return "DCSHEMNEXTDISABLE: too many bad next codes, token disabled";
		case 20:
			return "DCSHEMSYN1OK: first code of the resynchronisation accepted";
		case 21:
			return "DCSHEMFIRSTDISABLE: too many bad codes at first logon, token disabled";
		case 22:
			return "DCSHEMBADNEX2: bad next code";
		case 23:
			return "DCSHEMBADINPUT: seed file cannot be read";
		case 26:
			return "DCSHEMBADSIG: bad seed file digest";
		case 37:
			return "DCSHEMTOKENTYPE: wrong token type";
		case 50:
			return "DCSHEMBADFILETYPE: unknown seed file type";
		case 52:
			return "DCSHEMBADTYPE: unknown token type";
		case 89:
			return "DCSHEMBANKHAVEXOR: token already activated";
		case 93:
			return "DCSHEMACTIVCHECKERR: bad activation code check digits";
		case 104:
			return "DCSHEMCODEANYTIMES: repeated code outside the small window";
		case 106:
			return "DCSHEMGETACTIVECODEERR: token has no activation code";
		case 200:
			return "DCSHEMINPFILECLOSERROR: seed file cannot be closed";
		case 201:
			return "DCSHEMINPFILEFIRSTLOAD: no seed file loaded";
		case 202:
			return "DCSHEMINDEXERROR: seed record index out of range";
		case 203:
			return "DCSHEMECRYPTPRDECRYPTERROR: encryption or decryption failed";
		case 204:
			return "DCSHEMHASHERROR: hash failed";
		case 205:
			return "DCSHEMALGERROR: unknown algorithm";
		case 206:
			return "DCSHEMFIRSTINITPDATA: no token record loaded";
		case 207:
			return "DCSHEMDYNAMICODENULL: no code given";
		case 208:
			return "DCSHEMDYNAMICODELENGTHERROR: wrong code length";
		case 209:
			return "DCSHEMGENDYNAMICODEERROR: code cannot be made";
		case 210:
			return "DCSHEMTOKENSTATERROR: bad token state";
		// A code with no case, e.g. 999, yields "unknown engine code 999"; the tests use that text
		// to tell a handled code from an unhandled one.
		default:
			return "unknown engine code " + code;
		}
	}
}
