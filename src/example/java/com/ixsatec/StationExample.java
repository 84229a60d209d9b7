/*
 * Runs a script of calls against the real app inside Robolectric and prints what happens. run
 * starts MainActivity, sends the React context's events and the PrintStationPrintTask headless
 * task to the output, then passes each script line through CALL and run(name, args). A few names
 * act on the shadowed device: permissions, pairing, pause, the picker and waiting. Every other
 * name calls a ThermalPrinterModule @ReactMethod by reflection. After every line, settle idles the
 * main looper and plays Android's part for the services, activities and notifications the app
 * asked for. Promises still open after PROMISE_WAIT_MS go into pending and are awaited after the
 * module and the stream are shut down.
 */
package com.ixsatec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start. It plays what this machine lacks, the app's JavaScript and the person at the phone:
 * it starts MainActivity and runs the script of calls, one a line, name(JSON args), that
 * -Dstation.script names.
 */
@RunWith(RobolectricTestRunner.class)
public class StationExample {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\((.*)\\)");
  /**
   * How long call waits for a promise, settling meanwhile, before it reports the call as pending
   * and moves on to the next line.
   */
  private static final long PROMISE_WAIT_MS = 3000;

  /**
   * Latches of promises still open after PROMISE_WAIT_MS; run waits up to 10 s for each before
   * finishing, so late results still print.
   */
  private final List<CountDownLatch> pending = new ArrayList<>();
  /**
   * Capture threads of Bluetooth prints, joined at the end so their byte dumps print before run
   * returns.
   */
  private final List<Thread> printers = new ArrayList<>();
  /**
   * Controllers of the services now running, keyed by full class name, so a repeated start reaches
   * the same instance and a stop can destroy it.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Kept across pair lines so each pairing adds to the bonded devices instead of replacing the
   * earlier ones.
   */
  private final Set<BluetoothDevice> paired = new HashSet<>();
  private ActivityController<MainActivity> controller;
  private ShadowApplication host;
  private ThermalPrinterModule module;
  /**
   * Text of the last notification reported, so a notification reposted with the same text is not
   * printed again.
   */
  private String notificationText;

