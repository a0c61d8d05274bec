package com.ibm.security.jgss.mech.krb5;

import java.util.Enumeration;
import java.util.Hashtable;

// Data members for the persistent cache cleaner thread.

class ReplayCacheCleaner extends Thread
{
  long purgeInterval;
  Hashtable lastAccess = new Hashtable();

  boolean noThread;

  // Message strings

  private static final String [] strings =
  {
     decodeString
     (
      "".toCharArray()
     ),

     decodeString
     (
      "".toCharArray()
     ),
  };

  // Constructor method.

  ReplayCacheCleaner(int interval)
  {
    purgeInterval = interval*1000;     // milliseconds
  }

  public synchronized void touch(String cache, long time)
  {
    lastAccess.put(cache,new Long(time));
  }

  public void run()
  {
    for (;;)
    {
      // Wait the required time.

      try
      {
        sleep(purgeInterval);
      }

      catch (InterruptedException e)
      {
      }

      // The cleaner just finished waiting.

      ReplayCache.getDebug().out
      (
       4,
       strings[0]
      );

      long curTime = System.currentTimeMillis();
      Enumeration enumer = lastAccess.keys();

      // Check to see if any of the replay caches in the lastAccess hashtable
      // have exceeded the limit.

      while (enumer.hasMoreElements())
      {
        String cache = (String) enumer.nextElement();

        // Get the Replay Cache from the replayCaches table.

        ReplayCache replayCache = (ReplayCache)
        ReplayCache.getCaches().get(cache);

        synchronized (replayCache)
        {
          // Check for the last access to the cache.

          if ((curTime-((Long) lastAccess.get(cache)).longValue()) <
    	  purgeInterval/2)
    	    continue;

          ReplayCache.getDebug().out
          (
           4,
           strings[1]
          );

          // Clear all non-null slots.

          for (int index=0; index<ReplayCache.getBuckets(replayCache).length; index++)
          {
            if (ReplayCache.getBuckets(replayCache)[index] != null)
            {
              ReplayCache.getBuckets(replayCache)[index].clear();
              ReplayCache.getBuckets(replayCache)[index] = null;
            }
          }
        }
      }
    }
  }

  // Decoding of the message strings.

  private static String decodeString(char [] chars)
  {
    for (int index=0; index<chars.length; index++)
    {
      int key;

      switch (index % 5)
      {
        case 0: key = 122;

          break;

        case 1: key = 36;

          break;

        case 2: key = 108;

          break;

        case 3: key = 87;

          break;

        default: key = 90;

          break;
      }

      chars[index] = (char) (chars[index] ^ key);
    }

    return new String(chars).intern();
  }
}
