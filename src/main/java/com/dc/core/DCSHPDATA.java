/*
 * Holds one token record and converts it between an object and two string forms. toString packs
 * the fields into a fixed 424-byte layout, each field at its own offset, and returns that array as
 * base64 text through Codec. The String constructor reads either that base64 form or a 31-field
 * comma-separated list, and picks between them by whether the input contains a comma. DCUtil does
 * the conversions between numbers or strings and bytes. The private-data field travels as base64
 * text in both forms.
 */
package com.dc.core;

import com.dc.core.util.Codec;
import com.dc.core.util.DCUtil;

public class DCSHPDATA {
	public long ulSerialNumber;
    /**
     * Only the first 12 bytes of this string's default-charset encoding fit its slot in the binary
     * form.
     */
    public String ucSerialNumber = "";
    public long ulPRNLen;
    public long ulInterval;
    public long ulBirth;
    public long ulDeath;
    /**
     * Each char field takes a one-byte slot in the binary form and is written as a decimal code in
     * the comma form.
     */
    public char cTokenType;
    public char cIsHardwareToken;
    public char cAlgorithmSData;
    public char cAlgorithmToken;
    public int iState;
    public char cEnabled;
    public char cAssigned;
    public char cNextPRNMode;
    public char cPINDisabled;
    public long ulLastlogin;
    public String ucUserLoginID = "";
    public String ucUserFirstName = "";
    public String ucUserLastName = "";
    public int iMaxBadPins;
    public int iNextTokencodeModeThreshold;
    public int iMaxRepeateds;
    public int iMaxBadNextTokencodes;
    public int iPrecision;
    public int iLargeWindowSeconds;
    public int iMediumWindowSeconds;
    public int iSmallWindowSeconds;
    public String ucTokenTypeString = "";
    public int iSeedLen;
    public String ucReserved = "";
    /**
     * Base64 text: toString decodes it into at most 232 bytes at offset 192, and the binary
     * constructor re-encodes that whole 232-byte slot.
     */
    public String ucPrivateData = "";
	public long getUlSerialNumber() {
		return ulSerialNumber;
	}
	public String getUcSerialNumber() {
		return ucSerialNumber;
	}
    
