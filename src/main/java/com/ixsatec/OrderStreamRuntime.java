/*
 * Keeps one process-wide Server-Sent Events connection to an order stream and passes its notes to
 * UI listeners, or to a headless print service when no UI is active. ensureStarted and
 * startFromPrefs record the URL and key and call restartLocked, which bumps a generation counter
 * and starts a thread running runOrderStream; a loop whose captured generation no longer matches
 * exits, so stop and each restart retire older loops. The reader parses event and data lines,
 * publish queues each note, and flushUiEvents delivers the queue to listeners, retrying on the
 * main thread a second later if a listener throws. Fields under lock are shared between callers
 * and the stream thread.
 */
package com.ixsatec;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Owns the SSE socket for the foreground activity and headless print tasks. */
public final class OrderStreamRuntime {
  private static final String TAG = "OrderStreamRuntime";
  /**
   * Single shared instance, reached through get.
   */
  private static final OrderStreamRuntime INSTANCE = new OrderStreamRuntime();

  public interface Listener {
    /** kind is open, event, wait, or error. */
    void onStreamNote(String kind, String event, String data, String message);
  }

  /**
   * Guards activeUrl, activeApiKey, streamThread, streamConnection and the pending queue.
   */
  private final Object lock = new Object();
  private final ArrayDeque<StreamNote> pendingUiEvents = new ArrayDeque<>();
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Each restart or stop increments this; a stream loop captures its value and stops reconnecting
   * once it differs.
   */
  private final AtomicInteger generation = new AtomicInteger(0);
  /**
   * While true, order events are not handed to the headless print service.
   */
  private final AtomicBoolean uiActive = new AtomicBoolean(false);
  /**
   * Keeps at most one delayed retry flush posted.
   */
  private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
  private final AtomicBoolean streamOpen = new AtomicBoolean(false);

  private String activeUrl;
  private String activeApiKey;
  private Thread streamThread;
  private HttpURLConnection streamConnection;
  /**
   * Application context set by attach; while null, maybeStartHeadlessPrint does nothing.
   */
  private Context appContext;

  private OrderStreamRuntime() {}

  public static OrderStreamRuntime get() {
    return INSTANCE;
  }

  public void attach(Context context) {
    appContext = context.getApplicationContext();
  }

  public void setUiActive(boolean active) {
    uiActive.set(active);
    // Activating delivers notes that queued while no UI was showing, provided listeners exist.
    if (active) flushUiEvents();
  }

  public boolean isUiActive() {
    return uiActive.get();
  }

  public boolean isStreamOpen() {
    return streamOpen.get();
  }

