/*
 * Tests ThermalPrinterModule through the RunningApp fixture: where nextWriteEnd ends each write
 * for Bluetooth and Wi-Fi, and which error codes print, printWifi, pickReceiptLogo and
 * startOrderStream settle their Result with. Helpers build raster image headers and wrap the
 * module calls, so each outcome is read back as a string from Result.get.
 */
package com.ixsatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The module's write boundaries and argument checks. */
public class ThermalPrinterModuleTest extends RunningApp {
  /**
   * Builds a GS v 0 header, then zero-filled rows: bytes per row at index 4 and row count at index
   * 6, each with a zero high byte. The (byte) cast keeps only the low 8 bits, so each value must
   * stay within 0..255. For example, image(250, 3) is 8 + 750 = 758 bytes.
   */
  private static byte[] image(int bytesPerRow, int rows) {
    byte[] image = new byte[8 + bytesPerRow * rows];
    System.arraycopy(new byte[] {0x1d, 'v', '0', 0, (byte) bytesPerRow, 0, (byte) rows, 0}, 0, image, 0, 8);
    return image;
  }

  @Test
  public void anImageIsNeverSplit() {
    // Three zero bytes come before the 758-byte image. The first write stops at 3, just before the
    // header, and the next takes the whole image in one write, even though that is more than 512
    // bytes.
    byte[] data = new byte[3 + 758];
    System.arraycopy(image(250, 3), 0, data, 3, 758);
    assertEquals(3, ThermalPrinterModule.nextWriteEnd(data, 0, true));
    assertEquals(3 + 758, ThermalPrinterModule.nextWriteEnd(data, 3, true));
  }

  @Test
  public void bluetoothWritesChunksOf512AndWifiTheRest() {
    byte[] data = new byte[1000];
    // All-zero data holds no header, so Bluetooth (true) stops at 512 while Wi-Fi (false) takes
    // all 1000 bytes at once.
    assertEquals(512, ThermalPrinterModule.nextWriteEnd(data, 0, true));
    assertEquals(1000, ThermalPrinterModule.nextWriteEnd(data, 0, false));
  }

  @Test
  public void aGsVPrefixNearAChunkEndStartsTheNextChunk() {
    byte[] data = new byte[600];
    // The prefix sits at 508..509, so the 512-byte chunk would split it. The chunk ends at 508
    // instead, and the prefix starts the next write.
    data[508] = 0x1d;
    data[509] = 'v';
    assertEquals(508, ThermalPrinterModule.nextWriteEnd(data, 0, true));
  }

  @Test
  public void cutOrMalformedHeadersAreNoImages() {
    // Only 18 of the 8 + 256 bytes remain, so the header promises more data than exists and is not
    // treated as an image; the write runs to the end.
    byte[] cut = Arrays.copyOf(image(16, 16), 18);
    assertEquals(18, ThermalPrinterModule.nextWriteEnd(cut, 0, false));
    byte[] noWidth = image(0, 5);
    assertEquals(noWidth.length, ThermalPrinterModule.nextWriteEnd(noWidth, 0, true));
  }

  @Test
  public void printChecksItsArguments() throws Exception {
    // Checks run in this order: address, then the Bluetooth connect permission, then the data,
    // then the address format. Valid data is therefore rejected until the permission is granted.
    assertEquals("INVALID_ADDRESS: Printer Bluetooth address is required", print("", "G0A="));
    assertEquals("PERMISSION_DENIED: Allow Nearby devices so this phone can reach the Bluetooth printer.",
        print("00:11:22:33:44:55", "G0A="));
    // Running the main looper's pending work lets the permission request reach the activity before
    // the test inspects it.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
        .contains(Manifest.permission.BLUETOOTH_CONNECT));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    assertEquals("INVALID_DATA: Print data is required", print("00:11:22:33:44:55", ""));
    // A single character fails the payload check, while G0A= passes it.
    assertEquals("INVALID_DATA: Invalid print payload", print("00:11:22:33:44:55", "A"));
    assertEquals("PRINT_FAILED: Invalid Bluetooth printer address. Re-select the printer in Station.",
        print("printer", "G0A="));
  }

  private String print(String address, String data) throws InterruptedException {
    Result result = new Result();
    module.print(address, data, null, result);
    return result.get();
  }

  @Test
  public void printWifiChecksItsArguments() throws Exception {
    assertEquals("INVALID_HOST: Printer IP address is required", printWifi(" ", 9100, "G0A="));
    assertEquals("INVALID_PORT: Enter a port between 1 and 65535", printWifi("127.0.0.1", 0, "G0A="));
    int closedPort;
    // Binding port 0 on loopback gets a free port, and closing the socket at once leaves it with
    // no listener, so printWifi's connection fails.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      closedPort = socket.getLocalPort();
    }
    String failed = printWifi("127.0.0.1", closedPort, "G0A=");
    assertTrue(failed, failed.startsWith("PRINT_FAILED: Could not reach the Wi-Fi printer at 127.0.0.1:" + closedPort + ". "));
  }

  private String printWifi(String host, int port, String data) throws InterruptedException {
    Result result = new Result();
    module.printWifi(host, port, data, null, result);
    return result.get();
  }

  @Test
  public void logoPickerKeepsOneLogoAndAnswersBusyCancelAndNoActivity() throws Exception {
    ShadowActivity activity = shadowOf(controller.get());
    File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
    assertTrue(source.createNewFile());
    // Two picks are completed with RESULT_OK and the same file. Only one receipt-logo- file
    // remains afterwards, so each pick replaces the earlier copy.
    for (int i = 0; i < 2; i++) {
      Result picked = new Result();
      module.pickReceiptLogo(picked);
      activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
          new Intent().setData(android.net.Uri.fromFile(source)));
      assertTrue(picked.get().startsWith("resolved file://"));
    }
    String[] kept = RuntimeEnvironment.getApplication().getFilesDir().list((dir, name) -> name.startsWith("receipt-logo-"));
    assertEquals(1, kept.length);

    Result cancelled = new Result();
    module.pickReceiptLogo(cancelled);
    // The first picker is still open here, so this call is refused; cancelling the first one then
    // resolves it with null.
    Result busy = new Result();
    module.pickReceiptLogo(busy);
    assertEquals("BUSY: A logo picker is already open", busy.get());
    activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("resolved null", cancelled.get());

    // Destroying the activity leaves no current activity for a picker to start from.
    controller.pause().stop().destroy();
    Result noActivity = new Result();
    module.pickReceiptLogo(noActivity);
    assertEquals("NO_ACTIVITY: Open the app and try again", noActivity.get());
  }

  @Test
  public void startOrderStreamNeedsAUrlAndResolvesTheEarlierStart() throws Exception {
    Result noUrl = new Result();
    module.startOrderStream(" ", "key", noUrl);
    assertEquals("STREAM_FAILED: Order stream URL is required", noUrl.get());
    try (OrderServer server = new OrderServer("")) {
      Result first = new Result();
      module.startOrderStream(server.url(), "key", first);
      // A second start on the same server resolves the first start's pending Result with null.
      module.startOrderStream(server.url(), "key", new Result());
      assertEquals("resolved null", first.get());
    }
  }
}