    @Override
    public final String toString(){
    	// The array starts zeroed, so any part of a slot that a shorter string or shorter private
    	// data leaves unfilled stays zero; the last slot ends at 192 + 232 = 424.
    	byte[] _SHPDATA = new byte[424];
		// Only the first 4 bytes that DCUtil.toBytes returns are kept for each long and int field,
		// and only the first byte for each char field.
		System.arraycopy(DCUtil.toBytes(ulSerialNumber), 0, _SHPDATA, 0, 4);
		// Strings are encoded with the platform default charset and cut to their slot width, here
		// 12 bytes at offset 4, so a 15-byte serial string keeps only its first 12 bytes.
		System.arraycopy(ucSerialNumber.getBytes(), 0, _SHPDATA, 4, Math.min(ucSerialNumber.getBytes().length, 12));
		System.arraycopy(DCUtil.toBytes(ulPRNLen), 0, _SHPDATA, 16, 4);
		System.arraycopy(DCUtil.toBytes(ulInterval), 0, _SHPDATA, 20, 4);
		System.arraycopy(DCUtil.toBytes(ulBirth), 0, _SHPDATA, 24, 4);
		System.arraycopy(DCUtil.toBytes(ulDeath), 0, _SHPDATA, 28, 4);
		System.arraycopy(DCUtil.toBytes(cTokenType), 0, _SHPDATA, 32, 1);
		System.arraycopy(DCUtil.toBytes(cIsHardwareToken), 0, _SHPDATA, 33, 1);
		System.arraycopy(DCUtil.toBytes(cAlgorithmSData), 0, _SHPDATA, 34, 1);
		System.arraycopy(DCUtil.toBytes(cAlgorithmToken), 0, _SHPDATA, 35, 1);
		System.arraycopy(DCUtil.toBytes(iState), 0, _SHPDATA, 36, 4);
		System.arraycopy(DCUtil.toBytes(cEnabled), 0, _SHPDATA, 40, 1);
		System.arraycopy(DCUtil.toBytes(cAssigned), 0, _SHPDATA, 41, 1);
		System.arraycopy(DCUtil.toBytes(cNextPRNMode), 0, _SHPDATA, 42, 1);
		System.arraycopy(DCUtil.toBytes(cPINDisabled), 0, _SHPDATA, 43, 1);
		System.arraycopy(DCUtil.toBytes(ulLastlogin), 0, _SHPDATA, 44, 4);
		System.arraycopy(ucUserLoginID.getBytes(), 0, _SHPDATA, 48, Math.min(ucUserLoginID.getBytes().length, 48));
		System.arraycopy(ucUserFirstName.getBytes(), 0, _SHPDATA, 96, Math.min(ucUserFirstName.getBytes().length, 24));
		System.arraycopy(ucUserLastName.getBytes(), 0, _SHPDATA, 120, Math.min(ucUserLastName.getBytes().length, 24));
		System.arraycopy(DCUtil.toBytes(iMaxBadPins), 0, _SHPDATA, 144, 4);
		System.arraycopy(DCUtil.toBytes(iNextTokencodeModeThreshold), 0, _SHPDATA, 148, 4);
		System.arraycopy(DCUtil.toBytes(iMaxRepeateds), 0, _SHPDATA, 152, 4);
		System.arraycopy(DCUtil.toBytes(iMaxBadNextTokencodes), 0, _SHPDATA, 156, 4);
		System.arraycopy(DCUtil.toBytes(iPrecision), 0, _SHPDATA, 160, 4);
		System.arraycopy(DCUtil.toBytes(iLargeWindowSeconds), 0, _SHPDATA, 164, 4);
		System.arraycopy(DCUtil.toBytes(iMediumWindowSeconds), 0, _SHPDATA, 168, 4);
		System.arraycopy(DCUtil.toBytes(iSmallWindowSeconds), 0, _SHPDATA, 172, 4);
		System.arraycopy(ucTokenTypeString.getBytes(), 0, _SHPDATA, 176, Math.min(ucTokenTypeString.getBytes().length, 8));
		System.arraycopy(DCUtil.toBytes(iSeedLen), 0, _SHPDATA, 184, 4);
		System.arraycopy(ucReserved.getBytes(), 0, _SHPDATA, 188, Math.min(ucReserved.getBytes().length, 4));
		// An empty ucPrivateData decodes to no bytes, which leaves the 232-byte tail as zeros.
		byte[] PRIVATEDATA = Codec.decode(ucPrivateData);
		System.arraycopy(PRIVATEDATA, 0, _SHPDATA, 192, Math.min(PRIVATEDATA.length, 232));
		// 424 bytes are 141 full groups of three plus one byte, so the result is 568 base64
		// characters ending in two pad characters.
		return new String(Codec.encode(_SHPDATA));
    }

	/**
	 * Leaves numbers at zero and strings empty, so toString on a fresh object builds a record from
	 * those defaults.
	 */
	public DCSHPDATA(){
		
	}
	
