/*
 * Exercises the shared OrderStreamRuntime against RunningApp's OrderServer on loopback. The tests
 * cover the parsing of server-sent events, holding notes until a listener is added, and
 * reconnecting after the server ends the stream or goes silent. They also cover retrying a failed
 * delivery on the main thread and keeping a running stream when ensureStarted repeats the same url
 * and key. Listeners get notes as (kind, event, data, message), which recorder reduces to text in
 * notes.
 */
package com.ixsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OrderStreamRuntimeTest extends RunningApp {
  /**
   * One runtime for the whole process; RunningApp's stopApp stops it after each test so streams do
   * not carry over.
   */
  private final OrderStreamRuntime runtime = OrderStreamRuntime.get();
  /**
   * Copy-on-write because listener calls append from other threads while the test thread reads.
   */
  private final List<String> notes = new CopyOnWriteArrayList<>();
  private final OrderStreamRuntime.Listener recorder =
      (kind, event, data, message) -> notes.add(kind + (event == null ? "" : " " + event + " " + data));

  @Test
  public void parsesNamedEventsMultiLineDataAndComments() throws Exception {
    try (OrderServer server = new OrderServer(
        ": keep-alive\nevent: ORDER_CREATED\ndata: a\ndata:  b \n\ndata: plain\n\n")) {
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key");
      Map<?, ?> named = nextEvent("event");
      assertEquals("ORDER_CREATED", named.get("event"));
      // The two data lines are joined with a newline, and the spaces around b are not kept.
      assertEquals("a\nb", named.get("data"));
      Map<?, ?> plain = nextEvent("event");
      // An event without an event line gets the name message.
      assertEquals("message", plain.get("event"));
      assertEquals("plain", plain.get("data"));
    }
  }

  @Test
  public void notesWaitForAListenerAndAClosedStreamReconnects() throws Exception {
    // The module is invalidated first, and the test expects the first stream's notes to be held
    // until recorder is added.
    module.invalidate();
    try (OrderServer server = new OrderServer("event: ORDER_CREATED\ndata: 7\n\n")) {
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "once");
      // The key once makes the server end the stream right after the body.
      assertEquals("once", server.nextKey());
      // The reconnect comes after the first stream's notes were queued.
      assertEquals("once", server.nextKey());
      runtime.addListener(recorder);
      // Once recorder is added, the held notes reach it: open, the event, and wait.
      assertTrue(notes.toString(), notes.containsAll(List.of("open", "event ORDER_CREATED 7", "wait")));
    } finally {
      // Removing the listener keeps it from outliving the test in the shared runtime.
      runtime.removeListener(recorder);
    }
  }

  @Test
  public void aStreamSilentForAMinuteIsReplaced() throws Exception {
    try (OrderServer server = new OrderServer("")) {
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key");
      assertEquals("key", server.nextKey());
      // The server keeps the connection open and sends nothing, as a link that died silently.
      assertEquals("key", server.keys.poll(75, TimeUnit.SECONDS));
    }
  }

  @Test
  public void aFailedDeliveryIsRetriedOnTheMainThread() throws Exception {
    module.invalidate();
    CountDownLatch failed = new CountDownLatch(1);
    // Throws on the first note only, then records like recorder.
    OrderStreamRuntime.Listener inactiveOnce = (kind, event, data, message) -> {
      if (failed.getCount() > 0) {
        failed.countDown();
        throw new IllegalStateException("React inactive");
      }
      recorder.onStreamNote(kind, event, data, message);
    };
    runtime.addListener(inactiveOnce);
    try (OrderServer server = new OrderServer("")) {
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key");
      assertTrue(failed.await(10, TimeUnit.SECONDS));
      // The retry is posted just after the failure, to run a second later.
      long end = System.currentTimeMillis() + 10000;
      while (notes.isEmpty() && System.currentTimeMillis() < end) {
        // Each idleFor moves the main looper's clock on by a second, so the retry posted for a
        // second later runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      }
      // The note that failed was open, delivered again; the empty body adds no other notes.
      assertEquals(List.of("open"), notes);
    } finally {
      runtime.removeListener(inactiveOnce);
    }
  }

  @Test
  public void ensureStartedKeepsAnUnchangedLiveStream() throws Exception {
    try (OrderServer server = new OrderServer("")) {
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key-1");
      assertEquals("key-1", server.nextKey());
      Set<Thread> before = streamThreads();
      // Same url and same key: no new print-station-order-stream thread may appear.
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key-1");
      Set<Thread> after = streamThreads();
      after.removeAll(before);
      assertTrue(after.isEmpty());
      runtime.ensureStarted(RuntimeEnvironment.getApplication(), server.url(), "key-2");
      // A changed key restarts the stream, and the new request carries key-2.
      assertEquals("key-2", server.nextKey());
    }
  }

  private static Set<Thread> streamThreads() {
    Set<Thread> threads = new HashSet<>();
    // Finds the live stream threads by the name they are given.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("print-station-order-stream")) threads.add(thread);
    }
    return threads;
  }
}
