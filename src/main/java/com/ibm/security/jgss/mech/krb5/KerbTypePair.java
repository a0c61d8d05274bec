/*
 * Validates and holds a pair of integer encryption and checksum type codes, and converts each type
 * to and from a two-byte code. The constructor accepts only encryption types 2, 4 or 5 and
 * checksum types 6, 7, 8 or 9, and throws a GSSException with BAD_QOP for anything else. A static
 * typeNames table, indexed by type number, supplies names for toString, debug output and the name
 * lookups. The encode methods work on the stored instance types. The static decode methods turn
 * byte arrays back into type numbers and reject null, short or unknown codes.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

// This class represents a pair of encryption and checksum types.

// Includes constants and static methods for the encryption and checksum
// types, and for encoding and decoding them.

class KerbTypePair
{
  // Constants for encryption and checksum types.

  public static final int TYPE_ONE = 1;
  public static final int TYPE_TWO = 2;
  public static final int TYPE_THREE = 3;
  public static final int TYPE_FOUR = 4;
  public static final int TYPE_FIVE = 5;
  public static final int TYPE_SIX = 6;
  public static final int TYPE_SEVEN = 7;
  public static final int TYPE_EIGHT = 8;
  public static final int TYPE_NINE = 9;

  /**
   * These share their values with TYPE_FIVE and TYPE_EIGHT, which are the values
   * getDefaultEncryptType and getDefaultChecksumType return.
   */
  public static final int ALIAS_FIVE = 5;
  public static final int ALIAS_EIGHT = 8;


  // Key lengths.

  static final int KEY_LENGTH = 2;

  // checksum lengths.

  static final int CHECK_LENGTH = 2;

  // Data members.

  private int encryptType, checksumType;

  // Debugging.

  private static final Debug debug = new Debug();

  // Type names, indexed by type.

  private static final String [] typeNames;

  // Message strings.

  private static final String [] strings = 
  {
     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),

     decodeString
     (
      decodeChars
      (
       ""
      )
     ),
  };

  // static initializer.

  static
  {
    // Ten entries let the type constants 1 through 9 index the table directly, with index 0 left
    // for a non-type entry.
    typeNames = new String[10];

    // Static initializers run in textual order, so the strings array is already filled here;
    // moving this block above the strings declaration would make this line throw a
    // NullPointerException.
    typeNames[0] = strings[7];
    typeNames[1] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[2] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[3] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[4] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[5] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[6] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[7] = decodeString
    (
     decodeChars
     (
      "")
    );
    typeNames[8] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
    typeNames[9] = decodeString
    (
     decodeChars
     (
      ""
     )
    );
  }

  // Constructor.

  public KerbTypePair(int encrypt, int checksum)
    throws
      GSSException
  {
    // This function checks for validity of the pair.

    // Fill in the key pair from the encrypt and checksum arguments.

    if (isValidEncryptType(encrypt) == false)
    {
      // Both checks run before any field is assigned, so a rejected pair never yields an object;
      // the message gets the offending number as its only argument.
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[8],
       new Integer[] { new Integer(encrypt) }
      );
    }

    if (isValidChecksumType(checksum) == false)
    {
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[10],
       new Integer[] { new Integer(checksum) }
      );
    }

    // The fields are set only after both checks pass, which keeps both values inside the 0 to 9
    // range that the typeNames lookups below depend on.
    encryptType = encrypt;
    checksumType = checksum;

    debug.out(11,strings[11] + typeNames[encrypt] + 
    strings[9] + typeNames[checksum]);
  }

  public int getEncryptType()
  {
     return encryptType;
  }

  public int getChecksumType()
  {
     return checksumType;
  }

  public String toString()
  {
    PropertyResource r = PropertyResource.getGeneralInstance();

    // Indexing without a bounds check is sound because the constructor admits only values from 2
    // to 9.
    String encrypt = typeNames[encryptType];
    String checksum = typeNames[checksumType];

    return r.getFormattedString(strings[1],new String[]{encrypt,checksum});
  }

  public static String getTypeName(int type)
  {
    // A number passes if it is valid as either kind, so 6 yields a checksum name and 5 an
    // encryption name. Any other number, for example 3 or 42, goes to the resource lookup instead
    // and never indexes typeNames.
    if (isValidChecksumType(type) == false && isValidEncryptType(type) == false)
    {
      PropertyResource r = PropertyResource.getGeneralInstance();

      return r.getString(strings[7]);
    }

    return typeNames[type];
  }

  public int getDefaultEncryptType()
  {
     return TYPE_FIVE;
  }

 public int getDefaultChecksumType()
 {
    return TYPE_EIGHT;
 }

  public static boolean isValidEncryptType(int encrypt)
  {
    // Only 2, 4 and 5 pass, and the constructor and encryptTypeName both rely on this.
    return encrypt == TYPE_FIVE || encrypt == TYPE_TWO || encrypt == TYPE_FOUR;
  }

  public static boolean isValidChecksumType(int checksum)
  {
    return checksum == TYPE_EIGHT || checksum == TYPE_SIX || checksum == TYPE_SEVEN ||
          checksum == TYPE_NINE;
  }

  // Package access methods for getting type names as String objects.

  public static String encryptTypeName(int type)
  {
    // An invalid type returns strings[0] with the number appended instead of throwing, so type 3
    // yields strings[0] followed by "3".
    if (isValidEncryptType(type))
      return typeNames[type];

    else
      return strings[0] + 
      type;
  }

  public String getEncryptName()
  {
    return encryptTypeName(encryptType);
  }

  public static String checksumTypeName(int type)
  {
    // This mirrors encryptTypeName but uses strings[14] as the prefix for an unknown checksum
    // type.
    if (isValidChecksumType(type))
      return typeNames[type];

    else
      return(strings[14]+type);
  }

  public String getChecksumName()
  {
    return checksumTypeName(checksumType);
  }


  // Package access methods for encoding and decoding key and checksum types.

  byte [] encodeEncryptType()
    throws
      GSSException
  {
    // The first byte carries the type and the second is always zero for encryption types: 2
    // becomes {0x00,0x00}, 4 becomes {0x11,0x00} and 5 becomes {0x04,0x00}.
    byte [] code = new byte[KEY_LENGTH];
    code[1] = 0;

    switch (encryptType)
    {
      case TYPE_ONE: code[0] = 0x01;

        break;

      case TYPE_TWO:

        code[0] = 0x00;

        break;

      case TYPE_THREE:

        code[0] = 0x02;

        break;

      case TYPE_FOUR:

        code[0] = 0x11;

        break;

      case TYPE_FIVE:

        code[0] = 0x04;

        break;

      default:

        I18NException.throwGSSException
        (
         GSSException.BAD_QOP,
         0,
         strings[8],
         new Integer[] { new Integer(encryptType) }
        );

        break;
    }

    // The type number is logged first and the raw two bytes second.
    debug.out(11,strings[12] + encryptType + strings[15]);
    debug.out(11,code);

    return code;
  }

  static int decodeEncryptType(byte [] code)
    throws
      GSSException
  {
    int type = -1;

    if (code == null)
      I18NException.throwGSSException(GSSException.BAD_QOP,0,strings[6]);

    // Only the first two bytes are examined, so a longer array passes this check and any trailing
    // bytes are ignored.
    if (code.length < KEY_LENGTH)
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[3],
       new Integer[]
       {
        new Integer(code.length),
        new Integer(KEY_LENGTH),
       }
      );

    // Check both key bytes...

    if (code[1] != 0)
      I18NException.throwGSSException(GSSException.BAD_QOP,0,strings[13],
      new String[] { Byte.toString(code[0])+Byte.toString(code[1]) });

    // This reverses encodeEncryptType. For example, {0x11,0x00} passes the zero check on the
    // second byte and decodes to TYPE_FOUR.
    switch (code[0])
    {
      case 0x00: type = TYPE_TWO;

        break;

      case 0x01: type = TYPE_ONE;

        break;

      case 0x02: type = TYPE_THREE;

        break;

      case 0x04: type = TYPE_FIVE;

        break;

      case 0x11: type = TYPE_FOUR;

        break;

      default:

        I18NException.throwGSSException
        (
         GSSException.BAD_QOP,
         0,
         strings[13],
         new String[] { Byte.toString(code[0])+Byte.toString(code[1]) }
        );

        break;
    }

    debug.out(11,strings[12]+type+strings[2]);
    debug.out(11,code);

    return type;
  }

  byte [] encodeChecksumType()
    throws
      GSSException
  {
    // Type 8 becomes {0x02,0x00}, type 6 becomes {0x00,0x00}, type 7 becomes {0x10,0x00}, and type
    // 9 becomes {0xFF,0xFF}.
    byte [] code = new byte[KEY_LENGTH];

    if (checksumType == TYPE_EIGHT)
    {
      code[0] = 0x02;
      code[1] = 0;
    }

    else if (checksumType == TYPE_SIX)
    {
      code[0] = 0x00;
      code[1] = 0;
    }

    else if (checksumType == TYPE_SEVEN)
    {
      code[0] = 0x10;
      code[1] = 0;
    }

    else if (checksumType == TYPE_NINE)
    {
      // Java bytes are signed, so -1 is stored as the bit pattern 0xFF; decodeChecksumType
      // compares against (byte) 0xFF to match it.
      code[0] = -1;
      code[1] = -1;
    }

    else
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[10],
       new Integer[] { new Integer(checksumType)}
      );

    debug.out(11,strings[4] + checksumType + strings[15]);
    debug.out(11,code);

    return code;
  }

  static int decodeChecksumType(byte [] code)
    throws
      GSSException
  {
    int checksumType = -1;

    if (code == null)
      I18NException.throwGSSException(GSSException.BAD_QOP,0,strings[6]);

    if (code.length < KEY_LENGTH)
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[3],
       new Integer[]
       {
        new Integer(code.length),
        new Integer(KEY_LENGTH),
       }
      );

    // Both bytes must match exactly. There is no separate check that the second byte is zero
    // because type 9 uses a nonzero second byte. For example, {0x10,0x00} yields 7, while
    // {0x10,0x01} throws with strings[5].
    if ((code[0] == 0x02) && code[1] == 0x00)
      checksumType = TYPE_EIGHT;

    else if ((code[0] == 0x00) && code[1] == 0x00)
      checksumType = TYPE_SIX;

    else if ((code[0] == 0x10) && code[1] == 0x00)
      checksumType = TYPE_SEVEN;

    else if ((code[0] == (byte) 0xFF) && (code[1] == (byte) 0xFF))
      checksumType = TYPE_NINE;

    else
      I18NException.throwGSSException
      (
       GSSException.BAD_QOP,
       0,
       strings[5],
       new String[] { Byte.toString(code[0])+Byte.toString(code[1]) }
      );

    debug.out(11,strings[4] + checksumType + strings[2]);
    debug.out(11,code);

    return checksumType;
  }

  // Decoding of the message strings.

  private static char [] decodeChars(String s)
  {
    // toCharArray returns a new array, so the in-place changes made here and in decodeString never
    // touch the literal.
    char [] chars = s.toCharArray();

    // A one-character input gets an extra XOR with 0x13 before decodeString runs; inputs of any
    // other length pass through unchanged.
    if (chars.length == 1)
      chars[0] ^= 0x13;

    return chars;
  }

  private static String decodeString(char [] chars)
  {
    // Each character is XORed in place with one of five keys, chosen by its position mod 5, so the
    // key sequence repeats every five characters.
    for (int index=0; index<chars.length; index++)
    {
      int key;

      switch (index % 5)
      {
        case 0: key = 77;

          break;

        case 1: key = 63;

          break;

        case 2: key = 65;

          break;

        case 3: key = 123;

          break;

        default: key = 19;

          break;
      }

      chars[index] = (char) (chars[index] ^ key);
    }

    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
}
