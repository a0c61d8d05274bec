package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

// A wrap token of RFC 1964 section 1.2.2: its header, and the unwrapping of
// its data.

abstract class WrapToken
{
  // The header is TOK_ID (2 bytes), SGN_ALG (2), SEAL_ALG (2), the filler
  // FF FF, SND_SEQ (8), then SGN_CKSUM. The data begins with a confounder.

  static final int HEADER_LENGTH = 16;

  static final int CONFOUNDER_LENGTH = 8;

  int tokenState;

  private byte [] header;
  private MessageProp msgProp;
  private int xferSize;
  private boolean verifyChecksum;
  private EncryptionKey key;
  private KerbTypePair types;

  WrapToken(int token_id, byte [] main_buffer, MessageProp msgProp, int xferSize, boolean verifyChecksum, EncryptionKey key)
    throws GSSException
  {
    if (main_buffer == null || main_buffer.length < HEADER_LENGTH ||
        ((main_buffer[0] & 0xFF) << 8 | (main_buffer[1] & 0xFF)) != token_id ||
        main_buffer[6] != (byte) 0xFF || main_buffer[7] != (byte) 0xFF)
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);

    types = new KerbTypePair
    (
     KerbTypePair.decodeEncryptType(Arrays.copyOfRange(main_buffer, 2, 4)),
     KerbTypePair.decodeChecksumType(Arrays.copyOfRange(main_buffer, 4, 6))
    );

    this.header = main_buffer;
    this.msgProp = msgProp;
    this.xferSize = xferSize;
    this.verifyChecksum = verifyChecksum;
    this.key = key;

    tokenState = 2;
  }

  abstract UnwrappedToken unwrap() throws GSSException;

  // Read the data of the token: exactly xferSize bytes.

  byte [] readToken(InputStream is)
    throws GSSException
  {
    byte [] data = new byte[xferSize];

    try
    {
      new DataInputStream(is).readFully(data);
    }

    catch (IOException e)
    {
      throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
    }

    return data;
  }

  // Unseal the data with DES3-KD where SEAL_ALG is not none, check SGN_CKSUM
  // with HMAC-SHA1 where asked, and strip the confounder and the padding.

  UnwrappedToken createUnwrappedToken(byte [] data)
    throws GSSException
  {
    boolean sealed = types.getChecksumType() != KerbTypePair.TYPE_NINE;

    if ((sealed && types.getChecksumType() != KerbTypePair.TYPE_EIGHT) ||
        (verifyChecksum && types.getEncryptType() != KerbTypePair.TYPE_FIVE))
      throw new GSSException(GSSException.BAD_QOP);

    try
    {
      if (sealed)
        data = Des3EType.des3encrypt(data, null,
               Des3EType.deriveKey(key.getBytes(), usage(Des3EType.KD_GSS_DES_WRAP, Des3EType.KD_ENCRYPTION)),
               Cipher.DECRYPT_MODE);

      if (verifyChecksum)
      {
        byte [] signed = new byte[8 + data.length];
        System.arraycopy(header, 0, signed, 0, 8);
        System.arraycopy(data, 0, signed, 8, data.length);

        byte [] checksum = Des3EType.hmacSha1(signed,
               Des3EType.deriveKey(key.getBytes(), usage(Des3EType.KD_GSS_DES_MIC, Des3EType.KD_CHECKSUM)));

        if (!MessageDigest.isEqual(checksum, Arrays.copyOfRange(header, HEADER_LENGTH, header.length)))
          throw new GSSException(GSSException.BAD_MIC);
      }
    }

    catch (KrbException e)
    {
      throw new GSSException(GSSException.FAILURE, 0, e.toString());
    }

    // After the confounder come the message and 1 to 8 pad bytes, each
    // holding the pad count.

    int pad = data.length > CONFOUNDER_LENGTH ? data[data.length-1] : 0;
    boolean padded = pad >= 1 && pad <= 8 && data.length >= CONFOUNDER_LENGTH + pad;

    for (int index=data.length-pad; padded && index<data.length; index++)
      padded = data[index] == pad;

    if (!padded)
      throw new GSSException(GSSException.DEFECTIVE_TOKEN);

    msgProp.setPrivacy(sealed);
    msgProp.setQOP(0);
    tokenState = 3;

    return new UnwrappedToken(Arrays.copyOfRange(data, CONFOUNDER_LENGTH, data.length-pad));
  }

  // The key usage of a derived key: the usage number, then its label.

  private static byte [] usage(int usage, byte label)
  {
    return new byte[] { (byte) (usage>>>24), (byte) (usage>>>16), (byte) (usage>>>8), (byte) usage, label };
  }
}
