/*
 * Checks the DER bytes Authenticator writes against a hand-built expected string, and that it will
 * not encode a client that has no realm.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class AuthenticatorTest {

	private static String hex(String text) {
		return HexFormat.of().formatHex(text.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void encodesTheDerOfRfc4120() throws Exception {
		byte[] encoding = new Authenticator(new PrincipalName("alice@EXAMPLE.COM"), 5, new KerberosTime(0)).asn1Encode();
		// 62 42 is the application 2 wrapper of 66 bytes around a 64-byte SEQUENCE. Inside, the
		// realm is an 11-byte GeneralString and the name is a SEQUENCE of type 1 and one
		// GeneralString. Time 0 is a 15-byte GeneralizedTime, and no [3] field appears.
		String expected = "62423040" + "a003020105" + "a10d1b0b" + hex("EXAMPLE.COM")
				+ "a2123010a003020101a10930071b05" + hex("alice") + "a403020105" + "a511180f" + hex("19700101000000Z");
		assertArrayEquals(HexFormat.of().parseHex(expected), encoding);
	}

	@Test
	void refusesAClientWithoutRealm() throws Exception {
		Authenticator authenticator = new Authenticator(new PrincipalName("alice"), 0, new KerberosTime(0));
		// Encoding needs the realm, so a client without one makes asn1Encode throw.
		assertThrows(Asn1Exception.class, authenticator::asn1Encode);
	}
}
