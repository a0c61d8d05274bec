package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;

// The messages of the library, by key. There is no message text to ship: the
// message of a key is the key itself.

public class PropertyResource
{
  private static final PropertyResource general = new PropertyResource();

  public static PropertyResource getGeneralInstance()
  {
    return general;
  }

  public String getString(String key)
  {
    return key;
  }

  public String getFormattedString(String key, Object [] args)
  {
    return MessageFormat.format(getString(key), args);
  }
}
