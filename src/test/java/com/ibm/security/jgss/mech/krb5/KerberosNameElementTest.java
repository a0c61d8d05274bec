/*
 * Tests KerberosNameElement built from strings and from exported bytes. It checks a user name's
 * string form, name type, realm, provider and mechanism, and that an exported name imports as an
 * equal one. It also checks how host-based service names are parsed, that a name without a realm
 * takes the default realm, how anonymous names compare, and that null or malformed input gives
 * BAD_NAME.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.WrapInputTokenTest.assertMajor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

// The default realm comes from the krb5.conf of the tests.
class KerberosNameElementTest {

	@Test
	void userNameWithRealm() throws Exception {
		KerberosNameElement name = new KerberosNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
		assertEquals("alice@EXAMPLE.COM", name.toString());
		assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
		assertEquals("EXAMPLE.COM", name.getRealm());
		// The provider must be the very instance held by Krb5MechFactory, not just an equal one.
		assertSame(Krb5MechFactory.getKrb5Provider(), name.getProvider());
		assertEquals(new Oid("1.2.840.113554.1.2.2"), name.getMechanism());
	}

	@Test
	void exportedNameImportsAsAnEqualName() throws Exception {
		KerberosNameElement name = new KerberosNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
		// Exporting and importing as NT_EXPORT_NAME must give back an equal name.
		assertTrue(name.equals(new KerberosNameElement(name.export(), GSSName.NT_EXPORT_NAME)));
		assertFalse(name.equals(new KerberosNameElement("bob@EXAMPLE.COM", GSSName.NT_USER_NAME)));
		// These five bytes are not a valid exported name, so the import must be refused with
		// BAD_NAME.
		assertMajor(GSSException.BAD_NAME, () -> new KerberosNameElement(new byte[] { 0, 0, 0, 9, 'a' }, GSSName.NT_EXPORT_NAME));
	}

	@Test
	void hostBasedServiceTakesTheDefaultRealm() throws Exception {
		// The service@host form must turn into "host/server.example.com", with the realm appended
		// from the configured default.
		KerberosNameElement name = new KerberosNameElement("host@server.example.com", GSSName.NT_HOSTBASED_SERVICE);
		assertEquals(GSSName.NT_HOSTBASED_SERVICE, name.getStringNameType());
		assertTrue(name.toString().startsWith("host/server.example.com"));
		assertTrue(name.toString().endsWith("EXAMPLE.COM"));
		// An empty host after the '@' is a bad name.
		assertMajor(GSSException.BAD_NAME, () -> new KerberosNameElement("host@", GSSName.NT_HOSTBASED_SERVICE));
	}

	@Test
	void nameWithoutRealmAnswersTheDefaultRealm() throws Exception {
		assertEquals("EXAMPLE.COM", new KerberosNameElement("alice", GSSName.NT_USER_NAME).getRealm());
	}

	@Test
	void anonymousNameIsAnonymousAndEqualToNoName() throws Exception {
		KerberosNameElement anonymous = new KerberosNameElement("anon@EXAMPLE.COM", GSSName.NT_ANONYMOUS);
		assertTrue(anonymous.isAnonymousName());
		// An anonymous name must not equal another anonymous name, even one built from the same
		// string.
		assertFalse(anonymous.equals(new KerberosNameElement("anon@EXAMPLE.COM", GSSName.NT_ANONYMOUS)));
		// The same string under the user name type is not anonymous, so anonymity follows the name
		// type and not the string.
		assertFalse(new KerberosNameElement("anon@EXAMPLE.COM", GSSName.NT_USER_NAME).isAnonymousName());
	}

	@Test
	void nullNameIsABadName() {
		// The casts pick between the String constructor and the byte array constructor, and both
		// must reject null with BAD_NAME.
		assertMajor(GSSException.BAD_NAME, () -> new KerberosNameElement((String) null, GSSName.NT_USER_NAME));
		assertMajor(GSSException.BAD_NAME, () -> new KerberosNameElement((byte[]) null, GSSName.NT_USER_NAME));
	}
}
