package com.dc.engine.core.util;

/**
 * One instance keeps its hash state in fields, so it must not be shared between threads; each
 * digest call resets that state first.
 */
public class SHA1 {

	/** The five 32-bit initial values for the hash state. */
	private final int[] initialDigest = {
			0x67452301,
			0xEFCDAB89,
			0x98BADCFE,
			0x10325476,
			0xC3D2E1F0
	};

	/** Five 32-bit values serve as the hash state. */
	private int[] hashState = new int[5];

	/** The 80-element message schedule. */
	private int[] messageSchedule = new int[80];

	/**
	 * <p>Rotate a 32-bit word left.</p>
	 * @param x		an <tt>int</tt>
	 * @param n		a shift amount.
	 * @return		<tt>x</tt> rotated left by <tt>n</tt> bits.
	 */
	private static int rotateLeft(int x, int n)	{
		return (x << n) | (x >>> (32 - n));
	}

	public final byte[] digest(byte[] bytes) {

		// Initialize the hash state with the initial digest constants:
		System.arraycopy(initialDigest, 0, hashState, 0, initialDigest.length);

		// Pre-process the message bytes     字节数组需要填充成64 bytes块长度的倍数
		byte[] pmb;
		int l = bytes.length, n = l % 64;
		int zeropadCount, prepaddedLength;

		// Padding adds 0x80, zeros, then an 8-byte bit length to reach a multiple of 64 bytes.
		// With n < 56 it fits in this block: 3 bytes gives 52 zeros and 64 total. With n >= 56 it
		// spills into one more block: 60 bytes gives 59 zeros and 128 total.
		if (n < 56) {			// # of appended 0 bytes
			zeropadCount = 55 - n;
			prepaddedLength = l - n + 64;
		} else if (n == 56) {
			zeropadCount = 63;
			prepaddedLength = l + 8 + 64;
		} else {
			zeropadCount = 63 - n + 56;
			prepaddedLength = l + 64 - n + 64;
		}
		pmb = new byte[prepaddedLength];		// pre-padded message block length

		System.arraycopy(bytes, 0, pmb, 0, l);
		int idx = l;
		pmb[idx++] = (byte) 128;

		for (int i = 0; i < zeropadCount; i++) {
			pmb[idx++] = (byte) 0;
		}
		// Computed as a long so inputs above 256 MiB do not overflow the bit count.
		long bitCount = (long) l << 3;

		// message length in bits, big-endian
		pmb[idx++] = (byte) (bitCount >> 56);
		pmb[idx++] = (byte) ((bitCount >> 48) & 255);
		pmb[idx++] = (byte) ((bitCount >> 40) & 255);
		pmb[idx++] = (byte) ((bitCount >> 32) & 255);
		pmb[idx++] = (byte) ((bitCount >> 24) & 255);
		pmb[idx++] = (byte) ((bitCount >> 16) & 255);
		pmb[idx++] = (byte) ((bitCount >> 8) & 255);
		pmb[idx] = (byte) (bitCount & 255);

		for (int block = 0; block < (pmb.length / 64); block++) {

			for (int blockIdx = 0; blockIdx < 16; blockIdx++) {			// move 4 bytes to schedule array
				// Each 64-byte block becomes 16 big-endian words; word w of block b starts at byte
				// b*64 + w*4.
				messageSchedule[blockIdx] =  (pmb[(block<<6) + (blockIdx<<2)] & 0xff) << 24
						| (pmb[(block<<6) + (blockIdx<<2) + 1] & 0xff) << 16
						| (pmb[(block<<6) + (blockIdx<<2) + 2] & 0xff) << 8
						| (pmb[(block<<6) + (blockIdx<<2) + 3] & 0xff);
			}
			for (int roundIdx = 16; roundIdx <= 79; roundIdx++) {
				messageSchedule[roundIdx] = rotateLeft(
						messageSchedule[roundIdx - 3] ^ messageSchedule[roundIdx - 8]
								^ messageSchedule[roundIdx - 14] ^ messageSchedule[roundIdx - 16], 1);
			}

			// Initialize the hash buffer with the intermediate result:
			int[] buffer = new int[5];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = hashState[i];
			}

			int temp;
			for (int i = 0; i <= 19; i++) {
				// temp = (a leftrotate 5) + ((b and c) or ((not b) and d)) + e + ki + wi
				temp = rotateLeft(buffer[0], 5) + ((buffer[1] & buffer[2]) | (~buffer[1] & buffer[3]))
						+ buffer[4] + messageSchedule[i] + 0x5A827999;
				buffer[4] = buffer[3];
				buffer[3] = buffer[2];
				buffer[2] = rotateLeft(buffer[1], 30);
				buffer[1] = buffer[0];
				buffer[0] = temp;
			}
			// Rounds 20-39 and 60-79 share the parity function and differ only in the constant;
			// rounds 40-59 use the majority function.
			for (int i = 20; i <= 39; i++) {
				temp = rotateLeft(buffer[0], 5) + (buffer[1] ^ buffer[2] ^ buffer[3])
						+ buffer[4] + messageSchedule[i] + 0x6ED9EBA1;
				buffer[4] = buffer[3];
				buffer[3] = buffer[2];
				buffer[2] = rotateLeft(buffer[1], 30);
				buffer[1] = buffer[0];
				buffer[0] = temp;
			}
			for (int i = 40; i <= 59; i++) {
				temp = rotateLeft(buffer[0], 5)
						+ ((buffer[1] & buffer[2]) | (buffer[1] & buffer[3]) | (buffer[2] & buffer[3]))
						+ buffer[4] + messageSchedule[i] + 0x8F1BBCDC;
				buffer[4] = buffer[3];
				buffer[3] = buffer[2];
				buffer[2] = rotateLeft(buffer[1], 30);
				buffer[1] = buffer[0];
				buffer[0] = temp;
			}
			for (int i = 60; i <= 79; i++) {
				temp = rotateLeft(buffer[0], 5) + (buffer[1] ^ buffer[2] ^ buffer[3])
						+ buffer[4] + messageSchedule[i] + 0xCA62C1D6;
				buffer[4] = buffer[3];
				buffer[3] = buffer[2];
				buffer[2] = rotateLeft(buffer[1], 30);
				buffer[1] = buffer[0];
				buffer[0] = temp;
			}

			// Add the buffer values to the hash buffer:
			for (int i = 0; i < buffer.length; i++) {
				// Additions wrap modulo 2^32 through int overflow, as SHA-1 requires.
				hashState[i] += buffer[i];
			}

			// Clear the message schedule for the next block:
			for (int i = 0; i < messageSchedule.length; i++) {
				messageSchedule[i] = 0;
			}
		}

		// Pack the hash state into the output byte array:
		byte[] output = new byte[20];
		for (int i = 0; i < hashState.length; i++) {
			// Output is big-endian. Here >> and >>> agree, since the byte cast keeps only the low
			// 8 bits.
			output[(i<<2)] = (byte) (hashState[i] >> 24);
			output[(i<<2)+1] = (byte) (hashState[i] >>> 16);
			output[(i<<2)+2] = (byte) (hashState[i] >>> 8);
			output[(i<<2)+3] = (byte) hashState[i];
		}
		return output;
	}


	public static void main(String[] args) {
		String encryptString="1";
		System.out.println(encryptString);

		SHA1 a = new SHA1();
		byte[] outmsg = a.digest(encryptString.getBytes()) ;
		String outString = "";
		for(int i=0;i<outmsg.length;i++) outString+=String.format("%02x",outmsg[i]&0xff);
		System.out.println(outString);

	}
}
