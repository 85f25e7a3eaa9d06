/*
 * Holds at most one value per native context number from getAlienContext, so each calling context
 * gets its own instance. A context of 0 throws for every operation, and putInstance also throws
 * when that context already has one, so removeInstance must come before a replacement.
 */
package com.renvaren.tgv.lib;

import java.util.Hashtable;

public class TGVInstanceManager<V>
{
  // Hashtable mapping the aliencontexts to the instances
  private Hashtable<Integer, V> instanceMap = new Hashtable<Integer, V>();

  public V getInstance()
  {
    int context = getAlienContext();

    if (context == 0)
    {
      throw new TGVRuntimeException("Thread context error");
    }

    return instanceMap.get(context);
  }

  public void putInstance(V instance)
  {
    int context = getAlienContext();

    if ((context == 0) || (instanceMap.get(context) != null))
    {
      throw new TGVRuntimeException("Thread context error");
    }

    instanceMap.put(context, instance);
  }

  public void removeInstance()
  {
    int context = getAlienContext();

    if (context == 0)
    {
      throw new TGVRuntimeException("Thread context error");
    }

    instanceMap.remove(context);
  }

  /* Native methods */
  private static native int getAlienContext();
}
