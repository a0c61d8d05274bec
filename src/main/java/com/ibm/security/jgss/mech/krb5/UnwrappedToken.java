package com.ibm.security.jgss.mech.krb5;

// The message that an unwrapped token held.

class UnwrappedToken
{
  private byte [] data;

  UnwrappedToken(byte [] data)
  {
    this.data = data;
  }

  byte [] getData()
  {
    return data;
  }
}
