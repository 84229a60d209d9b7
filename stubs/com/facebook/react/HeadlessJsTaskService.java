// Stand-in for React Native's HeadlessJsTaskService (the host framework is not on the JVM): it
// hands the task of getTaskConfig to the JavaScript task registered under its key, then stops.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  private static PowerManager.WakeLock wakeLock;

  protected abstract HeadlessJsTaskConfig getTaskConfig(Intent intent);

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      HeadlessJsTaskConfig config = getTaskConfig(intent);
      if (config != null) {
        ((ReactApplication) getApplication()).getReactNativeHost().getReactContext()
            .runHeadlessTask(config.getTaskKey(), config.getData());
      }
    } finally {
      releaseWakeLock();
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Holds a partial wake lock until the task has run. */
  public static synchronized void acquireWakeLockNow(Context context) {
    if (wakeLock != null && wakeLock.isHeld()) return;
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getName());
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  private static synchronized void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }
}
