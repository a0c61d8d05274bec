package com.ibm.security.krb5.internal;

// A Kerberos time, in milliseconds since the epoch.

public class KerberosTime {

	private final long time;

	public KerberosTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}
}
