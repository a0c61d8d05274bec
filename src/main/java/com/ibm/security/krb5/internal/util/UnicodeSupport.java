package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Whether the runtime has the UTF-8 charset.

public class UnicodeSupport {

	public static boolean isSupported() {
		return Charset.isSupported(StandardCharsets.UTF_8.name());
	}

	public static boolean isEnabled() {
		return isSupported();
	}
}
