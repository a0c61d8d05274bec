package com.ibm.security.krb5.internal.crypto;

/**
 * DES key parity.
 */
public final class DesKeyParity {

	/**
	 * Sets odd parity on the 8 bytes at the offset: the low bit of each byte
	 * makes its count of one bits odd.
	 */
	public static void setParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int bits = key[i] & 0xFE;
			key[i] = (byte) (Integer.bitCount(bits) % 2 == 0 ? bits | 1 : bits);
		}
	}
}
