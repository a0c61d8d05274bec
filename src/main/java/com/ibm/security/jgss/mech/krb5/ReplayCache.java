package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

// This is the cache of Authenticators for the GSS mech_krb provider.

class ReplayCache
{
  private static final HashMap replayCaches = new HashMap();
  private String cacheName = null;

  // Replay cache initialization and associated fields.

  private int head, purgeThreshold, slotDuration, slotCount;

  private long baseTime, latestTime;

  private HashMap [] buckets;

  // Persistence thread

  private static ReplayCacheCleaner cleaner;

  // Debugging

  private static Debug debug = new Debug();

  // Message strings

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

  // The integer clockSkew is the seconds before/after the time in the
  // authenticator when it will be accepted. It defaults to 300 seconds.

  private static int clockSkew;

  // Static initializer.

  static
  {
    // Fill in the purge interval from the clock skew from the config file.

    try
    {
      Config cfg = Config.getInstance();

      clockSkew = cfg.getDefaultIntValue
      (
       decodeString(decodeChars("")),
       decodeString(decodeChars(""))
      );

      // The default clock skew is 5 minutes.
      if (clockSkew == Integer.MIN_VALUE)
        clockSkew = 5*60;
    }

    catch (KrbException e) 
    { 
      clockSkew = 5*60;                // Seconds. 
    }

    // Create and start the cleaner for persistence.

    boolean noReplay = false;

    try
    {
      PrivilegedAction action = new BooleanPropertyAction();

      noReplay = ((Boolean) AccessController.doPrivileged(action)).booleanValue();
    }

    catch (Exception e)
    {
      noReplay = false;
    }

    cleaner = new ReplayCacheCleaner(clockSkew*2);  // Sync'ed Hashtable

    if (noReplay == false)
    {
      cleaner.setPriority(Thread.currentThread().getPriority()-1);
      cleaner.setDaemon(true);
      cleaner.start();
    }

    else
      cleaner.noThread = true;
  }

  private ReplayCache(String cache)
  {
    cacheName = cache;

    // Set up the RC for the authenticators.

    head          = 0;
    purgeThreshold= 10000;             // Milliseconds
    slotDuration  = 5*1000;            // Milliseconds: 5 second slots
    double x = (clockSkew*2*1000.0) / slotDuration + 2;
    slotCount     = (clockSkew*2*1000)/slotDuration + 2; // 122
    if (x > slotCount)
      slotCount++;
    buckets       = new HashMap [slotCount];

    // Add the cache to the table of replay caches.

    replayCaches.put(cache, this); 

    debug.out(4, strings[5]+slotCount);
  }

  static ReplayCache getCache(String cache)
    throws GSSException
  {
    if (cache == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, 
      strings[4]);

    ReplayCache rc = (ReplayCache) replayCaches.get(cache);

    if (rc == null)
      rc = new ReplayCache(cache);

    return rc;
  }

  void setLatestTime(KerberosTime time)
  {
    latestTime = time.getTime();
  }

  // False means it is not a replay.

