/*
 * Tests KerbTypePair. Every pairing of encrypt types 2, 4 and 5 with checksum types 6 to 9 must
 * survive a round trip through its byte encodings. Unsupported values and malformed encodings must
 * end in BAD_QOP. Building a pair must print trace output only while the TGS debug flag is set.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static com.ibm.security.jgss.mech.krb5.WrapInputTokenTest.assertMajor;

import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Krb5Debug;

import static com.ibm.security.krb5.Krb5DebugTest.printed;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KerbTypePairTest {

	@Test
	void encodesAndDecodesEachPair() throws Exception {
		for (int encrypt : new int[] { 2, 4, 5 }) {
			for (int checksum : new int[] { 6, 7, 8, 9 }) {
				KerbTypePair pair = new KerbTypePair(encrypt, checksum);
				assertEquals(encrypt, KerbTypePair.decodeEncryptType(pair.encodeEncryptType()));
				assertEquals(checksum, KerbTypePair.decodeChecksumType(pair.encodeChecksumType()));
			}
		}
	}

	@Test
	void refusesWhatItDoesNotHoldWithBadQop() {
		// 3 is not among the accepted encrypt types and 5 is not among the checksum types, so both
		// constructions must fail.
		assertMajor(GSSException.BAD_QOP, () -> new KerbTypePair(3, 8));
		assertMajor(GSSException.BAD_QOP, () -> new KerbTypePair(5, 5));
		// A one-byte array must be refused, whatever it holds.
		assertMajor(GSSException.BAD_QOP, () -> KerbTypePair.decodeEncryptType(new byte[1]));
		assertMajor(GSSException.BAD_QOP, () -> KerbTypePair.decodeEncryptType(new byte[] { 0x04, 0x01 }));
		assertMajor(GSSException.BAD_QOP, () -> KerbTypePair.decodeEncryptType(new byte[] { 0x05, 0x00 }));
		assertMajor(GSSException.BAD_QOP, () -> KerbTypePair.decodeChecksumType(new byte[] { 0x02, 0x01 }));
	}

	@Test
	void tracesThroughTheKrb5DebugFlags() throws Exception {
		Debug debug = new Debug();
		debug.set(Krb5Debug.TGS);
		try {
			assertFalse(printed(() -> new KerbTypePair(5, 8)).isEmpty());
		} finally {
			// Cleared in finally, so that a failing assertion cannot leave tracing on for later
			// tests.
			debug.unset(Krb5Debug.TGS);
		}
		// Once the flag is cleared, building the same pair must print nothing.
		assertEquals("", printed(() -> new KerbTypePair(5, 8)));
	}
}
