package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

// Get the value as a boolean, but with a default value of false.

class BooleanPropertyAction
  implements
    PrivilegedAction
{
  private static final String strings = decodeString
  (
   "".toCharArray()
  );

  public Object run()
  {
     return new Boolean(Boolean.getBoolean(strings));
  }

  // Decoding of the property name.

  private static String decodeString(char [] chars)
  {
    for (int index=0; index<chars.length; index++)
    {
      int key;

      switch (index % 5)
      {
        case 0: key = 28;

          break;

        case 1: key = 96;

          break;

        case 2: key = 36;

          break;

        case 3: key = 127;

          break;

        default: key = 92;

          break;
      }

      chars[index] = (char) (chars[index] ^ key);
    }

    return new String(chars).intern();
  }
}
