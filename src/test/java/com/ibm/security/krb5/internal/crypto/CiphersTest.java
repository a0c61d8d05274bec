/*
 * Checks the Kerberos cipher classes: argument checks, the exception met when the JCA cannot
 * supply an algorithm, the truncated HMAC checksum, the n-fold padder and DES parity setting. The
 * shared CIPHERS array lets each loop apply one rule to the two AES classes and the triple DES
 * one. The threaded test runs checksums with two different Mac algorithms side by side, to show
 * that each call's result depends only on the Mac handed in.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CiphersTest {

	private static final KerberosCipher[] CIPHERS = { new Aes128CtsHmacSha1Cipher(), new Aes256CtsHmacSha1Crypto(),
			new Des3EType() };

	@Test
	void checkTheirArguments() {
		for (KerberosCipher cipher : CIPHERS) {
			// The key has the cipher's own size, so each failure below comes only from the one
			// argument varied.
			byte[] key = new byte[cipher.keySize()];
			// A null input, a 5-byte key, a 3-byte IV and an 8-byte cipher text to decrypt are
			// each refused, and the two-argument encrypt is not supported at all.
			assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(null, key, 1));
			assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(new byte[8], new byte[5], 1));
			assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(new byte[8], key, new byte[3], 1));
			assertThrows(IllegalArgumentException.class, () -> cipher.decrypt(new byte[8], key, 1));
			assertThrows(UnsupportedOperationException.class, () -> cipher.encrypt(new byte[8], key));
		}
	}

	// The JCA algorithm names are hidden strings, and empty.
	@Test
	void endInKrbCryptoExceptionWhereTheCipherCannotBeHad() {
		for (KerberosCipher cipher : CIPHERS) {
			// The message carries the name of the JCA exception underneath.
			KrbCryptoException e = assertThrows(KrbCryptoException.class,
					() -> cipher.encrypt(new byte[8], new byte[cipher.keySize()], 1));
			assertTrue(e.getMessage().contains("NoSuchAlgorithmException"), e.getMessage());
		}
		// Key derivation from a password, or from a base key, fails the same way.
		assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password"));
		assertThrows(KrbCryptoException.class, () -> Aes256CtsHmacSha1Crypto.deriveKey(new byte[32], new byte[5]));
	}

	@Test
	void checksumWithMacTruncatesTheHmac() throws Exception {
		byte[] data = "data".getBytes();
		byte[] key = new byte[16];
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		// The expected checksum is the first 12 bytes of the 20-byte HMAC-SHA1.
		byte[] expected = Arrays.copyOf(mac.doFinal(data), 12);
		assertArrayEquals(expected, Aes128CtsHmacSha1Cipher.checksumWithMac(data, key, Mac.getInstance("HmacSHA1")));
		assertArrayEquals(expected, Aes256CtsHmacSha1Crypto.checksumWithMac(data, key, Mac.getInstance("HmacSHA1")));
	}

	// Each caller's checksum is made with the Mac it hands in, whatever other threads do.
	@Test
	void checksumWithMacHoldsAcrossThreads() throws Exception {
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The other thread uses HmacSHA256 while this one uses HmacSHA1, so any state shared
			// between calls would show up as mixed results.
			Future<Void> sha256 = other.submit(() -> checksumsAgree("HmacSHA256"));
			checksumsAgree("HmacSHA1");
			// get rethrows the other thread's assertion failure wrapped in an ExecutionException,
			// so that failure fails this test too.
			sha256.get();
		} finally {
			other.shutdown();
		}
	}

	private static Void checksumsAgree(String algorithm) throws Exception {
		byte[] data = "data".getBytes();
		byte[] key = new byte[16];
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		byte[] expected = Arrays.copyOf(mac.doFinal(data), 12);
		// Twenty thousand rounds give the two threads room to overlap.
		for (int i = 0; i < 20000; i++) {
			assertArrayEquals(expected, Aes128CtsHmacSha1Cipher.checksumWithMac(data, key, Mac.getInstance(algorithm)));
			assertArrayEquals(expected, Aes256CtsHmacSha1Crypto.checksumWithMac(data, key, Mac.getInstance(algorithm)));
		}
		return null;
	}

	// The n-fold test vectors of RFC 3961 appendix A.1.
	@Test
	void bytePadderFoldsAsRfc3961() {
		// Inputs both shorter and longer than the output are covered, such as the 33-byte phrase
		// below folded to 8 bytes.
		assertEquals("be072631276b1955", fold("012345", 8));
		assertEquals("78a07b6caf85fa", fold("password", 7));
		assertEquals("bb6ed30870b7f0e0", fold("Rough Consensus, and Running Code", 8));
		assertEquals("59429585e66c284b061919421d2cd1ba90a53a4477", fold("password", 21));
		assertEquals("518a54a215a8452a518a54a215a8452a518a54a215", fold("Q", 21));
		assertEquals("6b65726265726f737b9b5b2b93132b93", fold("kerberos", 16));
		// Empty input folds to all zeros.
		assertEquals("0000000000000000", HexFormat.of().formatHex(new BytePadder(new byte[0]).pad(8)));
	}

	private static String fold(String text, int size) {
		return HexFormat.of().formatHex(new BytePadder(text).pad(size));
	}

	@Test
	void setParityGivesEachKeyByteOddParity() {
		byte[] key = { 0, 1, 2, 3, (byte) 0xFE, (byte) 0xFF, 0x10, 0x11, 0x7F, 0 };
		// Only the eight bytes from offset 1 change. Each byte with an even count of set bits has
		// its low bit flipped, so 03 becomes 02 and FF becomes FE, while the two zeros outside
		// that run stay 0.
		DesKeyParity.setParity(key, 1);
		assertArrayEquals(new byte[] { 0, 1, 2, 2, (byte) 0xFE, (byte) 0xFE, 0x10, 0x10, 0x7F, 0 }, key);
	}
}
