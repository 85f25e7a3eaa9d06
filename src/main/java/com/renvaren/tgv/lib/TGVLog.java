/*
 * Logging facade whose methods all have empty bodies, so every TGVLog call in the library discards
 * its tag, message and exception; getThreadPrefix builds a "Thread=<name> " prefix.
 */
package com.renvaren.tgv.lib;

public final class TGVLog
{
  /**
   * Returns a string containing the current thread.
   */
  private static String getThreadPrefix()
  {
    return "Thread=" + Thread.currentThread().getName() + " ";
  }

  public static void d(String tag, String msg)
  {
  }

  public static void e(String tag, String msg)
  {
  }

  public static void v(String tag, String msg)
  {
  }

  public static void i(String tag, String msg)
  {
  }

  public static void w(String tag, String msg, Throwable exception)
  {
  }

  public static void w(String tag, String msg)
  {
  }

  public static void w(String tag, Throwable exception)
  {
  }

}
