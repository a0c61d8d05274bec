package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HexFormat;

import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

// The caller's part, as the rest of a GSS mechanism plays it: make a GSS name
// and export it, check one authenticator twice against a replay cache, and
// unwrap a wrap token read from a stream.

class Example
{
  public static void main(String [] args) throws Exception
  {
    KerberosNameElement name = new KerberosNameElement("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
    System.out.println("name: " + name + ", exported: " + HexFormat.of().formatHex(name.export()));

    long now = System.currentTimeMillis();
    ReplayCache cache = ReplayCache.getCache("example");
    cache.setLatestTime(new KerberosTime(now));
    Authenticator authenticator = new Authenticator(name.getPrincipal(), 0, new KerberosTime(now));
    System.out.println("replay: " + cache.checkReplay(authenticator));
    System.out.println("replay: " + cache.checkReplay(authenticator));

    // A wrap token that is signed with HMAC SHA1 DES3-KD and not sealed: its
    // data is an 8-byte confounder, the message and its padding.

    byte [] header = { 2, 1, 4, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 1 };
    byte [] message = "Hello, Kerberos".getBytes();
    int pad = 8 - message.length % 8;
    byte [] data = new byte[8 + message.length + pad];
    System.arraycopy(message, 0, data, 8, message.length);
    Arrays.fill(data, 8 + message.length, data.length, (byte) pad);

    MessageProp prop = new MessageProp(0, true);
    WrapInputToken token = new WrapInputToken(0x0201, header, new ByteArrayInputStream(data), prop, data.length,
                                              false, new EncryptionKey(new byte[24]));
    System.out.println("message: " + new String(token.unwrap().getData()) + ", privacy: " + prop.getPrivacy());
  }
}
