package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

// A Kerberos error, with its Kerberos error code where there is one.

public class KrbException extends Exception {

	protected int returnCode;

	public KrbException(String className, String key, Object[] values) {
		super(PropertyResource.getGeneralInstance().getFormattedString(key, values));
	}

	public KrbException(String className, String message, boolean b) {
		super(message);
	}

	public KrbException(int code) {
		super(Integer.toString(code));
		returnCode = code;
	}

	public int returnCode() {
		return returnCode;
	}
}
