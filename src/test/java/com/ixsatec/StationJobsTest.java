/*
 * Runs each module job against the app that RunningApp starts. Robolectric shadows play Bluetooth,
 * the power manager, the content resolver and the notification manager, while real loopback
 * sockets play the Wi-Fi printer and the order server. Printing tests compare what the printer
 * side receives with TICKET, and stream tests read the events RunningApp collects. Service tests
 * build PrintStationService or PrintStationPrintTaskService by hand, because the shadow
 * application only records their start intents.
 */
package com.ixsatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** One test a job, from MainActivity through the module that the host created. */
public class StationJobsTest extends RunningApp {
  /**
   * Starts with ESC @; the logo test relies on the raster going after those two bytes and before
   * the rest.
   */
  private static final byte[] TICKET = {0x1b, '@', 'H', 'i', '\n', 0x1d, 'V', 'A'};
  /**
   * The module takes tickets as base64 text; NO_WRAP keeps it on one line.
   */
  private static final String TICKET_BASE64 = Base64.encodeToString(TICKET, Base64.NO_WRAP);
  /**
   * One server-sent event named ORDER_CREATED whose data is the JSON {"id":7}, ended by the blank
   * line.
   */
  private static final String ORDER = "event: ORDER_CREATED\ndata: {\"id\":7}\n\n";

  /**
   * Records granted permissions and the activities and services the app starts or stops.
   */
  private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

  @Test
  public void startCreatesTheModuleAndFollowsTheScreen() {
    assertEquals("ThermalPrinter", module.getName());
    // After setup the activity is resumed, so the runtime reports the UI active; pause and resume
    // switch it.
    assertTrue(OrderStreamRuntime.get().isUiActive());
    controller.pause();
    assertFalse(OrderStreamRuntime.get().isUiActive());
    controller.resume();
    assertTrue(OrderStreamRuntime.get().isUiActive());
  }

  @Test
  public void getAppInfoReadsTheManifest() throws Exception {
    Result result = new Result();
    module.getAppInfo(result);
    // The values are the versionName and versionCode declared by the running app's manifest.
    assertEquals("resolved {versionName=1.0, versionCode=1}", result.get());
  }

  @Test
  public void getPrintersListsPairedDevicesOnlyWithPermission() throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(printer).setName("Kitchen");
    shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    Result without = new Result();
    module.getPrinters(without);
    // Without BLUETOOTH_CONNECT the bonded Kitchen device is left out and the list is empty.
    assertEquals("resolved {printers=[]}", without.get());

