/*
 * JUnit tests that build seed files with TokenTestSupport, open them with DCSHSAInitBINRead, read
 * one record with DCSHSAReadBINRec and check codes from the resulting token. Opening a file sets
 * iRecords and cType on the API object, which later reads rely on, so each read opens first and
 * closes after. Damaged or missing files are checked for the result code each case gives.
 */
package com.dc.core;

import static com.dc.core.TokenTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 3 and 15: tokens read from seed files of type 1 and 2, RC6 tokens, and file errors. */
public class SeedFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final DCSHCoreAPI api = new DCSHCoreAPI();

	private static final byte[] SEED_A = "seed-of-token-A-0123".getBytes();
	private static final byte[] SEED_B = "seed-of-token-B-4567".getBytes();

	/**
	 * Opens the file, checks the record count and type, reads the record at index, closes, and
	 * enables the token with PIN so checks can run.
	 */
	private DCSHPDATA read(File file, String keyPath, int index, int records, int type) {
		assertEquals(0, api.DCSHSAInitBINRead(file.getPath(), 0, (char) 0));
		assertEquals(records, api.iRecords);
		assertEquals(type, api.cType);
		DCSHPDATA p = new DCSHPDATA();
		assertEquals(0, api.DCSHSAReadBINRec(keyPath, p, index, (char) 0));
		assertEquals(0, api.DCSHSAExitBINRead());
		assertEquals(0, api.DCSHSAEnableToken(p, PIN));
		return p;
	}

	@Test
	public void readsType1FileWhoseRecordsCheck() throws Exception {
		File file = type1File(dir.newFile(), seedRecord(41500001L, 1, 4, 9, SEED_A), seedRecord(41500002L, 1, 4, 8, SEED_B));
		DCSHPDATA p = read(file, null, 1, 2, 1);
		assertEquals("41500002", p.ucSerialNumber);
		assertEquals(8, p.cAlgorithmToken);
		assertEquals(120, p.iMediumWindowSeconds);
		assertEquals("DCTOKEN", p.ucTokenTypeString);
		assertEquals(20, p.iSeedLen);
		// This algorithm 8 record is checked with an HOTP whose counter is the engine time T
		// itself, not T divided by the interval.
		assertEquals(13, api.DCSHSACheckPasscode(T, p, other(hotp(SEED_B, T)), PIN));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, hotp(SEED_B, T), PIN));
		assertEquals(0, api.DCSHSAInitBINRead(file.getPath(), 0, (char) 0));
		// Reading index 2 of a two-record file gives 202.
		assertEquals(202, api.DCSHSAReadBINRec(null, new DCSHPDATA(), 2, (char) 0));
	}

	@Test
	public void readsType2FileWithRootCertificateAndPrivateKey() throws Exception {
		File file = type2File(dir.newFile(), seedRecord(41600001L, 18, 4, 9, SEED_A));
		File key = dir.newFile();
		FileOutputStream out = new FileOutputStream(key);
		out.write(bytes("seedfile-key.der"));
		out.close();
		File cert = new File("Root\\DCSHROOTCERT.cer");
		out = new FileOutputStream(cert);
		out.write(bytes("seedfile-cert.der"));
		out.close();
		try {
			assertEquals(0, api.DCSHSAInitBINRead(file.getPath(), 0, (char) 0));
			// A key path that does not exist gives 203, while the same file then reads with the
			// right key.
			assertEquals(203, api.DCSHSAReadBINRec(key.getPath() + ".none", new DCSHPDATA(), 0, (char) 0));
			DCSHPDATA p = read(file, key.getPath(), 0, 1, 2);
			assertEquals("41600001", p.ucSerialNumber);
			assertEquals(1, api.DCSHSACheckPasscode(T, p, totp(SEED_A, T, 60), PIN));
		} finally {
			cert.delete();
		}
	}

	@Test
	public void rc6TokenReadsSealsAndChecks() throws Exception {
		File file = type1File(dir.newFile(), seedRecord(41700001L, 1, 2, 2, SEED_A));
		DCSHPDATA p = read(file, null, 0, 1, 1);
		// Algorithm 2 seals the seed with RC6, and unsealing it gives back SEED_A.
		assertEquals(2, p.cAlgorithmSData);
		assertArrayEquals(SEED_A, seedOf(p));
		assertEquals(13, api.DCSHSACheckPasscode(T, p, other(rc6Code(SEED_A, T)), PIN));
		assertEquals(1, api.DCSHSACheckPasscode(T, p, rc6Code(SEED_A, T), PIN));
	}

	@Test
	public void algorithm7EightDigitTokensOfBothKindsCheck() throws Exception {
		// at this time the hash offset is 15 and a byte read for the code has its high bit set
		long t = T + 2820;
		byte[][] records = { seedRecord(41800001L, 1, 4, 7, SEED_A), seedRecord(41800002L, 18, 4, 7, SEED_A) };
		for (byte[] r : records) {
			// Byte 20 is the low byte of the little-endian digit-count field after the 16 seed
			// bytes and the serial, so each record now asks for 8 digits.
			r[20] = 8;
		}
		File file = type1File(dir.newFile(), records);
		for (int i = 0; i < records.length; i++) {
			DCSHPDATA p = read(file, null, i, 2, 1);
			assertEquals(8, p.ulPRNLen);
			assertEquals(1, api.DCSHSACheckPasscode(t, p, alg7Code(SEED_A, t, 8), PIN));
		}
	}

	@Test
	public void missingFileBadDigestAndUnknownTypeGiveTheirCodes() throws Exception {
		assertEquals(23, api.DCSHSAInitBINRead(new File(dir.getRoot(), "none.bin").getPath(), 0, (char) 0));
		File file = type1File(dir.newFile(), seedRecord(41500001L, 1, 4, 9, SEED_A));
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		// The body starts at byte 41, after the type byte, 20-byte digest, 16-byte key and 4-byte
		// length, so byte 50 lies in the first encrypted record and flipping its low bit breaks
		// the digest.
		raf.seek(50);
		raf.write(raf.read() ^ 1);
		raf.seek(0);
		raf.write(7);
		raf.close();
		// With type 7 the file is refused with 50 before the digest is weighed; writing 1 back at
		// byte 0 leaves only the digest mismatch, 26.
		assertEquals(50, api.DCSHSAInitBINRead(file.getPath(), 0, (char) 0));
		raf = new RandomAccessFile(file, "rw");
		raf.write(1);
		raf.close();
		assertEquals(26, api.DCSHSAInitBINRead(file.getPath(), 0, (char) 0));
	}
}
