package com.ibm.security.krb5;

// The bytes of a Kerberos key.

public class EncryptionKey {

	private final byte[] keyValue;

	public EncryptionKey(byte[] keyValue) {
		this.keyValue = keyValue;
	}

	public byte[] getBytes() {
		return keyValue;
	}
}
