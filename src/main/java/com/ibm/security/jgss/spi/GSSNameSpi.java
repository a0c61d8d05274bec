/*
 * What a mechanism's name element answers: its provider, mechanism Oid and string name type,
 * equality, anonymity and exported bytes.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

// A mechanism's element of a GSS name.

public interface GSSNameSpi
{
  Provider getProvider();

  boolean equals(GSSNameSpi name) throws GSSException;

  byte [] export() throws GSSException;

  Oid getMechanism();

  Oid getStringNameType();

  boolean isAnonymousName();
}
