/*
 * Foreground service that keeps the order stream running while no screen is open. Each start marks
 * the service running, goes foreground with a notification that shows lastStatus, and asks
 * OrderStreamRuntime to resume the saved stream; START_STICKY asks Android to restart it.
 * updateStatus keeps its text in a static field, so the text also reaches a later start, and it
 * reposts the notification only while the service runs.
 */
package com.ixsatec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps the order stream listening while no screen is open. */
public class PrintStationService extends Service {
  private static final String CHANNEL_ID = "print-station";
  private static final int NOTIFICATION_ID = 1;

  /**
   * Volatile, so text written from any thread is seen by the next notification build.
   */
  private static volatile String lastStatus = "Listening for orders";
  /**
   * Set on start and cleared on destroy; updateStatus reads it to decide whether to repost.
   */
  private static volatile boolean running;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    running = true;
    startForeground(NOTIFICATION_ID, buildNotification(this));
    // Android restarts a sticky service with a null intent; either way the saved stream resumes.
    OrderStreamRuntime.get().startFromPrefs(this);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Shows the text in the listening notification; a later start shows it too. */
  public static void updateStatus(Context context, String text) {
    lastStatus = text;
    // While not running, the text is only stored for the next start.
    if (!running) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The same id as startForeground, so this replaces the shown notification instead of adding
    // one.
    manager.notify(NOTIFICATION_ID, buildNotification(context));
  }

  private static Notification buildNotification(Context context) {
    Notification.Builder builder;
    // Channels exist from API 26; calling createNotificationChannel again with the same id is
    // allowed, so each build may call it.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    return builder
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(lastStatus)
        .setOngoing(true)
        .build();
  }
}
