/*
 * Connects JavaScript to receipt printers, and to the background order stream, as a React Native
 * native module. Print calls decode a Base64 payload on the calling thread and pass it through
 * EscPosRaster.apply to add logos. A worker thread then writes it over raw TCP or Bluetooth
 * RFCOMM, split so each GS v 0 raster image goes out in one write. Stream control is handed to
 * OrderStreamRuntime, whose notes come back through onStreamNote as JS events. Two pending
 * promises are held: streamPromise, guarded by streamLock and settled on stop, restart, invalidate
 * or an API key error; and logoPromise, for the single open logo picker. The constructor registers
 * the lifecycle, activity-result and stream listeners, and invalidate removes them.
 */
package com.ixsatec;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class ThermalPrinterModule extends ReactContextBaseJavaModule implements LifecycleEventListener, OrderStreamRuntime.Listener {
  /**
   * UUID passed to createRfcommSocketToServiceRecord when connectSocket opens its first Bluetooth
   * socket.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Event name under which onStreamNote emits every stream note to JS through
   * RCTDeviceEventEmitter.
   */
  private static final String STREAM_EVENT = "PrintStationStream";
  /**
   * Request code that ties a result in logoPickerListener to the picker launched by
   * pickReceiptLogo; results with other codes are ignored.
   */
  private static final int REQUEST_PICK_LOGO = 41021;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards streamPromise, which is settled from JS calls, from invalidate and from stream notes
   * arriving through onStreamNote.
   */
  private final Object streamLock = new Object();

  /**
   * Pending promise of the last startOrderStream call. It stays unsettled while the stream runs
   * and is resolved by stopOrderStream, a later start or invalidate, or rejected on an API key
   * error.
   */
  private Promise streamPromise;
  /**
   * Promise of the open logo picker. Non-null means a picker is in flight, and further
   * pickReceiptLogo calls are rejected as BUSY.
   */
  private Promise logoPromise;

  private final ActivityEventListener logoPickerListener = new ActivityEventListener() {
    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
      if (requestCode != REQUEST_PICK_LOGO) return;
      // The promise is taken and cleared before any resolve, so a repeated or late result cannot
      // settle it twice and a new picker can open.
      Promise promise = logoPromise;
      logoPromise = null;
      if (promise == null) return;
      // A cancelled picker, or a result without a URI, resolves null rather than rejecting.
      if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
        promise.resolve(null);
        return;
      }
      try {
        promise.resolve(copyLogo(activity, data.getData()));
      } catch (Exception e) {
        promise.reject("LOGO_FAILED", "Could not save that image");
      }
    }

    @Override
    public void onNewIntent(final Intent intent) {
    }
  };

  /**
   * Registers for host lifecycle events and activity results, and hooks this module into the order
   * stream runtime as a listener; invalidate undoes all three listener registrations.
   */
  public ThermalPrinterModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addLifecycleEventListener(this);
    reactContext.addActivityEventListener(logoPickerListener);
    OrderStreamRuntime.get().attach(reactContext);
    OrderStreamRuntime.get().addListener(this);
  }

  /**
   * Resume and pause tell the stream runtime whether the app UI is in front; destroy counts as
   * inactive.
   */
  @Override public void onHostResume() {
    OrderStreamRuntime.get().setUiActive(true);
  }
  @Override public void onHostPause() {
    OrderStreamRuntime.get().setUiActive(false);
  }
  @Override public void onHostDestroy() {
    OrderStreamRuntime.get().setUiActive(false);
  }

  @Override
  public void invalidate() {
    OrderStreamRuntime.get().removeListener(this);
    getReactApplicationContext().removeLifecycleEventListener(this);
    getReactApplicationContext().removeActivityEventListener(logoPickerListener);
    // Settles a still-pending startOrderStream promise so JS does not wait on a module that is
    // going away.
    synchronized (streamLock) {
      resolveStream();
    }
    super.invalidate();
  }

  @Override
  public void onStreamNote(String kind, String event, String data, String message) {
    ReactApplicationContext ctx = getReactApplicationContext();
    // Throws instead of emitting when no React instance is active; startOrderStream catches this
    // around its own call.
    if (!ctx.hasActiveReactInstance()) {
      throw new IllegalStateException("React inactive");
    }

    WritableMap body = Arguments.createMap();
    body.putString("kind", kind);
    if (event != null) body.putString("event", event);
    if (data != null) body.putString("data", data);
    if (message != null) body.putString("message", message);
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(STREAM_EVENT, body);

    // An error note whose message mentions the API key rejects the pending start promise with
    // STREAM_UNAUTHORIZED; other notes leave it pending.
    if ("error".equals(kind) && message != null && message.contains("API key")) {
      synchronized (streamLock) {
        settleUnauthorized(message);
      }
    }
  }

  @Override
  public String getName() {
    return "ThermalPrinter";
  }

  /** Installed version name and version code of this app. */
  @ReactMethod
  public void getAppInfo(Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      PackageManager pm = ctx.getPackageManager();
      String packageName = ctx.getPackageName();
      PackageInfo info;
      // API 33 and later use the PackageInfoFlags overload; older releases use the int flags form.
      if (Build.VERSION.SDK_INT >= 33) {
        info = pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
      } else {
        info = pm.getPackageInfo(packageName, 0);
      }
      // getLongVersionCode exists from API 28; before that the int versionCode field is widened.
      long versionCode = Build.VERSION.SDK_INT >= 28
              ? info.getLongVersionCode()
              : info.versionCode;
      WritableMap map = Arguments.createMap();
      map.putString("versionName", info.versionName != null ? info.versionName : "");
      // Sent as a string because WritableMap has no long setter.
      map.putString("versionCode", String.valueOf(versionCode));
      promise.resolve(map);
    } catch (Exception e) {
      promise.reject("APP_INFO", e.getMessage());
    }
  }

  /**
   * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
   */
  private boolean hasConnectPermission() {
    if (Build.VERSION.SDK_INT >= 31) {
      return ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  private boolean hasScanPermission() {
    if (Build.VERSION.SDK_INT >= 31) {
      return ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_SCAN)
        == PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }

  /**
   * Asks only for the permissions still missing, on the main thread, with the current activity.
   * The result is not awaited, so callers go on or reject at once, and the user retries after
   * granting.
   */
  private void requestNearbyDevicesPermission() {
    if (Build.VERSION.SDK_INT < 31 || (hasConnectPermission() && hasScanPermission())) return;
    mainHandler.post(() -> {
      Activity activity = getReactApplicationContext().getCurrentActivity();
      if (activity == null) return;
      // Permissions are checked again here because they may have changed before the posted task
      // runs.
      ArrayList<String> missing = new ArrayList<>();
      if (!hasConnectPermission()) missing.add(Manifest.permission.BLUETOOTH_CONNECT);
      if (!hasScanPermission()) missing.add(Manifest.permission.BLUETOOTH_SCAN);
      if (!missing.isEmpty()) {
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1001);
      }
    });
  }

  @ReactMethod
  public void getPrinters(Promise promise) {
    try {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      WritableArray printers = Arguments.createArray();

      // Without an adapter or connect permission the promise still resolves, with an empty
      // printers list.
      if (adapter != null && hasConnectPermission()) {
        // Only bonded devices are listed; a device without a name is shown by its address.
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices != null) {
          for (BluetoothDevice device : devices) {
            WritableMap printer = Arguments.createMap();
            String name = device.getName();
            printer.putString("name", name != null ? name : device.getAddress());
            printer.putString("address", device.getAddress());
            printers.pushMap(printer);
          }
        }
      }

      WritableMap result = Arguments.createMap();
      result.putArray("printers", printers);
      promise.resolve(result);
    } catch (Exception e) {
      promise.reject("GET_PRINTERS_FAILED", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void printWifi(String host, int port, String base64Data, String logoDataUri, Promise promise) {
    // Input checks run on the calling thread and reject synchronously; the connection and write
    // happen on a new thread.
    if (host == null || host.trim().isEmpty()) {
      promise.reject("INVALID_HOST", "Printer IP address is required");
      return;
    }
    if (port < 1 || port > 65535) {
      promise.reject("INVALID_PORT", "Enter a port between 1 and 65535");
      return;
    }
    final byte[] rawData = decodePayload(base64Data, promise);
    if (rawData == null) return;

    final String trimmedHost = host.trim();
    new Thread(() -> {
      Socket socket = new Socket();
      try {
        byte[] data = withLogos(rawData, logoDataUri);
        // Connect and each read are limited to 8000 ms. The write goes through writeAll without
        // Bluetooth chunking, so data with no raster image is sent in one write.
        socket.connect(new InetSocketAddress(trimmedHost, port), 8000);
        socket.setSoTimeout(8000);
        writeAll(socket.getOutputStream(), data, false);
        // Waits 800 ms after the last write so that the socket close in finally does not follow it
        // immediately.
        Thread.sleep(800);
        promise.resolve(null);
      } catch (Exception e) {
        promise.reject(
          "PRINT_FAILED",
          "Could not reach the Wi-Fi printer at " + trimmedHost + ":" + port + ". " + printErrorMessage(e),
          e);
      } finally {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
    }).start();
  }

  @ReactMethod
  public void print(String address, String base64Data, String logoDataUri, Promise promise) {
    if (address == null || address.isEmpty()) {
      promise.reject("INVALID_ADDRESS", "Printer Bluetooth address is required");
      return;
    }

    // Without connect permission the call asks for it and rejects at once, so a print must be
    // retried after the user grants it.
    if (!hasConnectPermission()) {
      requestNearbyDevicesPermission();
      promise.reject("PERMISSION_DENIED", "Allow Nearby devices so this phone can reach the Bluetooth printer.");
      return;
    }

    // Called again so that a missing scan permission is requested too; printing goes ahead without
    // it, and only the discovery cancel in sendToPrinter is skipped.
    requestNearbyDevicesPermission();
    final byte[] rawData = decodePayload(base64Data, promise);
    if (rawData == null) return;

    final String target = normalizeBluetoothAddress(address);
    new Thread(() -> {
      try {
        byte[] data = withLogos(rawData, logoDataUri);
        sendToPrinter(target, data);
        promise.resolve(null);
      } catch (SecurityException e) {
        promise.reject("PERMISSION_DENIED", "Allow Nearby devices so this phone can reach the Bluetooth printer.", e);
      } catch (Exception e) {
        promise.reject("PRINT_FAILED", printErrorMessage(e), e);
      }
    }).start();
  }

  private static String normalizeBluetoothAddress(String address) {
    String value = address == null ? "" : address.trim();
    if (value.regionMatches(true, 0, "bt://", 0, 5)) {
      value = value.substring(5).trim();
    }
    return value.replace('-', ':').toUpperCase();
  }

  /**
   * Picks the most useful text, in order: the exception's own trimmed message unless it is blank
   * or equals its full class name, then the cause's message, then a reachability hint for any
   * IOException, else the simple class name. An IOException with no message and no cause yields
   * the hint.
   */
  private static String printErrorMessage(Throwable error) {
    if (error == null) return "Print failed";
    String message = error.getMessage();
    if (message != null && !message.trim().isEmpty() && !message.equals(error.getClass().getName())) {
      return message.trim();
    }
    Throwable cause = error.getCause();
    if (cause != null && cause.getMessage() != null && !cause.getMessage().trim().isEmpty()) {
      return cause.getMessage().trim();
    }
    if (error instanceof IOException) {
      return "Could not reach the Bluetooth printer. Keep it on, paired, and close to this phone, then try again.";
    }
    return error.getClass().getSimpleName();
  }

  /** Applies receipt logos to the payload; keeps the original bytes if that fails. */
  private byte[] withLogos(byte[] source, String logoDataUri) {
    if (source == null) return null;
    // Catches Throwable, so errors thrown while applying logos also fall back to the source bytes.
    try {
      return EscPosRaster.apply(getReactApplicationContext(), source, logoDataUri);
    } catch (Throwable t) {
      return source;
    }
  }

  /**
   * Rejects the promise and returns null on empty or malformed Base64, so callers just return on
   * null without settling the promise again.
   */
  private byte[] decodePayload(String base64Data, Promise promise) {
    if (base64Data == null || base64Data.isEmpty()) {
      promise.reject("INVALID_DATA", "Print data is required");
      return null;
    }
    try {
      return Base64.decode(base64Data, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      promise.reject("INVALID_DATA", "Invalid print payload");
      return null;
    }
  }

  private void sendToPrinter(String address, byte[] data) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new IOException("Bluetooth is not available on this device");
    }
    // The address must already be in normalized form; a malformed one fails before any socket is
    // made.
    if (!BluetoothAdapter.checkBluetoothAddress(address)) {
      throw new IOException("Invalid Bluetooth printer address. Re-select the printer in Station.");
    }

    BluetoothDevice device = adapter.getRemoteDevice(address);
    // cancelDiscovery needs scan permission from API 31, so it is skipped without it; otherwise
    // any ongoing discovery is stopped before connecting.
    if (hasScanPermission()) {
      try {
        adapter.cancelDiscovery();
      } catch (SecurityException ignored) {
      }
    }
    BluetoothSocket socket = connectSocket(device);
    try {
      writeAll(socket.getOutputStream(), data, true);
      Thread.sleep(800);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Print interrupted");
    } finally {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Tries a service-record socket first; on failure it closes that socket and tries
   * createRfcommSocket on channel 1 through reflection.
   */
  private BluetoothSocket connectSocket(BluetoothDevice device) throws IOException {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
    try {
      socket.connect();
      return socket;
    } catch (IOException first) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      try {
        Method method = device.getClass().getMethod("createRfcommSocket", int.class);
        BluetoothSocket fallback = (BluetoothSocket) method.invoke(device, 1);
        // The IOException thrown for a null fallback is caught by the IOException handler below
        // and wrapped once more.
        if (fallback == null) {
          throw new IOException("Could not connect to the Bluetooth printer. Keep it on and paired, then try again.", first);
        }
        try {
          fallback.connect();
        } catch (IOException fallbackConnectFailed) {
          try {
            fallback.close();
          } catch (IOException ignored) {
          }
          throw fallbackConnectFailed;
        }
        return fallback;
      } catch (IOException fallbackFailed) {
        throw new IOException("Could not connect to the Bluetooth printer. Keep it on and paired, then try again.", fallbackFailed);
      } catch (Exception fallbackFailed) {
        throw new IOException("Could not connect to the Bluetooth printer. Keep it on and paired, then try again.", first);
      }
    }
  }

  private void writeAll(OutputStream stream, byte[] data, boolean bluetooth) throws IOException {
    // Sends data in pieces chosen by nextWriteEnd and flushes after each, so every complete raster
    // image goes out whole in a single write call.
    int start = 0;
    while (start < data.length) {
      int end = nextWriteEnd(data, start, bluetooth);
      // rasterImageEnd returns -1 when no image starts here, which never equals end, so isRaster
      // is true only for a whole-image piece.
      boolean isRaster = rasterImageEnd(data, start) == end;
      stream.write(data, start, end - start);
      stream.flush();
      start = end;

      if (start >= data.length) break;
      boolean nextIsRaster = rasterImageEnd(data, start) > start;
      // Wi-Fi pieces of plain data are written back to back; Bluetooth always pauses, 20 ms
      // between plain chunks.
      if (isRaster || nextIsRaster || bluetooth) {
        // Longest pause before a raster image that follows other data, a shorter one after a raster image.
        int pause = 20;
        if (nextIsRaster && !isRaster) pause = 500;
        else if (isRaster) pause = 80;
        try {
          Thread.sleep(pause);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException("Print interrupted");
        }
      }
    }
  }

  /** Next safe write boundary: whole raster image, or BT chunk / rest of buffer. */
  static int nextWriteEnd(byte[] data, int start, boolean bluetooth) {
    // A raster image starting at start is returned whole, whatever its size, even past the
    // 512-byte Bluetooth chunk.
    int rasterEnd = rasterImageEnd(data, start);
    if (rasterEnd > start) {
      return rasterEnd;
    }
    // Bluetooth chunks hold at most 512 bytes; other streams take the rest of the buffer.
    int chunkMax = bluetooth ? 512 : data.length - start;
    int chunkEnd = Math.min(data.length, start + Math.max(1, chunkMax));
    // Stops just before any complete raster image that begins inside the chunk, so that image gets
    // its own write.
    for (int i = start + 1; i < chunkEnd; i++) {
      if (rasterImageEnd(data, i) > i) {
        return i;
      }
    }
    // Also stops at a GS v pair in the last 7 bytes of the chunk, whose 8-byte header would
    // otherwise be split across writes. Example: with start 0, Bluetooth and 2000 bytes holding
    // 0x1d 0x76 at 508, this returns 508 instead of 512.
    for (int i = Math.max(start + 1, chunkEnd - 7); i < chunkEnd && i + 1 < data.length; i++) {
      if ((data[i] & 0xff) == 0x1d && (data[i + 1] & 0xff) == 0x76) {
        return i;
      }
    }
    return chunkEnd;
  }

  /** Exclusive end of {@code GS v 0 m xL xH yL yH …} image, or -1. */
  private static int rasterImageEnd(byte[] data, int start) {
    // The full 8-byte header must be in range; the byte at start+3 is not checked.
    if (start < 0 || start + 8 > data.length) return -1;
    if ((data[start] & 0xff) != 0x1d || (data[start + 1] & 0xff) != 0x76) return -1;
    if ((data[start + 2] & 0xff) != 0x30) return -1;
    int xL = data[start + 4] & 0xff;
    int xH = data[start + 5] & 0xff;
    int yL = data[start + 6] & 0xff;
    int yH = data[start + 7] & 0xff;
    // Width counts bytes per row and height counts rows, each little-endian. Example: xL 2, xH 0,
    // yL 3, yH 0 give 2 by 3, a total of 8 + 6 = 14, so an image at 10 ends at 24.
    int width = xL | (xH << 8);
    int height = yL | (yH << 8);
    if (width < 1 || height < 1) return -1;
    long total = 8L + (long) width * (long) height;
    // An image cut off by the buffer end counts as no image, and is then sent like plain data.
    if (total > Integer.MAX_VALUE || start + total > data.length) return -1;
    return start + (int) total;
  }

  @ReactMethod
  public void setListening(boolean enabled) {
    ReactApplicationContext ctx = getReactApplicationContext();
    // The flag is saved before the service change, so it persists even if starting or stopping
    // fails, since those failures are ignored.
    PrintStationPrefs.setListening(ctx, enabled);
    Intent serviceIntent = new Intent(ctx, PrintStationService.class);
    try {
      if (enabled) {
        // Enabling starts the foreground service and then the stream from saved preferences;
        // disabling stops the stream before the service.
        ContextCompat.startForegroundService(ctx, serviceIntent);
        OrderStreamRuntime.get().startFromPrefs(ctx);
      } else {
        OrderStreamRuntime.get().stop();
        ctx.stopService(serviceIntent);
      }
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void syncStationConfig(String configJson) {
    // Blank input is ignored, leaving the saved config unchanged.
    if (configJson == null || configJson.trim().isEmpty()) return;
    try {
      PrintStationPrefs.saveConfigJson(getReactApplicationContext(), configJson);
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void setStationStatus(String text) {
    if (text == null || text.trim().isEmpty()) return;
    try {
      PrintStationService.updateStatus(getReactApplicationContext(), text.trim());
    } catch (Exception ignored) {
    }
  }

  /** True when the app is exempt from battery optimizations. */
  @ReactMethod
  public void isBackgroundUnrestricted(Promise promise) {
    PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
    // Resolves false when no PowerManager is available.
    promise.resolve(
            pm != null && pm.isIgnoringBatteryOptimizations(getReactApplicationContext().getPackageName()));
  }

  /** Whether the Android system Battery Saver is on. */
  @ReactMethod
  public void isBatterySaverEnabled(Promise promise) {
    PowerManager pm = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
    promise.resolve(pm != null && pm.isPowerSaveMode());
  }

  @ReactMethod
  public void openBatterySettings() {
    ReactApplicationContext ctx = getReactApplicationContext();
    try {
      Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
      // Needed because the activity is started from the application context rather than from an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void pickReceiptLogo(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Open the app and try again");
      return;
    }
    if (logoPromise != null) {
      promise.reject("BUSY", "A logo picker is already open");
      return;
    }
    // Stored before launch so the result listener finds it; cleared again if the launch throws.
    logoPromise = promise;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      getReactApplicationContext().startActivityForResult(intent, REQUEST_PICK_LOGO, null);
    } catch (Exception e) {
      logoPromise = null;
      promise.reject("LOGO_FAILED", "Could not open the photo picker");
    }
  }

  private static String copyLogo(Activity activity, Uri uri) throws IOException {
    File dir = activity.getFilesDir();
    // Earlier logos are deleted after a good copy, so at most one is kept. If the copy fails, the
    // earlier logo stays and the partial file is removed. The timestamp gives each logo a new URI.
    File out = new File(dir, "receipt-logo-" + System.currentTimeMillis() + ".img");
    try (InputStream in = activity.getContentResolver().openInputStream(uri);
         OutputStream sink = new FileOutputStream(out)) {
      // A null stream is treated as an IOException, so the empty file is deleted and the earlier
      // logo is kept.
      if (in == null) throw new IOException("empty");
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) >= 0) {
        sink.write(buffer, 0, read);
      }
    } catch (IOException e) {
      out.delete();
      throw e;
    }
    // The filter excludes the new file, so only earlier logos match.
    File[] old = dir.listFiles((file, name) -> name.startsWith("receipt-logo-") && !name.equals(out.getName()));
    if (old != null) {
      for (File file : old) {
        file.delete();
      }
    }
    return "file://" + out.getAbsolutePath();
  }

  @ReactMethod
  public void stopOrderStream() {
    synchronized (streamLock) {
      resolveStream();
    }
  }

  @ReactMethod
  public void startOrderStream(String url, String apiKey, Promise promise) {
    if (url == null || url.trim().isEmpty()) {
      promise.reject("STREAM_FAILED", "Order stream URL is required");
      return;
    }
    ReactApplicationContext ctx = getReactApplicationContext();
    synchronized (streamLock) {
      // Any earlier start promise is resolved first, so at most one start promise is pending.
      resolveStream();
      streamPromise = promise;
    }
    // Listening and stream settings are saved before the runtime is started.
    PrintStationPrefs.setListening(ctx, true);
    PrintStationPrefs.saveStream(ctx, url, apiKey == null ? "" : apiKey);
    OrderStreamRuntime.get().ensureStarted(ctx, url, apiKey);
    // When the stream is already open, an open note goes to JS right away; any error from it, such
    // as an inactive React instance, is ignored.
    if (OrderStreamRuntime.get().isStreamOpen()) {
      try {
        onStreamNote("open", null, null, null);
      } catch (Exception ignored) {
      }
    }
  }

  /** Resolves any pending order stream promise. */
  private void resolveStream() {
    Promise pending = streamPromise;
    streamPromise = null;
    if (pending != null) pending.resolve(null);
  }

  /**
   * Clears streamPromise and then rejects it; callers hold streamLock, as they do for
   * resolveStream.
   */
  private void settleUnauthorized(String message) {
    Promise pending = streamPromise;
    streamPromise = null;
    if (pending != null) {
      pending.reject("STREAM_UNAUTHORIZED", message);
    }
  }

  /**
   * Empty: JS event emitters call these methods, and onStreamNote emits regardless of listener
   * count.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(double count) {
  }
}