    app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    Result with = new Result();
    module.getPrinters(with);
    // Once the permission is granted, each bonded device appears with its name and colon-separated
    // address.
    assertEquals("resolved {printers=[{name=Kitchen, address=00:11:22:33:44:55}]}", with.get());
  }

  @Test
  public void printSendsTheBytesToTheBluetoothPrinter() throws Exception {
    app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    // readFully below blocks on this sink until all eight ticket bytes have been written.
    InputStream printer = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC")
        .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    Result result = new Result();
    module.print("bt://00-11-22-aa-bb-cc", TICKET_BASE64, null, result);
    byte[] received = new byte[TICKET.length];
    new DataInputStream(printer).readFully(received);
    assertArrayEquals(TICKET, received);
    // The promise resolves with null; get waits up to 15 s for it.
    assertEquals("resolved null", result.get());
  }

  @Test
  public void printWifiSendsTheBytesToHostAndPort() throws Exception {
    assertArrayEquals(TICKET, printOverWifi(null));
  }

  @Test
  public void logoIsSentAsRasterAfterInit() throws Exception {
    // A 16 by 2 logo at 200 dots gives rows of 200 / 8 = 25 bytes and two rows.
    String options = "{\"dots\": 200, \"sources\": [\"" + logoFile("logo.png", 16, 2) + "\"]}";
    byte[] sent = printOverWifi(options);
    // ESC @, ESC 3 0, then GS v 0 of 25 bytes a row and 2 rows.
    assertArrayEquals(new byte[] {0x1b, '@', 0x1b, '3', 0, 0x1d, 'v', '0', 0, 25, 0, 2, 0},
        Arrays.copyOf(sent, 13));
    // The ticket without its ESC @ ends the payload, so the raster went between the ESC @ and the
    // text.
    assertArrayEquals(Arrays.copyOfRange(TICKET, 2, TICKET.length),
        Arrays.copyOfRange(sent, sent.length - TICKET.length + 2, sent.length));
  }

  private byte[] printOverWifi(String options) throws Exception {
    // Port 0 picks a free port, and a backlog of 1 is enough for the one connection; the timeout
    // ends accept after 10 s if no connection comes.
    try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      printer.setSoTimeout(10000);
      Result result = new Result();
      module.printWifi("127.0.0.1", printer.getLocalPort(), TICKET_BASE64, options, result);
      byte[] received;
      try (Socket connection = printer.accept()) {
        // readAllBytes returns only when the module closes its end, so the test also requires the
        // connection to be closed after the ticket.
        received = connection.getInputStream().readAllBytes();
      }
      assertEquals("resolved null", result.get());
      return received;
    }
  }

  @Test
  public void pickReceiptLogoCopiesThePickedImage() throws Exception {
    byte[] image = {1, 2, 3, 4};
    Uri picked = Uri.parse("content://media/logo");
    // The content resolver will answer the picked uri with these four bytes.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(picked, new ByteArrayInputStream(image));
    Result result = new Result();
    module.pickReceiptLogo(result);
    ShadowActivity activity = shadowOf(controller.get());
    // pickReceiptLogo opens an ACTION_OPEN_DOCUMENT picker for a result on the activity, and its
    // promise stays open until the result below arrives.
    Intent picker = activity.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    String uri = result.get().substring("resolved ".length());
    assertTrue(uri, uri.matches("file://.*/receipt-logo-\\d+\\.img"));
    assertArrayEquals(image, Files.readAllBytes(Paths.get(Uri.parse(uri).getPath())));
  }

  @Test
  public void startOrderStreamEmitsEventsAndRejectsABadKey() throws Exception {
    try (OrderServer server = new OrderServer(ORDER)) {
      Result rejected = new Result();
      module.startOrderStream(server.url(), "bad", rejected);
      // The server answers the key bad with 401, and the promise rejects with STREAM_UNAUTHORIZED.
      assertEquals("STREAM_UNAUTHORIZED: That API key does not match this restaurant", rejected.get());

      Result started = new Result();
      module.startOrderStream(server.url(), "key-1", started);
      // nextEvent drops other kinds while it waits, so open has to arrive before the ORDER_CREATED
      // event.
      nextEvent("open");
      Map<?, ?> order = nextEvent("event");
      assertEquals("ORDER_CREATED", order.get("event"));
      assertEquals("{\"id\":7}", order.get("data"));
      // The server saw one request with bad, then one with key-1.
      assertEquals(Arrays.asList("bad", "key-1"), Arrays.asList(server.nextKey(), server.nextKey()));
      // The start promise stays open while the stream runs and resolves with null on
      // stopOrderStream.
      assertFalse(started.isSettled());
      module.stopOrderStream();
      assertEquals("resolved null", started.get());
    }
  }

  @Test
  public void setListeningRunsTheServiceAndTheSavedStream() throws Exception {
    try (OrderServer server = new OrderServer("")) {
      module.startOrderStream(server.url(), "key-1", new Result());
      assertEquals("key-1", server.nextKey());
      module.setListening(false);
      // setListening(false) asks Android to stop PrintStationService, and the shadow records the
      // stop.
      assertEquals(PrintStationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

      module.setListening(true);
      assertEquals(PrintStationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
      // Listening again starts the service, and the stream reconnects with key-1.
      assertEquals("key-1", server.nextKey());

      // Android starts the service again after the process was gone.
      OrderStreamRuntime.get().stop();
      // Built by hand, the service runs onStartCommand, goes foreground and starts the stream;
      // key-1 arriving shows that the earlier url and key were kept.
      ServiceController<PrintStationService> service =
          Robolectric.buildService(PrintStationService.class).create().startCommand(0, 1);
      assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
      assertEquals("key-1", server.nextKey());
      service.destroy();
    }
  }

  @Test
  public void orderWhilePausedRunsTheHeadlessTask() throws Exception {
    List<WritableMap> tasks = new CopyOnWriteArrayList<>();
    // The headless task's data lands in tasks instead of JavaScript.
    reactContext.registerHeadlessTask("PrintStationPrintTask", tasks::add);
    // The saved config becomes the config field of the headless task's data.
    module.syncStationConfig("{\"station\":\"Bar\"}");
    // While paused the UI is inactive, so the order event leads to a start of
    // PrintStationPrintTaskService.
    controller.pause();
    try (OrderServer server = new OrderServer(ORDER)) {
      module.startOrderStream(server.url(), "key-1", new Result());
      nextEvent("event");
    }
    // The shadow only records that start; building the service with its intent runs getTaskConfig,
    // which packs the event, the data and the saved config.
    Intent task = app.getNextStartedService();
    Robolectric.buildService(PrintStationPrintTaskService.class, task).create().startCommand(0, 1);
    assertEquals("[{event=ORDER_CREATED, data={\"id\":7}, config={\"station\":\"Bar\"}}]", tasks.toString());
  }

  @Test
  public void setStationStatusChangesTheNotification() {
    // The service has to be started so that updateStatus reposts the notification instead of only
    // storing the text.
    ServiceController<PrintStationService> service =
        Robolectric.buildService(PrintStationService.class).create().startCommand(0, 1);
    // The spaces around the status are trimmed before it is shown.
    module.setStationStatus(" Printing order 7 ");
    NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // updateStatus reuses id 1, so the start's notification is replaced and get(0) holds the new
    // text.
    Notification shown = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("Printing order 7", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    service.destroy();
  }

  @Test
  public void batteryAnswersAndSettings() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    // The shadow power manager reports this package as exempt from battery optimization and the
    // device as in power save mode.
    shadowOf(power).setIgnoringBatteryOptimizations(context.getPackageName(), true);
    shadowOf(power).setIsPowerSaveMode(true);
    Result unrestricted = new Result();
    module.isBackgroundUnrestricted(unrestricted);
    Result saver = new Result();
    module.isBatterySaverEnabled(saver);
    assertEquals("resolved true", unrestricted.get());
    assertEquals("resolved true", saver.get());
    module.openBatterySettings();
    // openBatterySettings starts the battery saver settings screen, which the shadow application
    // records.
    assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, app.getNextStartedActivity().getAction());
  }
}
