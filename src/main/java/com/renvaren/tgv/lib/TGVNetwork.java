/*
 * Reports the device's active network to native code. queryNetworkInfo fetches and caches the
 * active NetworkInfo, and getNetworkType and getConnected answer only from that cache, so they
 * reflect the last query rather than the live state. Once registered, the broadcast receiver
 * refreshes the cache on each connectivity change and then notifies native code, which can read
 * the new values.
 */
package com.renvaren.tgv.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class TGVNetwork
{
  /**
   * Each network type is its own bit, so values can be tested as a mask; None is 0, and
   * getNetworkType returns exactly one of these, e.g. WiFi as 1 << 9 = 512.
   */
  public final static int 
    TGVNetworkType_None = 0, 
    TGVNetworkType_Unknown  = 1 << 0, 
    TGVNetworkType_Bluetooth = 1 << 1, 
    TGVNetworkType_Dummy    = 1 << 2, 
    TGVNetworkType_Ethernet = 1 << 3, 
    TGVNetworkType_Mobile   = 1 << 4, 
    TGVNetworkType_DUN      = 1 << 5, 
    TGVNetworkType_HiPri    = 1 << 6, 
    TGVNetworkType_MMS      = 1 << 7, 
    TGVNetworkType_SUPL     = 1 << 8, 
    TGVNetworkType_WiFi     = 1 << 9, 
    TGVNetworkType_WiMAX    = 1 << 10;

  // Debugging tag for Logging
  private static final String debugTag = "TGVNetwork.java";

  private Context            context;

  /**
   * Last result of queryNetworkInfo or the receiver; null means no active network or no query yet.
   */
  private NetworkInfo        networkInfo;

  /**
   * Looked up on the first query and reused afterwards.
   */
  private ConnectivityManager connectivityManager;

  /**
   * The cache starts empty, so the getters report no network until queryNetworkInfo or the
   * receiver fills it.
   */
  public TGVNetwork(Context aContext)
  {
    context = aContext;

    networkInfo = null;
    
    nativeInitTgvNetwork();
  }

  // Querys the network info subsystem
  public boolean queryNetworkInfo()
  {
    // Returns false without touching the cache when there is no context or no connectivity
    // service; true does not mean a network exists, since the active info may be null.
    if (context == null)
    {
      return false;
    }

    if (connectivityManager == null)
    {
      connectivityManager = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      if (connectivityManager == null)
      {
        TGVLog.d(debugTag, "queryNetworkInfo - connectivityManager==null");
        return false;
      }

    }
    
    // getActiveNetworkInfo returns null when no network is active, which getNetworkType reports as
    // TGVNetworkType_None.
    networkInfo = connectivityManager.getActiveNetworkInfo();
    
    return true;
  }

  // return network Type
  public int getNetworkType()
  {
    // Maps the cached Android type to one bit from the table above; any type not listed gives
    // TGVNetworkType_Unknown.
    int networkConnectionType;

    if (networkInfo == null)
    {
      networkConnectionType = TGVNetworkType_None;
      TGVLog.d(debugTag, "queryNetworkInfo - No active Network");
    }
    else
    {
      switch (networkInfo.getType())
      {
        case ConnectivityManager.TYPE_ETHERNET:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Ethernet");
          networkConnectionType = TGVNetworkType_Ethernet;
          break;
        }

        case ConnectivityManager.TYPE_WIFI:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiFi");
          networkConnectionType = TGVNetworkType_WiFi;
          break;
        }

        case ConnectivityManager.TYPE_WIMAX:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_WiMAX");
          networkConnectionType = TGVNetworkType_WiMAX;
          break;
        }

        case ConnectivityManager.TYPE_BLUETOOTH:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Bluetooth");
          networkConnectionType = TGVNetworkType_Bluetooth;
          break;
        }

        case ConnectivityManager.TYPE_MOBILE:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Mobile");
          networkConnectionType = TGVNetworkType_Mobile;
          break;
        }

        case ConnectivityManager.TYPE_DUMMY:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_Dummy");
          networkConnectionType = TGVNetworkType_Dummy;
          break;
        }

        case ConnectivityManager.TYPE_MOBILE_DUN:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_DUN");
          networkConnectionType = TGVNetworkType_DUN;
          break;
        }

        case ConnectivityManager.TYPE_MOBILE_HIPRI:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_HiPri");
          networkConnectionType = TGVNetworkType_HiPri;
          break;
        }

        case ConnectivityManager.TYPE_MOBILE_MMS:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_MMS");
          networkConnectionType = TGVNetworkType_MMS;
          break;
        }

        case ConnectivityManager.TYPE_MOBILE_SUPL:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Network Type_SUPL");
          networkConnectionType = TGVNetworkType_SUPL;
          break;
        }

        default:
        {
          TGVLog.d(debugTag, "queryNetworkInfo - Detected Unknown network Type!");
          networkConnectionType = TGVNetworkType_Unknown;
          break;
        }
      }
    }

    return networkConnectionType;
  }

  /**
   * Returns 1 when the cached network reports connected and 0 otherwise, including when nothing is
   * cached.
   */
  public int getConnected()
  {
    boolean isNetworkConnected = false;

    if (networkInfo != null)
    {
      isNetworkConnected = networkInfo.isConnected();
    }

    return isNetworkConnected ? 1 : 0;
  }
  
  // BroadcastReceiver to receive system network state change events
  private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The extra describes the network whose state changed, which need not be the active one, so
      // the active network is queried and the extra is used only when that query fails.
      if (!queryNetworkInfo())
      {
        networkInfo = (NetworkInfo)intent.getParcelableExtra(
                            ConnectivityManager.EXTRA_NETWORK_INFO);
      }

      // Native code is told only after the cache is updated, so reads it makes in response see the
      // new state.
      nativeInformNetworkStateChange();
    }
  };

  // Registers the Network State Broadcast Receiver
  public void registerNetworkStateBroadcastReceiver()
  {
    IntentFilter intentFilter;
    intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(mConnReceiver, intentFilter);
  }

  // UnRegisters the Network State Broadcast Receiver
  public void unregisterNetworkStateBroadcastReceiver()
  {
    // Android throws IllegalArgumentException if the receiver is not currently registered, so this
    // belongs after registerNetworkStateBroadcastReceiver.
    context.unregisterReceiver(mConnReceiver);
  }

  /* Native Methods */
  private native void nativeInitTgvNetwork();
  
  private native void nativeInformNetworkStateChange();

}
