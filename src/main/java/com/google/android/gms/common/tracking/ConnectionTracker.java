/*
 * A process-wide singleton that wraps bindService and unbindService. bind uses the context's class
 * name as the name and goes through bindNamed to bindServiceChecked. That method refuses to bind
 * when the intent names an explicit component whose package is stopped. The attempt hooks have
 * empty bodies, and unbind passes straight to the context.
 */
package com.google.android.gms.common.tracking;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import com.google.android.gms.common.util.PackageUtils;

import java.util.Collections;
import java.util.List;

public class ConnectionTracker
{
  private static final Object lock = new Object();
  private static boolean initialized = false;
  private static volatile ConnectionTracker instance = null;
  /**
   * All four list fields point to this single immutable empty list, so any add on them throws
   * UnsupportedOperationException.
   */
  private final List<String> serviceNames = Collections.EMPTY_LIST;
  private final List<String> activeServices;
  private final List<String> pendingServices;
  private final List<String> stoppedServices;
  
  private ConnectionTracker()
  {
    activeServices = serviceNames;
    pendingServices = activeServices;
    stoppedServices = pendingServices;
  }
  
  /**
   * Double-checked locking: the outer test skips the lock once an instance exists, and the
   * volatile field ensures other threads see a fully built instance.
   */
  public static ConnectionTracker getInstance()
  {
    if (instance == null) {
      synchronized (lock)
      {
        if (instance == null) {
          instance = new ConnectionTracker();
        }
      }
    }
    return instance;
  }
  
  @SuppressLint({"UntrackedBindService"})
  private static boolean bindServiceChecked(Context context, String name, Intent intent, ServiceConnection connection, int flags, boolean checkStopped)
  {
    // Only intents with an explicit component are checked. Implicit intents go straight to
    // bindService. A stopped target logs a warning and returns false without binding.
    if (checkStopped && intent.getComponent() != null && PackageUtils.isPackageStopped(context, intent.getComponent().getPackageName()))
    {
      Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
      return false;
    }
    return context.bindService(intent, connection, flags);
  }
  
  public void onBindAttempt(Context context, ServiceConnection connection, String name, Intent intent) {}
  
  public void onUnbindAttempt(Context context, ServiceConnection connection) {}
  
  @SuppressLint({"UntrackedBindService"})
  public void unbind(Context context, ServiceConnection connection)
  {
    context.unbindService(connection);
  }
  
  public boolean bind(Context context, Intent intent, ServiceConnection connection, int flags)
  {
    // The name passed on is the runtime class of the context, for example a particular Activity
    // subclass.
    return bindNamed(context, context.getClass().getName(), intent, connection, flags);
  }
  
  public boolean bindNamed(Context context, String name, Intent intent, ServiceConnection connection, int flags)
  {
    return bindServiceChecked(context, name, intent, connection, flags, true);
  }
}
