/*
 * Wrap token whose body is read from an input stream. The constructor hands header parsing to
 * WrapToken and keeps the stream; unwrap checks the token state, then reads the rest of the token
 * from that stream and builds the unwrapped result.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapInputToken extends WrapToken
{
    private InputStream input;
    private static final String[] strings;

    static
    {
        // Builds the two message entries once at class load, each XORed position by position
        // against a five-step key.
        String[] s = new String[2];

        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length)
        {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 110 : i % 5 == 1 ? 8 : i % 5 == 2 ? '"' : i % 5 == 3 ? 6 : 'K'));
            i++;
        }

        s[0] = new String(chars).intern();

        chars = "".toCharArray();
        length = chars.length;
        i = 0;
        while (i < length)
        {
            chars[i] = (char)(chars[i] ^ (i % 5 == 0 ? 110 : i % 5 == 1 ? 8 : i % 5 == 2 ? '"' : i % 5 == 3 ? 6 : 'K'));
            i++;
        }

        s[1] = new String(chars).intern();

        strings = s;
    }

    protected WrapInputToken(int token_id, byte[] main_buffer, InputStream is, MessageProp msgProp, int xferSize, boolean verifyChecksum, EncryptionKey key)
            throws GSSException
    {
        super(token_id, main_buffer, msgProp, xferSize, verifyChecksum, key);

        // A null stream is rejected at construction because unwrap needs it to read the token
        // body.
        if (is != null)
            this.input = is;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
    }

    @Override
    UnwrappedToken unwrap()
            throws GSSException
    {
        // Only state 2 is accepted; any other state is reported as FAILURE with the state number
        // in the message.
        if (this.tokenState != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] { new Integer(this.tokenState) });
        }

        return createUnwrappedToken(readToken(this.input));
    }
}
