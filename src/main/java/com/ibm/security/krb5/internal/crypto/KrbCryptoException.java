/*
 * Exception for Kerberos crypto failures; both constructors pass the static className, a message
 * key and either substitution values or a boolean on to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {

	private static final long serialVersionUID = 2197903121180605165L;

	/**
	 * Computed once in the static block by xoring each char of a literal with a key chosen by its
	 * index mod 5, then interned.
	 */
	private static final String className;
	static {
		char[] chars = ""
			.toCharArray();

		// decode the protected class name
		int cIdx = 0;
		while (cIdx < chars.length) {
			int key;
			switch (cIdx % 5) {
				case 0:
					key = 78;
					break;
				case 1:
					key = 116;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 91;
					break;
				default:
					key = 67;
					break;
			}
			chars[cIdx] = (char) (chars[cIdx] ^ key);
			cIdx++;
		}
		className = new String(chars).intern();
	}

    public KrbCryptoException(String key, Object[] values) {
        super(className, key, values);
    }

    public KrbCryptoException(String key, boolean b)
    {
        super(className, key, b);
    }
}
