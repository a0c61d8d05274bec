package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.internal.Authenticator;

// The key of an authenticator in a slot of a replay cache: the name of the
// cache and the time of the authenticator.

class AuthenticatorKey
{
  private String cacheName;
  private long time;

  AuthenticatorKey(ReplayCache cache, Authenticator authenticator)
  {
    cacheName = cache.getName();
    time = authenticator.getTime().getTime();
  }

  public boolean equals(Object o)
  {
    return o instanceof AuthenticatorKey && ((AuthenticatorKey) o).cacheName.equals(cacheName) &&
           ((AuthenticatorKey) o).time == time;
  }

  public int hashCode()
  {
    return cacheName.hashCode()*31 + Long.hashCode(time);
  }

  public String toString()
  {
    return cacheName + ':' + time;
  }
}
