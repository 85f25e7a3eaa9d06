package com.renvaren.tgv.lib;

/**
 * Every method discards its arguments, so nothing is logged. Callers still build their message
 * strings.
 */
public final class TGVLog
{
  /**
   * Returns a string containing the current thread.
   */
  private static String getThreadPrefix()
  {
    return "Thread=" + Thread.currentThread().getName() + " ";
  }

  public static void d(String resourceName, String utilMessage)
  {
  }

  public static void e(String resourceName, String utilMessage)
  {
  }

  public static void v(String resourceName, String utilMessage)
  {
  }

  public static void i(String resourceName, String utilMessage)
  {
  }

  public static void w(String resourceName, String utilMessage, Throwable exception)
  {
  }

  public static void w(String resourceName, String utilMessage)
  {
  }

  public static void w(String resourceName, Throwable exception)
  {
  }

}
