package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold of RFC 3961 section 5.1: brings bytes to any length.
 */
public final class BytePadder {

	private final byte[] input;

	public BytePadder(byte[] input) {
		this.input = input;
	}

	public BytePadder(String input) {
		this(input.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The n-fold of the input to size bytes: the input is repeated to the least
	 * common multiple of the two lengths, each copy rotated 13 bits right
	 * further than the one before, and the size-byte blocks of that are added
	 * in ones' complement.
	 */
	public byte[] pad(int size) {
		int bits = input.length * 8;
		int total = input.length / gcd(input.length, size) * size;
		byte[] output = new byte[size];
		int carry = 0;
		for (int i = total - 1; i >= 0; i--) {
			int rotation = 13 * (i / input.length);
			int value = 0;
			for (int bit = 0; bit < 8; bit++) {
				int from = Math.floorMod((i % input.length) * 8 + bit - rotation, bits);
				value = value << 1 | (input[from / 8] >>> (7 - from % 8) & 1);
			}
			carry += (output[i % size] & 0xFF) + value;
			output[i % size] = (byte) carry;
			carry >>>= 8;
		}
		while (carry != 0) {
			for (int i = size - 1; i >= 0; i--) {
				carry += output[i] & 0xFF;
				output[i] = (byte) carry;
				carry >>>= 8;
			}
		}
		return output;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}