	/**
	 * A string without a comma is always taken as the base64 form that toString produces.
	 */
	public DCSHPDATA(String ucSHPDATA){
		// The -1 limit keeps trailing empty fields, so a list that ends in an empty private-data
		// field still has 31 entries and index 30 exists.
		String[] fields = ucSHPDATA.split(",", -1);
		// The comma form needs at least 31 fields in this order; fewer fields throw
		// ArrayIndexOutOfBoundsException, and a non-numeric value in a number slot throws
		// NumberFormatException.
		if(fields.length>1){//解析逗号分隔的字段列表
			this.ulSerialNumber = Long.parseLong(fields[0]);
			this.ucSerialNumber = fields[1];
			this.ulPRNLen = Long.parseLong(fields[2]);
			this.ulInterval = Long.parseLong(fields[3]);
			this.ulBirth = Long.parseLong(fields[4]);
			this.ulDeath = Long.parseLong(fields[5]);
			// Char fields are given as decimal codes: the text 1 becomes the character with code
			// 1, not the digit '1'.
			this.cTokenType = (char)Integer.parseInt(fields[6]);
			this.cIsHardwareToken = (char)Integer.parseInt(fields[7]);
			this.cAlgorithmSData = (char)Integer.parseInt(fields[8]);
			this.cAlgorithmToken = (char)Integer.parseInt(fields[9]);
			this.iState = Integer.parseInt(fields[10]);
			this.cEnabled = (char)Integer.parseInt(fields[11]);
			this.cAssigned = (char)Integer.parseInt(fields[12]);
			this.cNextPRNMode = (char)Integer.parseInt(fields[13]);
			this.cPINDisabled = (char)Integer.parseInt(fields[14]);
			this.ulLastlogin = Long.parseLong(fields[15]);
			this.ucUserLoginID = fields[16];
			this.ucUserFirstName = fields[17];
			this.ucUserLastName = fields[18];
			this.iMaxBadPins = Integer.parseInt(fields[19]);
			this.iNextTokencodeModeThreshold = Integer.parseInt(fields[20]);
			this.iMaxRepeateds = Integer.parseInt(fields[21]);
			this.iMaxBadNextTokencodes = Integer.parseInt(fields[22]);
			this.iPrecision	= Integer.parseInt(fields[23]);
			this.iLargeWindowSeconds = Integer.parseInt(fields[24]);
			this.iMediumWindowSeconds = Integer.parseInt(fields[25]);
			this.iSmallWindowSeconds = Integer.parseInt(fields[26]);
			this.ucTokenTypeString = fields[27];
			this.iSeedLen = Integer.parseInt(fields[28]);
			this.ucReserved = fields[29];
			this.ucPrivateData = fields[30];
		}else{
			// The decoded array must hold at least 424 bytes, because the private-data copy below
			// reads 232 bytes starting at offset 192.
			byte[] SHPDATA = Codec.decode(ucSHPDATA);
			this.ulSerialNumber = DCUtil.readLong(SHPDATA, 0);
			// trim removes leading and trailing characters up to U+0020 from each fixed-width
			// slot, so a string read back can be shorter than the bytes stored.
			this.ucSerialNumber = DCUtil.readString(SHPDATA,4,12).trim();
			this.ulPRNLen = DCUtil.readLong(SHPDATA, 16);
			this.ulInterval = DCUtil.readLong(SHPDATA, 20);
			this.ulBirth = DCUtil.readLong(SHPDATA, 24);
			this.ulDeath = DCUtil.readLong(SHPDATA, 28);
			this.cTokenType = DCUtil.readChar(SHPDATA, 32);
			this.cIsHardwareToken = DCUtil.readChar(SHPDATA, 33);
			this.cAlgorithmSData = DCUtil.readChar(SHPDATA, 34);
			this.cAlgorithmToken = DCUtil.readChar(SHPDATA, 35);
			this.iState = DCUtil.readInt(SHPDATA, 36);
			this.cEnabled = DCUtil.readChar(SHPDATA, 40);
			this.cAssigned = DCUtil.readChar(SHPDATA, 41);
			this.cNextPRNMode = DCUtil.readChar(SHPDATA, 42);
			this.cPINDisabled = DCUtil.readChar(SHPDATA, 43);
			this.ulLastlogin = DCUtil.readLong(SHPDATA, 44);
			this.ucUserLoginID = DCUtil.readString(SHPDATA,48,48).trim();
			this.ucUserFirstName = DCUtil.readString(SHPDATA,96,24).trim();
			this.ucUserLastName = DCUtil.readString(SHPDATA,120,24).trim();
			this.iMaxBadPins = DCUtil.readInt(SHPDATA, 144);
			this.iNextTokencodeModeThreshold = DCUtil.readInt(SHPDATA, 148);
			this.iMaxRepeateds = DCUtil.readInt(SHPDATA, 152);
			this.iMaxBadNextTokencodes = DCUtil.readInt(SHPDATA, 156);
			this.iPrecision	= DCUtil.readInt(SHPDATA, 160);
			this.iLargeWindowSeconds = DCUtil.readInt(SHPDATA, 164);
			this.iMediumWindowSeconds = DCUtil.readInt(SHPDATA, 168);
			this.iSmallWindowSeconds = DCUtil.readInt(SHPDATA, 172);
			this.ucTokenTypeString = DCUtil.readString(SHPDATA, 176,8).trim();
			this.iSeedLen = DCUtil.readInt(SHPDATA, 184);
			this.ucReserved = DCUtil.readString(SHPDATA, 188,4).trim();
			// The whole slot is re-encoded, including any zero tail: 232 bytes are 77 groups of
			// three plus one byte, which gives 312 characters.
			byte[] PRIVATEDATA = new byte[232];
			System.arraycopy(SHPDATA, 192, PRIVATEDATA, 0, 232);
			this.ucPrivateData = new String(Codec.encode(PRIVATEDATA)).trim();
		}
	}
  
}
