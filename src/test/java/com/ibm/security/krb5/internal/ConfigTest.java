/*
 * Checks the values Config reads from the tests' configuration file, looked up by section and key.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

// Reads the krb5.conf of the tests, named by java.security.krb5.conf.
class ConfigTest {

	@Test
	void readsRelationsBySectionPassingOverCommentsAndBlocks() throws Exception {
		Config config = Config.getInstance();
		assertEquals("EXAMPLE.COM", config.getDefaultRealm());
		// kdc is not found under realms while a domain_realm key is found, and a libdefaults key
		// is not found under realms.
		assertNull(config.getDefault("kdc", "realms"));
		assertEquals("EXAMPLE.COM", config.getDefault(".example.com", "domain_realm"));
		assertNull(config.getDefault("default_realm", "realms"));
		// getDefaultIntValue gives Integer.MIN_VALUE for clockskew here, just as it does for a key
		// that is absent.
		assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("clockskew", "libdefaults"));
		assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("missing", "libdefaults"));
		assertFalse(config.useDNS_Realm());
	}
}