  public void addListener(Listener listener) {
    listeners.addIfAbsent(listener);
    // A listener added to an already open stream gets its own open note, since the earlier one may
    // have been flushed to others; its exceptions are ignored.
    if (streamOpen.get()) {
      try {
        listener.onStreamNote("open", null, null, null);
      } catch (Exception ignored) {}
    }
    flushUiEvents();
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  /** Idempotent: restarts only when the URL or key changed or the stream thread has stopped. */
  public void ensureStarted(Context context, String url, String apiKey) {
    attach(context);
    if (url == null || url.trim().isEmpty()) return;
    synchronized (lock) {
      boolean changed = !url.equals(activeUrl)
          || (activeApiKey == null ? apiKey != null : !activeApiKey.equals(apiKey));
      // Same URL and key with a live thread return without touching the connection.
      if (!changed && streamThread != null && streamThread.isAlive()) return;
      activeUrl = url;
      activeApiKey = apiKey == null ? "" : apiKey;
      // Persisted so startFromPrefs can resume the same stream later.
      PrintStationPrefs.saveStream(appContext, activeUrl, activeApiKey);
      restartLocked();
    }
  }

  /** Resume from persisted prefs. */
  public void startFromPrefs(Context context) {
    attach(context);
    if (!PrintStationPrefs.isListening(appContext)) return;
    String url = PrintStationPrefs.streamUrl(appContext);
    String key = PrintStationPrefs.apiKey(appContext);
    // Resumes only when prefs say listening and both URL and key are non-empty.
    if (url == null || url.isEmpty() || key == null || key.isEmpty()) return;
    ensureStarted(appContext, url, key);
  }

  public void stop() {
    synchronized (lock) {
      // The generation is bumped before disconnecting, so the loop sees the cancel as soon as its
      // blocked read or sleep is broken.
      generation.incrementAndGet();
      activeUrl = null;
      activeApiKey = null;
      streamOpen.set(false);
      closeConnectionLocked();
    }
  }

  private void restartLocked() {
    // Bumping first means the old thread, woken by disconnect or interrupt, sees a mismatch and
    // exits; the new thread captures the new value.
    generation.incrementAndGet();
    closeConnectionLocked();
    final int gen = generation.get();
    final String url = activeUrl;
    final String key = activeApiKey;
    streamThread = new Thread(() -> runOrderStream(gen, url, key), "print-station-order-stream");
    streamThread.start();
  }

  /**
   * Disconnect unblocks a pending read; interrupt ends a backoff sleep.
   */
  private void closeConnectionLocked() {
    if (streamConnection != null) {
      streamConnection.disconnect();
      streamConnection = null;
    }
    if (streamThread != null) {
      streamThread.interrupt();
      streamThread = null;
    }
  }

  private void runOrderStream(int gen, String url, String apiKey) {
    int failures = 0;
    while (gen == generation.get()) {
      HttpURLConnection connection = null;
      boolean reconnect = true;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setRequestProperty("x-print-station-key", apiKey == null ? "" : apiKey);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setConnectTimeout(15000);
        // A stream with no line for 60 s is dropped and reconnected, so a connection that died
        // without a reset, such as on a Wi-Fi change, does not block the read forever.
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(true);
        // Re-checking the generation while registering under the lock stops a stop() that ran
        // during connection setup from leaving an unregistered connection it cannot close.
        synchronized (lock) {
          if (gen != generation.get()) {
            connection.disconnect();
            break;
          }
          streamConnection = connection;
        }
        int code = connection.getResponseCode();
        if (gen != generation.get()) break;
        // 401 or 403 ends the loop with an error note and no reconnect, until ensureStarted starts
        // a new thread.
        if (code == 401 || code == 403) {
          streamOpen.set(false);
          publish("error", null, null, "That API key does not match this restaurant");
          reconnect = false;
          break;
        }
        // Other non-200 codes are thrown and handled like a dropped stream, with backoff.
        if (code != 200) throw new IOException("Order stream failed (" + code + ")");
        streamOpen.set(true);
        // A successful connect resets the backoff to 1 s.
        failures = 0;
        publish("open", null, null, null);
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        // SSE default event name, restored after every dispatch.
        String eventName = "message";
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          if (gen != generation.get()) break;
          // A blank line dispatches the accumulated event, but only if it carried data.
          if (line.isEmpty()) {
            if (data.length() > 0) publish("event", eventName, data.toString(), null);
            eventName = "message";
            data.setLength(0);
            continue;
          }
          // Comment lines such as keep-alives are ignored but still count as reads, so they keep
          // the 60 s timeout from firing.
          if (line.startsWith(":")) continue;
          if (line.startsWith("event:")) {
            eventName = line.substring(6).trim();
            continue;
          }
          if (line.startsWith("data:")) {
            // Several data lines join with newlines; one leading space is dropped and the value
            // trimmed. id: and retry: lines are ignored.
            if (data.length() > 0) data.append('\n');
            String value = line.substring(5);
            if (value.startsWith(" ")) value = value.substring(1);
            data.append(value.trim());
          }
        }
        // A cleanly ended stream reconnects only if this loop is still current.
        reconnect = gen == generation.get();
      } catch (Exception e) {
        // Exceptions caused by cancelling this generation, such as a disconnect, exit quietly.
        if (gen != generation.get()) break;
        streamOpen.set(false);
        Log.w(TAG, "Order stream interrupted: " + e.getMessage());
        reconnect = true;
      } finally {
        if (connection != null) connection.disconnect();
        synchronized (lock) {
          if (streamConnection == connection) streamConnection = null;
        }
        // Only the current generation clears the flag, so a retiring thread cannot clear the open
        // state of its replacement.
        if (gen == generation.get()) streamOpen.set(false);
      }
      if (!reconnect || gen != generation.get()) break;
      publish("wait", null, null, "Reconnecting so the next order can print.");
      // Backoff doubles from 1 s: failures 0..3 give 1, 2, 4, 8 s, and 4 or more give 16 s capped
      // to 15 s.
      long delay = Math.min(15000, 1000L << Math.min(failures, 4));
      failures++;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ignored) {
        // An interrupt from closeConnectionLocked ends the loop.
        break;
      }
    }
  }

  private void publish(String kind, String event, String data, String message) {
    // Order events may also start a headless print, and are still queued for the UI.
    if ("event".equals(kind) && event != null
        && (event.equals("ORDER_CREATED") || event.equals("ORDER_STATUS_CHANGED"))) {
      maybeStartHeadlessPrint(event, data);
    }
    StreamNote note = new StreamNote(kind, event, data, message);
    synchronized (lock) {
      pendingUiEvents.addLast(note);
      while (pendingUiEvents.size() > 80) pendingUiEvents.removeFirst();
    }
    flushUiEvents();
  }

  private void maybeStartHeadlessPrint(String event, String data) {
    // Skipped while the UI is active, before attach, or when the event has no data.
    if (uiActive.get() || appContext == null || data == null) return;
    try {
      Intent intent = new Intent(appContext, PrintStationPrintTaskService.class);
      intent.putExtra("event", event);
      intent.putExtra("data", data);
      // Started first, so a refused background start leaves no wake lock held.
      appContext.startService(intent);
      HeadlessJsTaskService.acquireWakeLockNow(appContext);
    } catch (Exception e) {
      Log.w(TAG, "Could not start background print task: " + e.getMessage());
    }
  }

  /** Delivers queued notes to the listeners once any are registered. */
  private void flushUiEvents() {
    // With no listeners notes stay queued until addListener or setUiActive(true) flushes them.
    if (listeners.isEmpty()) return;
    boolean empty;
    synchronized (lock) {
      empty = pendingUiEvents.isEmpty();
    }
    if (empty) return;
    // The queue is emptied under the lock, and listeners then run without holding it, so a slow
    // listener does not block publish on the stream thread.
    ArrayList<StreamNote> notes = new ArrayList<>();
    synchronized (lock) {
      notes.addAll(pendingUiEvents);
      pendingUiEvents.clear();
    }
    for (int i = 0; i < notes.size(); i++) {
      StreamNote note = notes.get(i);
      try {
        for (Listener listener : listeners) {
          listener.onStreamNote(note.kind, note.event, note.data, note.message);
        }
      } catch (Exception e) {
        // Requeue the undelivered notes and retry later.
        synchronized (lock) {
          // Note i and later notes go back to the front in their original order; listeners before
          // the failing one already got note i and will receive it again on retry.
          for (int restore = notes.size() - 1; restore >= i; restore--) {
            pendingUiEvents.addFirst(notes.get(restore));
          }
        }
        scheduleFlush();
        return;
      }
    }
  }

  private void scheduleFlush() {
    if (!flushScheduled.compareAndSet(false, true)) return;
    // The retry runs on the main looper one second later.
    mainHandler.postDelayed(() -> {
      flushScheduled.set(false);
      flushUiEvents();
    }, 1000L);
  }

  /**
   * Immutable holder for one queued note.
   */
  private static final class StreamNote {
    final String kind;
    final String event;
    final String data;
    final String message;

    StreamNote(String kind, String event, String data, String message) {
      this.kind = kind;
      this.event = event;
      this.data = data;
      this.message = message;
    }
  }
}
