/*
 * Checks how PrincipalName parses a text name into components, realm and name type, how it prints
 * back, how it compares, and which names it refuses.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PrincipalNameTest {

	@Test
	void splitsAtUnescapedSeparators() throws Exception {
		// Only unescaped separators split, and the realm starts after the last unescaped @. So the
		// plain @ after b stays inside the second component, and the backslashes are kept in the
		// strings.
		PrincipalName name = new PrincipalName("host/a\\/b@x\\@y@REALM", 3);
		assertArrayEquals(new String[] { "host", "a\\/b@x\\@y" }, name.getNameStrings());
		assertEquals("REALM", name.getRealmString());
		assertEquals(3, name.getNameType());
		assertEquals("host/a\\/b@x\\@y@REALM", name.toString());
		// Without a given type the name type is 1, and without an @ there is no realm.
		assertEquals(1, new PrincipalName("alice").getNameType());
		assertNull(new PrincipalName("alice").getRealmString());
	}

	@Test
	void comparesComponentsAndRealm() throws Exception {
		// Equality and hashCode ignore the name type but not the realm or the components.
		assertEquals(new PrincipalName("a/b@R"), new PrincipalName("a/b@R", 3));
		assertEquals(new PrincipalName("a/b@R").hashCode(), new PrincipalName("a/b@R", 3).hashCode());
		assertNotEquals(new PrincipalName("a/b@R"), new PrincipalName("a/b"));
		assertNotEquals(new PrincipalName("a/b@R"), new PrincipalName("a/c@R"));
	}

	@Test
	void refusesEmptyNamesAndComponents() {
		// An empty name, an empty first component, an empty middle component and an empty last
		// component each throw.
		assertThrows(KrbException.class, () -> new PrincipalName(""));
		assertThrows(KrbException.class, () -> new PrincipalName("@REALM"));
		assertThrows(KrbException.class, () -> new PrincipalName("host//server@REALM"));
		assertThrows(KrbException.class, () -> new PrincipalName("host/"));
	}
}
