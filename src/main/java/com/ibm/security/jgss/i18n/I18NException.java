/*
 * Builds a GSSException, IllegalArgumentException or UnsupportedOperationException from a message
 * key and throws it. The key's message comes from PropertyResource, formatted with MessageFormat
 * and any arguments. The short overloads pass null arguments.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

// Raises the library's exceptions with the message of a key.

public class I18NException
{
  public static void throwGSSException(int major, int minor, String key)
    throws GSSException
  {
    throwGSSException(major, minor, key, null);
  }

  public static void throwGSSException(int major, int minor, String key, Object [] args)
    throws GSSException
  {
    // None of these methods returns normally; each one ends by throwing.
    throw new GSSException(major, minor, PropertyResource.getGeneralInstance().getFormattedString(key, args));
  }

  public static void throwIllegalArgumentException(String key)
  {
    throwIllegalArgumentException(key, null);
  }

  public static void throwIllegalArgumentException(String key, Object [] args)
  {
    throw new IllegalArgumentException(PropertyResource.getGeneralInstance().getFormattedString(key, args));
  }

  public static void throwUnsupportedOperationException(String key)
  {
    // Unlike the other methods, this one uses getString, so the key is never run through
    // MessageFormat.
    throw new UnsupportedOperationException(PropertyResource.getGeneralInstance().getString(key));
  }
}
