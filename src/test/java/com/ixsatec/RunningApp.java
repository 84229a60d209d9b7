package com.ixsatec;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started from MainActivity, with the JavaScript side's stream events collected. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
  protected ActivityController<MainActivity> controller;
  protected ReactApplicationContext reactContext;
  protected ThermalPrinterModule module;
  protected final BlockingQueue<Map<?, ?>> events = new LinkedBlockingQueue<>();

  @Before
  public void startApp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    reactContext = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
    module = (ThermalPrinterModule) reactContext.getNativeModule("ThermalPrinter");
    reactContext.addJSEventListener((name, body) -> events.add((Map<?, ?>) body));
  }

  @After
  public void stopApp() {
    module.invalidate();
    OrderStreamRuntime.get().stop();
  }

  /** Waits for the next stream event of that kind; earlier events of other kinds are dropped. */
  protected Map<?, ?> nextEvent(String kind) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      Map<?, ?> event = events.poll(100, TimeUnit.MILLISECONDS);
      if (event != null && kind.equals(event.get("kind"))) return event;
    }
    throw new AssertionError("no " + kind + " event");
  }

  /** A black PNG of that size in the app's files, as a logo source. */
  protected static String logoFile(String name, int width, int height) throws IOException {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "file://" + file.getAbsolutePath();
  }

  /** A JavaScript promise: what it settled with, "resolved VALUE" or "CODE: message". */
  protected static final class Result implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile String outcome;

    @Override public void resolve(Object value) {
      outcome = "resolved " + value;
      settled.countDown();
    }

    @Override public void reject(String code, String message) {
      outcome = code + ": " + message;
      settled.countDown();
    }

    @Override public void reject(String code, String message, Throwable throwable) {
      reject(code, message);
    }

    String get() throws InterruptedException {
      assertTrue("promise not settled", settled.await(15, TimeUnit.SECONDS));
      return outcome;
    }

    boolean isSettled() {
      return settled.getCount() == 0;
    }
  }

  /**
   * An order server on 127.0.0.1: a stream request with the key "bad" gets 401, "once" gets the
   * body and then the end of the stream, any other key the body and a stream open until close.
   * It writes no chunks, because the JDK's HttpURLConnection, unlike Android's, cannot disconnect a
   * chunked stream while another thread reads it.
   */
  protected static final class OrderServer implements AutoCloseable {
    final BlockingQueue<String> keys = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    OrderServer(String body) throws IOException {
      Thread accept = new Thread(() -> {
        try {
          while (true) {
            Socket client = server.accept();
            BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String key = null;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
              if (line.startsWith("x-print-station-key:")) key = line.substring(20).trim();
            }
            keys.add(key);
            String status = "bad".equals(key) ? "401 Unauthorized" : "200 OK";
            client.getOutputStream().write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n\r\n"
                + ("bad".equals(key) ? "" : body)).getBytes(StandardCharsets.UTF_8));
            if ("bad".equals(key) || "once".equals(key)) client.close();
            else open.add(client);
          }
        } catch (IOException closed) {
          // The test closed the server.
        }
      });
      accept.setDaemon(true);
      accept.start();
    }

    String url() {
      return "http://127.0.0.1:" + server.getLocalPort() + "/stream";
    }

    String nextKey() throws InterruptedException {
      return keys.poll(10, TimeUnit.SECONDS);
    }

    @Override public void close() throws IOException {
      server.close();
      for (Socket client : open) client.close();
    }
  }
}
