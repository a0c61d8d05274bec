package com.ibm.security.krb5;

import java.security.PrivilegedAction;

// Get the debug setting: the system property named after Krb5Debug's class.

class ConfigPropertyAction
  implements
    PrivilegedAction
{
  public Object run()
  {
    return System.getProperty(Krb5Debug.class.getName());
  }
}
