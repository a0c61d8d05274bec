/*
 * Tests ReplayCache. With the latest time set, checkReplay must answer false the first time an
 * authenticator is seen and true when it is seen again. A different client at the same time is not
 * a replay. A time more than the skew behind the latest time counts as a replay. Null cache names
 * and null authenticators must end in GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

// The clock skew is its default, 300 s.
class ReplayCacheTest {

	/**
	 * A fixed instant, so the results do not depend on the clock.
	 */
	private static final long NOW = 1_700_000_000_000L;

	private static Authenticator authenticator(String client, long time) throws Exception {
		return new Authenticator(new PrincipalName(client), 0, new KerberosTime(time));
	}

	@Test
	void answersWhetherAnAuthenticatorWasSeenWithinTheSkew() throws Exception {
		ReplayCache cache = ReplayCache.getCache("replay");
		cache.setLatestTime(new KerberosTime(NOW));
		assertFalse(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW)));
		assertTrue(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW)));
		assertFalse(cache.checkReplay(authenticator("bob@EXAMPLE.COM", NOW)));
		// 301 000 ms is one second beyond the 300 s skew, so this time counts as a replay.
		assertTrue(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW - 301_000)));

		// Moving the latest time 60 s forward also moves the edge of the window forward by 60 s.
		cache.setLatestTime(new KerberosTime(NOW + 60_000));
		assertFalse(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW + 60_000)));
		assertTrue(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW + 60_000)));
		// NOW was already seen for alice, at the second check above.
		assertTrue(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW)));
		// 241 s before NOW is 301 s behind the new latest time of NOW + 60 s, so it falls outside
		// the skew.
		assertTrue(cache.checkReplay(authenticator("alice@EXAMPLE.COM", NOW - 241_000)));
	}

	@Test
	void nullCacheNameAndAuthenticatorEndInGSSException() throws Exception {
		assertThrows(GSSException.class, () -> ReplayCache.getCache(null));
		ReplayCache cache = ReplayCache.getCache("null");
		cache.setLatestTime(new KerberosTime(NOW));
		assertThrows(GSSException.class, () -> cache.checkReplay(null));
	}
}
