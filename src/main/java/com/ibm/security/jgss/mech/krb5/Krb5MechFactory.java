/*
 * Holds the Kerberos v5 mechanism Oid and a Provider named after this class. Both are made once,
 * when the class loads, and every call returns the same object.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

// The Kerberos v5 mechanism: its Oid and the provider that offers it.

class Krb5MechFactory
{
  private static final Oid krb5Oid;

  private static final Provider krb5Provider =
    new Provider(Krb5MechFactory.class.getName(), 1.0, Krb5MechFactory.class.getName()) {};

  static
  {
    try
    {
      krb5Oid = new Oid("1.2.840.113554.1.2.2");
    }

    catch (GSSException e)
    {
      // Oid's constructor declares GSSException, which a static initializer cannot throw, so it is
      // wrapped and loading the class fails.
      throw new ExceptionInInitializerError(e);
    }
  }

  static Oid getKrb5Oid()
  {
    return krb5Oid;
  }

  static Provider getKrb5Provider()
  {
    return krb5Provider;
  }
}
