/*
 * Wraps a Kerberos principal as a GSS-API name element for the Kerberos mechanism. Three
 * constructors build it from a string plus a name-type OID, from bytes (an exported-name blob or
 * encoded text), or from an existing PrincipalName. String input flows through initName, which
 * checks the OID against the static supported list, and then resolveName, which appends a realm
 * and, for host-based services, canonicalises the host through qualifyHostName. export and
 * importExportName share one format, a 4-byte big-endian length followed by the encoded principal
 * string, and realm lookups read the shared Config instance with the default realm as fallback.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.UnicodeSupport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class KerberosNameElement implements GSSNameSpi {
    /**
     * Null until a constructor or resolveName sets it; equals, export, toString, getStringNameType
     * and getRealm each check for null before using it.
     */
    private PrincipalName principal;
    private byte[] prefix;
    private Debug debug;
    /**
     * Set only by initName, so it stays null for names built from a PrincipalName or from an
     * exported-name blob, and isAnonymousName is then false.
     */
    private Oid nameType;
    private static final Oid[] supportedNameTypes;
    /**
     * Stays null if parsing strings[33] fails in the static block, and that null is then placed in
     * supportedNameTypes.
     */
    private static Oid principalNameType;
    /**
     * Indexed table of messages and constants used throughout the class, each entry built once at
     * class load by decodeString.
     */
    private static final String[] strings = {decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars(""))};

    static {
        try {
            // A parse failure is only logged, so class loading still finishes and
            // supportedNameTypes is still built.
            principalNameType = new Oid(strings[33]);
        } catch (Exception ex) {
            new Debug().out(5, decodeString(xorChars("")) + ex);
        }
        // initName accepts a caller's OID only if it is contained in this array.
        supportedNameTypes = new Oid[]{GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME,
                GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS,
                GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, principalNameType};
    }

    public Provider getProvider() {
        return Krb5MechFactory.getKrb5Provider();
    }

    /**
     * Anonymous names compare unequal to everything, themselves included; otherwise only the
     * principals are compared and the name-type OID is ignored.
     */
    public boolean equals(GSSNameSpi name) throws GSSException {
        if ((name == null) || (!(name instanceof KerberosNameElement)) || (isAnonymousName()) || (name.isAnonymousName())) {
            return false;
        }

        KerberosNameElement other = (KerberosNameElement) name;

        if ((this.principal == null) || (other.principal == null)) {
            return false;
        }

        return this.principal.equals(other.principal);
    }

    public byte[] export()
            throws GSSException {
        // A name with no principal exports as an empty array rather than raising an error.
        if (this.principal == null) {
            return new byte[0];
        }

        try {
            String name = this.principal.toString();

            byte[] temp = null;
            try {
                // The charset choice must match the one in importExportName, or a name exported
                // here will not decode back to the same principal.
                if (UnicodeSupport.isEnabled())
                    temp = name.getBytes(strings[3]);
                else
                    temp = name.getBytes(strings[4]);
            }
            catch (Exception e) {
                // Falls back to the platform default charset if the chosen one cannot be used.
                temp = name.getBytes();
            }

            int nameLen = temp.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Writes the length big-endian, most significant byte first; a 300-byte name
            // (0x0000012C) yields 00 00 01 2C.
            baos.write(nameLen >>> 24 & 0xFF);
            baos.write(nameLen >>> 16 & 0xFF);
            baos.write(nameLen >>> 8 & 0xFF);
            baos.write(nameLen >>> 0 & 0xFF);

            baos.write(temp, 0, nameLen);

            return baos.toByteArray();
        } catch (Exception ex) {
            // Any failure while encoding or writing is reported as BAD_NAME with the exception
            // text.
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[25], new String[]{ex.toString()});
        }return null;
    }

    public Oid getMechanism()
    {
        return Krb5MechFactory.getKrb5Oid();
    }

    public String toString() {
        if (this.principal != null) {
            return this.principal.toString();
        }
        return null;
    }

    public boolean isAnonymousName()
    {
        // True only for names built through initName with NT_ANONYMOUS.
        return (this.nameType != null) && (this.nameType.equals(GSSName.NT_ANONYMOUS));
    }

    static Oid[] getSupportedNameTypes()
    {
        return supportedNameTypes;
    }

    private PrincipalName importExportName(byte[] inputName)
            throws GSSException
    {
        // Reverses export: a 4-byte big-endian length, then exactly that many bytes of name text;
        // bytes past that length are ignored.
        int pos = 0;
        if (inputName.length < pos + 4) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22], new Integer[]{new Integer(inputName.length)});
        }

        // Bytes 00 00 00 05 give len 5; a first byte with its high bit set makes len negative,
        // which the next check rejects.
        int len = ((inputName[(pos++)] & 0xFF) << 24) + ((inputName[(pos++)] & 0xFF) << 16) + ((inputName[(pos++)] & 0xFF) << 8) + ((inputName[(pos++)] & 0xFF) << 0);

        // Rejects a negative length or one longer than the bytes remaining after the 4-byte
        // header.
        if (len < 0 || inputName.length - pos < len) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[22], new Integer[]{new Integer(inputName.length)});
        }

        byte[] rawName = new byte[len];
        System.arraycopy(inputName, pos, rawName, 0, len);

        String stringName = null;
        try {
            if (UnicodeSupport.isEnabled())
                stringName = new String(rawName, strings[3]);
            else {
                stringName = new String(rawName, strings[4]);
            }
        }
        catch (Exception e)
        {
            stringName = new String(rawName);
        }

        this.debug.out(5, strings[23] + stringName);
        try {
            // The string already carries any realm written by export, so no realm resolution is
            // done on this path.
            return new PrincipalName(stringName);
        } catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.BAD_NAME, krbe.returnCode(), strings[21], new String[]{krbe.toString()});
        }
        catch (Exception ue) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[15], new String[]{ue.toString()});
        }
        return null;
    }

    private void initName(String inputName, Oid oid)
            throws GSSException
    {
        if (inputName == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2]);
        }

        // A null OID defaults to NT_USER_NAME; an OID outside supportedNameTypes is rejected as
        // BAD_NAMETYPE before any resolution.
        if (oid == null)
            oid = GSSName.NT_USER_NAME;
        else if (!oid.containedIn(getSupportedNameTypes()))
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[1], new String[]{oid.toString()});
        this.nameType = oid;
        resolveName(inputName, oid);
    }

    KerberosNameElement(String inputName, Oid oid)
            throws GSSException
    {
        this.principal = null;
        // Every constructor starts from the same empty state before filling in the principal.
        this.prefix = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;

        initName(inputName, oid);
    }

    KerberosNameElement(byte[] name, Oid oid)
            throws GSSException
    {
        this.principal = null;
        this.prefix = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;

        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2]);
        }

        // Exported-name bytes bypass initName entirely, so no realm is added and nameType stays
        // null.
        if ((oid != null) && (oid.equals(GSSName.NT_EXPORT_NAME))) {
            this.principal = importExportName(name);
        } else {
            String stringName = null;
            try {
                // Other bytes are decoded with the same charset choice as export and then handled
                // exactly like a string name.
                if (UnicodeSupport.isEnabled())
                    stringName = new String(name, strings[3]);
                else
                    stringName = new String(name, strings[4]);
            }
            catch (UnsupportedEncodingException ue) {
                // Only UnsupportedEncodingException falls back to the platform charset here.
                stringName = new String(name);
            }
            initName(stringName, oid);
        }
    }

    KerberosNameElement(PrincipalName principal) throws GSSException
    {
        this.principal = null;
        this.prefix = new byte[] { 4, 1 };
        this.debug = new Debug();
        this.nameType = null;
        // Wraps an existing principal as is, with no realm resolution and no name-type OID.
        if (principal == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[2]);
        }
        this.principal = principal;
    }

    private void resolveName(String inputName, Oid oid)
            throws GSSException
    {
        String name = null;
        // Three paths: the two host-based service OIDs go through host qualification and realm
        // lookup, NT_USER_NAME gets the default realm if it has none, and every other OID is used
        // unchanged.
        if ((!oid.equals(GSSName.NT_HOSTBASED_SERVICE)) && (!oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
            if (oid.equals(GSSName.NT_USER_NAME)) {
                name = inputName;

                Config cfg = null;
                try {
                    cfg = Config.getInstance();
                } catch (Exception e) {
                    I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new String[]{e.toString()});
                }

                // A user name that already contains '@' is taken as already carrying its realm.
                int atSign = name.indexOf('@');

                if (atSign == -1) {
                    String realm;

                    // The realm comes from the config entry named by strings[18] and strings[13].
                    realm = cfg.getDefault(strings[18], strings[13]);

                    name = name + "" + realm;
                }
            }
            else {
                name = inputName;
            }
        else
        {
            // qualifyHostName returns "service@host" with the host lower-cased, or throws.
            name = qualifyHostName(inputName);

            this.debug.out(5, strings[17] + name);

            int atSign = name.indexOf('@');

            String service = strings[12];

            if (atSign == -1) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[7], new String[]{service, name});
            }

            name = name.replace('@', '/');

            String host = name.substring(atSign + 1);

            // Strips a trailing ":port" from the host; index > 0 leaves a colon at position 0
            // untouched.
            int index = host.lastIndexOf(':');
            if (index > 0) {
                host = host.substring(0, index);
            }

            this.debug.out(5, strings[19] + host);

            Config cfg = null;
            try {
                cfg = Config.getInstance();
            } catch (KrbException ke) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new String[]{ke.toString()});
            }

            // Lookup order: a mapping for the exact host, then the default realm, then a mapping
            // for the domain suffix, then the suffix upper-cased, or a config default when the
            // host has no dot.
            String realm = cfg.getDefault(host, strings[9]);

            if (realm == null) {
                realm = getDefaultRealm();
            }

            if (realm == null) {
                String suffix = null;
                this.debug.out(5, strings[5]);

                int dotIndex = host.indexOf('.');
                if (dotIndex != -1) {
                    suffix = host.substring(dotIndex);
                }

                if (suffix != null) {
                    this.debug.out(5, strings[16] + suffix);

                    realm = cfg.getDefault(suffix, strings[9]);

                    if (realm == null) {
                        this.debug.out(5, strings[11]);
                        // For host "a.example.com" the suffix ".example.com" becomes realm
                        // "EXAMPLE.COM".
                        realm = suffix.substring(1).toUpperCase();
                    }
                }
                else {
                    this.debug.out(5, strings[6]);

                    realm = cfg.getDefault(strings[18], strings[13]);
                }

            }

            if (realm == null) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[8], new String[]{name});
            }

            this.debug.out(5, strings[20] + realm);

            name = name + "" + realm;
        }

        // Any OID other than the user, principal and host-based service types maps to name type 0.
        int nameType = oidToNameType(oid);
        try {
            this.principal = new PrincipalName(name, nameType);
        }
        catch (KrbException krbe) {
            I18NException.throwGSSException(GSSException.BAD_NAME, krbe.returnCode(), strings[21], new String[]{krbe.toString()});
        }
        catch (Exception ue) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[15], new String[]{ue.toString()});
        }
        this.debug.out(5, strings[10] + this.principal.toString());
    }

    public Oid getStringNameType()
    {
        if (this.principal == null) {
            return null;
        }
        try
        {
            // Any failure here, including a name type nameTypeToOid rejects, is swallowed and the
            // method returns null.
            int type = this.principal.getNameType();

            this.debug.out(5, strings[24] + type);

            return nameTypeToOid(type);
        }
        catch (Exception ignore) {
        }
        return null;
    }

    private static Oid nameTypeToOid(int type)
            throws GSSException
    {
        Oid oid = null;
        switch (type) {
            // Types 0 and 1 both map to NT_USER_NAME, so a name built with type 0 reports the
            // user-name OID.
            case 0:
            case 1:
                oid = GSSName.NT_USER_NAME;
                break;
            case 3:
                oid = GSSName.NT_HOSTBASED_SERVICE;
                break;
            default:
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, strings[0], new Integer[]{new Integer(type)});
        }

        return oid;
    }

    private static int oidToNameType(Oid oid) throws GSSException
    {
        int nameType = 0;
        // NT_USER_NAME and principalNameType map to 1, both host-based service OIDs map to 3, and
        // every other OID stays 0.
        if ((oid.equals(GSSName.NT_USER_NAME)) || (oid.equals(principalNameType)))
            nameType = 1;
        else if ((oid.equals(GSSName.NT_HOSTBASED_SERVICE)) || (oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)))
        {
            nameType = 3;
        }

        return nameType;
    }

    private String qualifyHostName(String fullName)
            throws GSSException
    {
        try
        {
            String atSign = new Character('@').toString();

            String hostName = null;
            String rest = null;

            // "service" alone is paired with the local host name; "service@host" is split at its
            // single '@'.
            int first = fullName.indexOf('@');

            if (first == -1) {
                hostName = InetAddress.getLocalHost().getHostName();

                rest = fullName;
            }
            else {
                if ((fullName.startsWith(atSign)) || (fullName.endsWith(atSign)))
                {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[30], new String[]{fullName, atSign});
                }

                // Safe to read first - 1 because the startsWith check has already rejected '@' at
                // position 0; a backslash before '@' is rejected.
                if (fullName.charAt(first - 1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[32], new String[]{fullName, atSign});
                }

                int second = fullName.indexOf('@', first + 1);
                if (second != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[28], new String[]{fullName, atSign});
                }

                hostName = fullName.substring(first + 1);

                rest = fullName.substring(0, first);
            }

            Config cfg = Config.getInstance();
            String trueName = null;
            // With DNS realm lookup on, a forward then reverse lookup replaces the host with its
            // canonical name; a lookup failure keeps the name as given.
            if (cfg.useDNS_Realm()) {
                try {
                    String address = InetAddress.getByName(hostName).getHostAddress();

                    trueName = InetAddress.getByName(address).getHostName();

                    this.debug.out(5, strings[31] + trueName);
                }
                catch (Exception e)
                {
                    this.debug.out(5, strings[27]);
                    trueName = null;
                }
            }
            else {
                trueName = null;
            }

            if (trueName != null) {
                hostName = trueName;
            }
            // Only the host is lower-cased; the service part keeps its case.
            return rest + atSign + hostName.toLowerCase();
        } catch (GSSException gsse) {
            // GSSExceptions pass through unchanged, so only other failures are reported as
            // FAILURE.
            throw gsse;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[29], new String[]{e.toString()});
        }return null;
    }

    String getRealm()
    {
        // Uses the principal's realm and falls back to the configured default realm; the result
        // may still be null.
        String realm = null;
        if (this.principal != null) {
            realm = this.principal.getRealmString();
        }
        if (realm == null) {
            realm = getDefaultRealm();
        }
        return realm;
    }

    PrincipalName getPrincipal()
    {
        return this.principal;
    }

    static String normalizeName(String fullName)
            throws GSSException
    {
        return toPrincipalName(fullName).toString();
    }

    static PrincipalName toPrincipalName(String fullName)
            throws GSSException
    {
        String fqdn = fullName;

        // A null name is replaced by strings[26] and then resolved as a host-based service.
        if (fqdn == null) {
            fqdn = strings[26];
        }

        return new KerberosNameElement(fqdn, GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
    }

    static String getDefaultRealm()
    {
        // Config errors are swallowed and yield null rather than an exception.
        Config cfg = null;
        try
        {
            cfg = Config.getInstance();
            try {
                return cfg.getDefaultRealm();
            } catch (KrbException ignore) {
            }
            return null;
        }
        catch (KrbException e)
        {
        }
        return null;
    }

    // Decodes an obfuscated string constant in place.
    private static String decodeString(char[] data)
    {
        int length = data.length;
        int i = 0;
        while (i < length)
        {
            // Each character is XORed with a key that cycles every five positions, and the array
            // is changed in place.
            data[i] = (char)(data[i] ^ (i % 5 == 0 ? 5 : i % 5 == 1 ? 103 : i % 5 == 2 ? 'z' : i % 5 == 3 ? 19 : 64));
            i++;
        }

        // Interning lets equal entries share one String instance.
        return new String(data).intern();
    }

    private static char[] xorChars(String s)
    {
        char[] c = s.toCharArray();

        int length = c.length;
        // Only single-character input is changed, by XOR with 64; any other length is returned
        // unchanged.
        if (length == 1) {
            c[0] ^= 64;
        }
        return c;
    }
}
