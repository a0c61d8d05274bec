/*
 * Builds Kerberos wrap tokens from a 16-byte header and a byte stream, then checks how
 * WrapInputToken accepts, unwraps or refuses them, judged by the major code of the GSSException it
 * throws. The token helper sends every case through the same constructor with a fixed token id and
 * key. assertMajor turns each refusal into a one-line check of its major code. Some defects are
 * caught by the constructor and others only by unwrap, so a case calls unwrap only where
 * construction is meant to succeed.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class WrapInputTokenTest {

	private static final EncryptionKey KEY = new EncryptionKey(new byte[24]);

	// TOK_ID 02 01, SGN_ALG, SEAL_ALG, the filler FF FF, SND_SEQ.
	private static byte[] header(int sgnAlg, int sealAlg) {
		// Byte 5 follows SEAL_ALG, so header(4, 0xFF) gives 02 01 04 00 FF FF FF FF and then a
		// sequence number ending in 1, while any other seal value leaves byte 5 at 0.
		return new byte[] { 2, 1, (byte) sgnAlg, 0, (byte) sealAlg, (byte) (sealAlg == 0xFF ? 0xFF : 0), (byte) 0xFF,
				(byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 1 };
	}

	// A confounder, "hello" and three pad bytes of 3.
	private static final byte[] DATA = { 9, 9, 9, 9, 9, 9, 9, 9, 'h', 'e', 'l', 'l', 'o', 3, 3, 3 };

	private static WrapInputToken token(byte[] header, byte[] data, int size, MessageProp prop, boolean verify)
			throws GSSException {
		// A null data array gives a null stream, which the constructor answers with FAILURE.
		InputStream stream = data == null ? null : new ByteArrayInputStream(data);
		return new WrapInputToken(0x0201, header, stream, prop, size, verify, KEY);
	}

	static void assertMajor(int major, org.junit.jupiter.api.function.Executable call) {
		assertEquals(major, assertThrows(GSSException.class, call).getMajor());
	}

	@Test
	void unwrapsAnUnsealedTokenOnce() throws Exception {
		// Privacy and a QOP of 7 are set first so the test can see unwrap overwrite them with the
		// token's own values.
		MessageProp prop = new MessageProp(7, true);
		WrapInputToken token = token(header(4, 0xFF), DATA, DATA.length, prop, false);
		// Sixteen bytes, less the eight-byte confounder and the three pad bytes, leave the five
		// bytes of hello.
		assertArrayEquals("hello".getBytes(), token.unwrap().getData());
		assertFalse(prop.getPrivacy());
		assertEquals(0, prop.getQOP());
		// A token gives up its data once, and a second unwrap throws.
		assertThrows(GSSException.class, token::unwrap);
	}

	@Test
	void refusesDefectiveTokens() {
		MessageProp prop = new MessageProp(0, false);
		assertMajor(GSSException.FAILURE, () -> token(header(4, 0xFF), null, DATA.length, prop, false));
		// Declaring one byte more than the stream holds passes construction but fails once unwrap
		// reads.
		assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(header(4, 0xFF), DATA, DATA.length + 1, prop, false).unwrap());
		assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new WrapInputToken(0x0102, header(4, 0xFF),
				new ByteArrayInputStream(DATA), prop, DATA.length, false, KEY));
		byte[] noFiller = header(4, 0xFF);
		// Byte 7 is the second filler byte, and zeroing it is enough for the constructor to refuse
		// the header.
		noFiller[7] = 0;
		assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(noFiller, DATA, DATA.length, prop, false));
		byte[] badPad = DATA.clone();
		// Byte 13 is the first pad byte, and at 2 it no longer matches the final count of 3, which
		// unwrap rejects.
		badPad[13] = 2;
		assertMajor(GSSException.DEFECTIVE_TOKEN, () -> token(header(4, 0xFF), badPad, DATA.length, prop, false).unwrap());
	}

	@Test
	void refusesAlgorithmsItHasNoCipherFor() {
		MessageProp prop = new MessageProp(0, false);
		// An unknown SEAL_ALG fails at construction, a seal of 0 fails only at unwrap, and a
		// SGN_ALG of 0 fails at unwrap when verification is asked for.
		assertMajor(GSSException.BAD_QOP, () -> token(header(4, 5), DATA, DATA.length, prop, false));
		assertMajor(GSSException.BAD_QOP, () -> token(header(4, 0), DATA, DATA.length, prop, false).unwrap());
		assertMajor(GSSException.BAD_QOP, () -> token(header(0, 0xFF), DATA, DATA.length, prop, true).unwrap());
	}

	// Des3EType's algorithm names are hidden strings, and empty.
	@Test
	void sealedTokenEndsInTheCipherFailure() {
		MessageProp prop = new MessageProp(0, false);
		GSSException e = assertThrows(GSSException.class,
				() -> token(header(4, 2), DATA, DATA.length, prop, false).unwrap());
		// SEAL_ALG 2 gets past the algorithm checks, so the failure comes from the cipher, and
		// that exception's class name is carried in the minor string.
		assertEquals(GSSException.FAILURE, e.getMajor());
		assertTrue(e.getMinorString().contains("KrbCryptoException"), e.getMinorString());
	}
}
