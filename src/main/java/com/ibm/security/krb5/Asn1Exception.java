package com.ibm.security.krb5;

// An error in the ASN.1 encoding of a Kerberos message.

public class Asn1Exception extends KrbException {

	public Asn1Exception(String message) {
		super(Asn1Exception.class.getName(), message, true);
	}
}
