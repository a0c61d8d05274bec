package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

// The authenticator of a client: its principal and realm, and the time at
// which it was made (ctime, and the microseconds cusec).

public class Authenticator {

	private static final DateTimeFormatter GENERALIZED_TIME =
			DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

	private final PrincipalName cname;

	private final int cusec;

	private final KerberosTime ctime;

	public Authenticator(PrincipalName cname, int cusec, KerberosTime ctime) {
		this.cname = cname;
		this.cusec = cusec;
		this.ctime = ctime;
	}

	public KerberosTime getTime() {
		return ctime;
	}

	// The DER of the Authenticator of RFC 4120 section 5.5.1, without the
	// optional fields: [APPLICATION 2] SEQUENCE { [0] authenticator-vno 5,
	// [1] crealm, [2] cname, [4] cusec, [5] ctime }.
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		String crealm = cname.getRealmString();
		if (crealm == null)
			throw new Asn1Exception(cname.toString());

		String[] nameStrings = cname.getNameStrings();
		byte[][] names = new byte[nameStrings.length][];
		for (int i = 0; i < names.length; i++)
			names[i] = der(0x1B, nameStrings[i].getBytes(StandardCharsets.UTF_8));

		return der(0x62, der(0x30,
				der(0xA0, integer(5)),
				der(0xA1, der(0x1B, crealm.getBytes(StandardCharsets.UTF_8))),
				der(0xA2, der(0x30, der(0xA0, integer(cname.getNameType())), der(0xA1, der(0x30, names)))),
				der(0xA4, integer(cusec)),
				der(0xA5, der(0x18, GENERALIZED_TIME.format(Instant.ofEpochMilli(ctime.getTime()))
						.getBytes(StandardCharsets.US_ASCII)))));
	}

	private static byte[] integer(long value) throws IOException {
		return der(0x02, BigInteger.valueOf(value).toByteArray());
	}

	// A tag, the DER length of the contents, and the contents.
	private static byte[] der(int tag, byte[]... contents) throws IOException {
		int length = 0;
		for (byte[] content : contents)
			length += content.length;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (length < 0x80) {
			out.write(length);
		} else {
			int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				out.write(length >>> (8 * i));
		}
		for (byte[] content : contents)
			out.write(content);
		return out.toByteArray();
	}
}
