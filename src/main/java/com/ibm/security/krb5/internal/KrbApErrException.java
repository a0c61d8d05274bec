package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

// A Kerberos application error, such as a bad integrity checksum (31).

public class KrbApErrException extends KrbException {

	public KrbApErrException(int code) {
		super(code);
	}

	public KrbApErrException(int code, String key, Object[] values) {
		super(KrbApErrException.class.getName(), key, values);
		returnCode = code;
	}
}