  boolean checkReplay(Authenticator authenticator)
    throws GSSException
  {
    if (authenticator == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, 
      strings[16]);

    debug.out(4, strings[12] +
    authenticator.getTime().getTime() + strings[8] + latestTime);

    // Record the access time with the cleaner thread.

    if (cleaner.noThread == false)
      registerCleaner();

    // If the base time for the cache has not been set yet, set it from the
    // latest time minus the clock skew, and put the first authenticator into
    // the slot counted from the head. Time is in milliseconds.

    if (baseTime == 0)
    {
      baseTime = latestTime - clockSkew*1000;

      debug.out(4, strings[14] + baseTime);

      head = 0;
      long firstDelta = authenticator.getTime().getTime()-baseTime;

      // An authenticator outside the window of the cache cannot be placed in
      // a slot; it is rejected.

      if (firstDelta < 0 || firstDelta/slotDuration >= slotCount)
        return true;

      int whichSlot = (int) 
          (
           firstDelta/slotDuration
          );

      debug.out(4, strings[10] + 
      authenticator.getTime().getTime() + strings[6] + whichSlot+"");

      // Initialize the specific slot and add the authenticator as an entry;
      // then return false.

      buckets[whichSlot] = new HashMap();
      buckets[whichSlot].put(new AuthenticatorKey(this, authenticator),authenticator);

      return(false);
    }

    // If the base time has fallen far enough behind, purge some slots. 

    long time = latestTime - clockSkew*1000 - baseTime;

    debug.out(4, strings[11] + time + 
    strings[7] + time/slotDuration);

    if (time >= purgeThreshold)
      purgeSlots((int) (time/slotDuration));

    debug.out(4, strings[15] + 
    authenticator.getTime().getTime());

    // Recompute delta time (milliseconds). This is the time of the 
    // authenticator minus the base time. Then the slot number is the slot
    // for the head, plus the delta time divided by the slot width. Slots
    // wrap around when they reach the end. Then compute a key, and add or
    // find and compare the authenticators for the slot. 

    long deltaTime = authenticator.getTime().getTime() - baseTime;

    // An authenticator outside the window of the cache cannot be placed in
    // a slot; it is rejected.

    if (deltaTime < 0 || deltaTime/slotDuration >= slotCount)
      return true;

    int slot = (head + (int) (deltaTime/slotDuration)) % slotCount;
    AuthenticatorKey key = new AuthenticatorKey(this, authenticator);
    debug.out(4, strings[13] + slot + 
    strings[9] + deltaTime);

    // Check for an existing bucket.

    if (buckets[slot] != null)
    {
      // Check the key.

      if (buckets[slot].containsKey(key))
      {
        debug.out(4, strings[17] + key);

        Authenticator auth = (Authenticator) buckets[slot].get(key);

        // Convert the authenticators to byte arrays and compare them.

        byte [] auth1 = null;
        byte [] auth2 = null;
        try
        {
          auth1 = auth.asn1Encode();
          auth2 = authenticator.asn1Encode();
        }

        catch (Asn1Exception e)
        {
        }

        catch (IOException e)
        {
        }

        // Compare the byte arrays. Return true from checkReplay if they
        // are the same.

        if (Arrays.equals(auth1,auth2) == true)
        {
          debug.out(4, strings[17] + key);

          return true;         // Same authenticator: replay.
        }

        // No replay for a different authenticator with the same key.

        else
          return false;        // Different authenticators for the same key.
      }

      // Add the key and authenticator.

      else
        buckets[slot].put(key,authenticator);
    }

    // Initialize the slot and add the authenticator.

    else
    {
      buckets[slot] = new HashMap();
      buckets[slot].put(key,authenticator);
    }

    // No replay if this point is reached (the authenticator was not in the
    // replay cache).

    return(false);
  }

  String getName()
  {
    return cacheName;
  }

  private void registerCleaner()
  {
    cleaner.touch(cacheName,latestTime);
  }

  private void purgeSlots(final int numberSlots)
  {
    // If the number of slots purged is less than slotCount, those slots are
    // cleared and the head and base time are advanced by the number of slots
    // purged.

    int slotsToPurge;

    if (numberSlots >= slotCount)
      slotsToPurge = slotCount;

    else
      slotsToPurge = numberSlots;

    // Clear the slots.

    for (int index=0; index<slotsToPurge; index++)
    {
      int j = (head + index) % slotCount;

      if (buckets[j] != null)
      {
        debug.out(4, strings[1] + j + "");
        buckets[j].clear();
        buckets[j] = null;
      }
    }

    // If more slots are to be cleared than are there, then set the head at 0
    // and reset the base time. Otherwise, move the head and base time
    // forward.

    if (numberSlots >= slotCount)
    {
      baseTime = latestTime - clockSkew*1000; // Milliseconds
      head = 0;
      debug.out(4, strings[3] + baseTime);
    }

    else
    {
      baseTime += slotDuration*slotsToPurge;
      head = (head + slotsToPurge) % slotCount;
      debug.out(4, strings[0] + head + 
      strings[2] + baseTime);
    }
  }

  // Package access methods for ReplayCacheCleaner.

  static Debug getDebug()
  {
    return debug;
  }

  static HashMap getCaches()
  {
    return replayCaches;
  }

  static HashMap [] getBuckets(ReplayCache r)
  {
    return r.buckets;
  }

  // Decoding of the message strings.

  private static char [] decodeChars(String s)
  {
    char [] chars = s.toCharArray();

    if (chars.length == 1)
      chars[0] ^= 0x1d;

    return chars;
  }

  private static String decodeString(char [] chars)
  {
    for (int index=0; index<chars.length; index++)
    {
      int key;

      switch (index % 5)
      {
        case 0: key = 47;

          break;

        case 1: key = 19;

          break;

        case 2: key = 127;

          break;

        case 3: key = 35;

          break;

        default: key = 29;

          break;
      }

      chars[index] = (char) (chars[index] ^ key);
    }

    return new String(chars).intern();
  }
}