  @Test
  public void run() throws Exception {
    // The script path comes only from this system property; without it the run fails before the
    // app starts.
    String script = System.getProperty("station.script");
    if (script == null) throw new IllegalArgumentException("Name the script with -Dstation.script=FILE");
    host = shadowOf(RuntimeEnvironment.getApplication());
    // setup takes MainActivity through create, start and resume before the React context is
    // fetched.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ReactApplicationContext react =
        ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
    // The app's JavaScript: it listens to the stream events and registers the print task.
    react.addJSEventListener((event, data) -> say(event + " " + new JSONObject((Map<?, ?>) data)));
    // The headless task only prints its data, so an order handled while no screen is active shows
    // up as a line of output.
    react.registerHeadlessTask("PrintStationPrintTask",
        data -> say("headless task PrintStationPrintTask " + new JSONObject(data)));
    // The module is taken from the React context by its bridge name, so script calls reach the
    // instance the app itself uses.
    module = (ThermalPrinterModule) react.getNativeModule("ThermalPrinter");
    say("started " + controller.get().getComponentName().getClassName());

    List<String> lines = Files.readAllLines(Paths.get(script));
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      // Blank lines and lines starting with # are passed over without a settle.
      if (line.isEmpty() || line.startsWith("#")) continue;
      try {
        Matcher call = CALL.matcher(line);
        if (!call.matches()) throw new IllegalArgumentException("not a call name(args)");
        // Wrapping group 2 in brackets makes it a JSON array, so ("a", 1) gives two arguments and
        // () gives none.
        run(call.group(1), new JSONArray("[" + call.group(2) + "]"));
      } catch (Exception e) {
        // Any failure on one line, whether a bad call shape, wrong arguments or a method that
        // throws, is printed with its 1-based line number and the script carries on.
        say("line " + (i + 1) + " skipped: " + e.getMessage());
      }
      // Settling after each line lets posted main-thread work and requested service starts happen
      // before the next line runs.
      settle();
    }
    // Shutdown goes module, then stream, then the open promises and the printer threads, with a
    // last settle so output caused by stopping is printed too.
    module.invalidate();
    OrderStreamRuntime.get().stop();
    for (CountDownLatch latch : pending) await(latch, 10000);
    for (Thread printer : printers) printer.join(5000);
    settle();
  }

  private void run(String name, JSONArray args) throws Exception {
    switch (name) {
      case "grant":
        host.grantPermissions(args.getString(0));
        return;
      case "pair":
        // pair("00:11:22:33:44:55", "Kitchen") names that device and makes it one of the adapter's
        // bonded devices, next to the earlier pairs.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(args.getString(0));
        shadowOf(device).setName(args.getString(1));
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
        return;
      case "pause":
        controller.pause();
        return;
      case "resume":
        controller.resume();
        return;
      case "pick":
        // Answers the latest activity started for a result, such as the picker pickReceiptLogo
        // opens, with RESULT_OK and the given uri as data; with none open the line fails.
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (picker == null) throw new IllegalStateException("no picker is open");
        shadowOf(controller.get()).receiveResult(
            picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(args.getString(0))));
        return;
      case "wait":
        // wait(500) keeps settling in 20 ms steps for half a second, so work that background
        // threads post to the main looper gets run.
        long end = System.currentTimeMillis() + args.getLong(0);
        while (System.currentTimeMillis() < end) {
          settle();
          Thread.sleep(20);
        }
        return;
      default:
        // Any other name is taken as a module method.
        call(name, args);
    }
  }

  /** Calls a module method as React Native's bridge does, with a Promise where it takes one. */
  private void call(String name, JSONArray args) throws Exception {
    Method method = null;
    // Only public methods carrying @ReactMethod count; if several share the name, the last one
    // getMethods returns wins.
    for (Method candidate : ThermalPrinterModule.class.getMethods()) {
      if (candidate.getName().equals(name) && candidate.isAnnotationPresent(ReactMethod.class)) method = candidate;
    }
    if (method == null) throw new IllegalArgumentException("ThermalPrinter has no method " + name);
    Class<?>[] types = method.getParameterTypes();
    // A trailing Promise parameter is supplied here, not by the script: a method taking (String,
    // String, String, Promise) needs three script arguments.
    boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
    int count = takesPromise ? types.length - 1 : types.length;
    if (args.length() != count) throw new IllegalArgumentException(name + " takes " + count + " arguments");
    Object[] values = new Object[types.length];
    for (int i = 0; i < count; i++) values[i] = convert(args.get(i), types[i]);
    CountDownLatch settled = new CountDownLatch(1);
    if (takesPromise) values[count] = promise(name, settled);
    // The capture thread starts before the call so its socket sink is read while the module
    // writes; it is set up only for print and only once BLUETOOTH_CONNECT is granted.
    if (printingOverBluetooth(name)) capturePrinter();
    try {
      method.invoke(module, values);
    } catch (InvocationTargetException e) {
      // The method's own exception is unwrapped, so the skipped-line message names it instead of
      // the reflection wrapper.
      throw new IllegalStateException(name + " threw " + e.getCause());
    }
    if (!takesPromise) {
      say(name + " -> done");
    } else if (!await(settled, PROMISE_WAIT_MS)) {
      say(name + " -> pending");
      pending.add(settled);
    }
  }

  /**
   * Maps one JSON value to a parameter type. JSONObject.NULL becomes null only for String, and
   * numbers narrow with intValue or doubleValue, so 1.9 passed as an int gives 1. Any other
   * pairing, such as "7" for an int, fails the line.
   */
  private static Object convert(Object value, Class<?> type) {
    if (type == String.class && (value == JSONObject.NULL || value instanceof String)) {
      return value == JSONObject.NULL ? null : value;
    }
    if ((type == int.class || type == double.class) && value instanceof Number) {
      return type == int.class ? (Object) ((Number) value).intValue() : (Object) ((Number) value).doubleValue();
    }
    if (type == boolean.class && value instanceof Boolean) return value;
    throw new IllegalArgumentException("expected " + type.getSimpleName() + ", got " + value);
  }

  /**
   * Both outcomes print and count down the latch; resolved maps print as JSON, other values with
   * toString, and the three-argument reject drops the Throwable.
   */
  private Promise promise(String name, CountDownLatch settled) {
    return new Promise() {
      @Override public void resolve(Object value) {
        say(name + " -> resolved " + (value instanceof Map ? new JSONObject((Map<?, ?>) value) : value));
        settled.countDown();
      }
      @Override public void reject(String code, String message) {
        say(name + " -> rejected " + code + ": " + message);
        settled.countDown();
      }
      @Override public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
      }
    };
  }

  /**
   * True only for print with BLUETOOTH_CONNECT granted, the one case in which capturePrinter is
   * started.
   */
  private boolean printingOverBluetooth(String name) {
    return name.equals("print") && RuntimeEnvironment.getApplication().checkSelfPermission(
        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
  }

  /** The paired printer: reads what reaches its serial socket, a fresh one for each print. */
  private void capturePrinter() throws Exception {
    ShadowBluetoothDevice.reset();
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
        .createRfcommSocketToServiceRecord(UUID.randomUUID());
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    // Reads until the sink reports end of stream or throws, then prints the total; a print that
    // wrote nothing prints nothing.
    Thread printer = new Thread(() -> {
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      try {
        int read;
        while ((read = sink.read(buffer)) >= 0) received.write(buffer, 0, read);
      } catch (Exception writerDone) {
        // The pipe breaks once the print thread has ended.
      }
      if (received.size() > 0) say("Bluetooth printer received " + received.size() + " bytes: " + hex(received.toByteArray()));
    });
    // A daemon thread cannot keep the JVM alive if a sink never ends; run still joins it for up to
    // 5 s.
    printer.setDaemon(true);
    printer.start();
    printers.add(printer);
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    // At most the first 256 bytes are dumped as two-digit hex: 300 bytes give 256 pairs followed
    // by "...", while shorter input only loses its trailing space.
    for (int i = 0; i < Math.min(bytes.length, 256); i++) text.append(String.format("%02x ", bytes[i]));
    return bytes.length > 256 ? text + "..." : text.toString().trim();
  }

  /** Time passes: the main looper runs, Android starts and stops the services asked for. */
  private void settle() {
    // Runs everything queued on the main looper, including work that other threads posted, before
    // the shadow queues are read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent;
    while ((intent = host.getNextStartedActivity()) != null) say("activity started: " + intent);
    // Stops are handled before starts, so a service stopped and then started again since the last
    // settle ends up running under a new controller.
    while ((intent = host.getNextStoppedService()) != null) {
      ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
      if (service != null) service.destroy();
      say("service stopped: " + intent.getComponent().getShortClassName());
    }
    while ((intent = host.getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      say("service started: " + intent.getComponent().getShortClassName());
      ServiceController<? extends Service> service = services.get(name);
      try {
        if (service == null) {
          // The first start builds and creates the service from its class name; later starts reuse
          // the stored controller and only deliver another onStartCommand.
          service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
          services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      // A service that called stopSelf during that start is destroyed and dropped at once.
      if (shadowOf(service.get()).isStoppedBySelf()) services.remove(name).destroy();
    }
    NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Each notification's text is compared with the one reported before it, so only changes print;
    // a notification without text reads as "null".
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      if (!text.equals(notificationText)) say("notification: " + text);
      notificationText = text;
    }
  }

  private boolean await(CountDownLatch latch, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    // Waits in 20 ms slices and settles between them, because a promise may settle only after
    // main-thread work runs; returns false once millis have passed.
    while (!latch.await(20, TimeUnit.MILLISECONDS)) {
      if (System.currentTimeMillis() > end) return false;
      settle();
    }
    return true;
  }

  /**
   * Synchronized so lines from capture threads, promise callbacks and the script do not
   * interleave.
   */
  private static synchronized void say(String text) {
    System.out.println(text);
  }
}
