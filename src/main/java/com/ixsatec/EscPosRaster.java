/*
 * Turns image sources listed in a JSON options string into ESC/POS raster commands and splices
 * them into an existing print job. apply parses the options and clamps the print width. buildBlock
 * loads each source through load, encodes it with toGsV0 (which resizes with scale and thresholds
 * pixels with isDark), and wraps each image in line-spacing commands. insert then places the whole
 * block after each ESC @ in the job, or at the front when there is none. A failing image is
 * skipped, and a failure in apply returns the job unchanged.
 */
package com.ixsatec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prepends raster images to an ESC/POS job. */
public final class EscPosRaster {
  private EscPosRaster() {}

  /**
   * Inserts selected printer assets after the ESC/POS print initialization command.
   * SVG assets, when selected, are skipped instead of failing the whole ticket.
   */
  public static byte[] apply(Context context, byte[] escPos, String optionsJson) {
    // A null job or null or blank options return the same array, so callers can always pass the
    // result straight to the printer.
    if (escPos == null || optionsJson == null || optionsJson.trim().isEmpty()) return escPos;
    try {
      JSONObject options = new JSONObject(optionsJson);
      // Width is in printer dots and defaults to 576; values outside 200..576 fall back to 576, so
      // 384 is kept but 800 becomes 576.
      int dots = options.optInt("dots", 576);
      if (dots < 200 || dots > 576) dots = 576;
      JSONArray sources = options.optJSONArray("sources");
      if (sources == null || sources.length() == 0) return escPos;

      byte[] rasters = buildBlock(context, sources, dots);
      // When no image encoded, the original array is returned rather than a copy.
      if (rasters.length == 0) return escPos;
      return insert(escPos, rasters);
    } catch (Exception e) {
      // Malformed JSON or any other failure leaves the job as it was.
      return escPos;
    }
  }

  static byte[] buildBlock(Context context, JSONArray sources, int dots) {
    ByteArrayOutputStream block = new ByteArrayOutputStream();
    for (int i = 0; i < sources.length(); i++) {
      // Blank entries and SVG paths are skipped before any loading is attempted.
      String source = sources.optString(i, "").trim();
      if (source.isEmpty() || isSvg(source)) continue;
      Bitmap bitmap = load(context, source);
      if (bitmap == null) continue;
      try {
        byte[] raster = toGsV0(bitmap, dots);
        if (raster.length == 0) continue;
        block.write(0x1b); // ESC 3 0 removes spacing between printer image strips.
        block.write('3');
        block.write(0);
        block.write(raster, 0, raster.length);
        block.write(0x1b); // Restore default line spacing for the following text.
        block.write('2');
        block.write('\n');
      } catch (Exception ignored) {
        // Skip images that fail to encode.
      } finally {
        // Recycled in finally so each loaded bitmap is released even when encoding throws; toGsV0
        // recycles only its own scaled copy.
        bitmap.recycle();
      }
    }
    return block.toByteArray();
  }

  /**
   * Copies the job byte by byte and writes the block after every ESC @ pair, so a job with two
   * init commands gets the images twice; for example 1B 40 41 becomes 1B 40, block, 41. If no pair
   * is found, the block is prepended.
   */
  static byte[] insert(byte[] escPos, byte[] block) {
    ByteArrayOutputStream result = new ByteArrayOutputStream(escPos.length + block.length);
    int index = 0;
    boolean inserted = false;
    while (index < escPos.length) {
      // The bounds check keeps a trailing lone ESC byte from reading past the end.
      if (escPos[index] == 0x1b && index + 1 < escPos.length && escPos[index + 1] == '@') {
        result.write(escPos[index]);
        result.write(escPos[index + 1]);
        index += 2;
        result.write(block, 0, block.length);
        inserted = true;
      } else {
        result.write(escPos[index]);
        index++;
      }
    }
    if (inserted) return result.toByteArray();

    byte[] withoutInit = new byte[block.length + escPos.length];
    System.arraycopy(block, 0, withoutInit, 0, block.length);
    System.arraycopy(escPos, 0, withoutInit, block.length, escPos.length);
    return withoutInit;
  }

  private static boolean isSvg(String source) {
    // The query after '?' is dropped and case ignored, so "logo.SVG?v=2" counts as SVG.
    String clean = source.toLowerCase().split("\\?")[0];
    return clean.endsWith(".svg");
  }

  /**
   * file: sources are decoded from the URI path, asset: from the app's assets and http(s) over the
   * network with 4 s timeouts; other schemes or any exception give null, which buildBlock skips.
   */
  private static Bitmap load(Context context, String source) {
    try {
      if (source.startsWith("file:")) {
        String path = Uri.parse(source).getPath();
        return path == null ? null : BitmapFactory.decodeFile(path);
      }
      if (source.startsWith("asset:")) {
        try (InputStream input = context.getAssets().open(source.substring("asset:".length()))) {
          return BitmapFactory.decodeStream(input);
        }
      }
      if (source.startsWith("http://") || source.startsWith("https://")) {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        connection.setInstanceFollowRedirects(true);
        try {
          connection.connect();
          // Status 400 and above returns null instead of decoding an error body.
          if (connection.getResponseCode() >= 400) return null;
          return BitmapFactory.decodeStream(connection.getInputStream());
        } finally {
          connection.disconnect();
        }
      }
    } catch (Exception ignored) {
      return null;
    }
    return null;
  }

  /** Encodes ESC/POS GS v 0 raster strips; tall images are split to stay within printer limits. */
  static byte[] toGsV0(Bitmap source, int dots) {
    // Width is rounded down to a multiple of 8 so each row fills whole bytes, e.g. 500 dots gives
    // 496 and 62 bytes per row.
    int width = dots & ~7;
    if (width < 8) width = 8;
    Bitmap bitmap = scale(source, width);
    int imageWidth = Math.min(bitmap.getWidth(), width);
    int imageHeight = bitmap.getHeight();
    // Narrower images are centred: width 576 and image 300 give a left offset of 138.
    int left = Math.max(0, (width - imageWidth) / 2);
    int bytesPerRow = width / 8;
    int maxRasterBytes = 1024;
    // Strips hold at most 16 rows and about 1024 bytes: at 576 dots, 1024 / 72 = 14 rows; at 200
    // dots, 25 bytes per row allows the full 16.
    int rowsPerStrip = Math.max(1, Math.min(16, maxRasterBytes / bytesPerRow));

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int y = 0; y < imageHeight; y += rowsPerStrip) {
      int rows = Math.min(rowsPerStrip, imageHeight - y);
      byte[] raster = new byte[bytesPerRow * rows];
      for (int row = 0; row < rows; row++) {
        int sourceY = y + row;
        for (int x = 0; x < imageWidth; x++) {
          if (!isDark(bitmap.getPixel(x, sourceY))) continue;
          int targetX = x + left;
          int byteIndex = (row * bytesPerRow) + (targetX / 8);
          // The high bit is the leftmost dot: targetX 10 sets byte 1 with mask 0x80 >> 2 = 0x20.
          raster[byteIndex] |= (byte) (0x80 >> (targetX % 8));
        }
      }
      output.write(0x1d); // GS v 0 m=0: raw bit image.
      output.write('v');
      output.write('0');
      output.write(0);
      // Width in bytes and strip row count follow as little-endian xL xH yL yH.
      output.write(bytesPerRow & 0xff);
      output.write((bytesPerRow >> 8) & 0xff);
      output.write(rows & 0xff);
      output.write((rows >> 8) & 0xff);
      output.write(raster, 0, raster.length);
    }
    if (bitmap != source) bitmap.recycle();
    return output.toByteArray();
  }

  private static boolean isDark(int color) {
    // Pixels with alpha under 40 count as white so transparent backgrounds print blank.
    if (((color >>> 24) & 0xff) < 40) return false;
    int red = (color >> 16) & 0xff;
    int green = (color >> 8) & 0xff;
    int blue = color & 0xff;
    // Weighted luminance runs 0..255; pure red gives 76 and prints, grey 210,210,210 gives 210 and
    // stays blank.
    int luminance = (red * 30 + green * 59 + blue * 11) / 100;
    return luminance < 200;
  }

  /**
   * Never widens an image and caps height at 220 rows keeping aspect: 1000x500 at max 576 first
   * gives 576x288, then scale 0.44 gives 440x220.
   */
  private static Bitmap scale(Bitmap source, int maxWidth) {
    int width = Math.min(source.getWidth(), maxWidth);
    int height = Math.max(1, Math.round(source.getHeight() * ((float) width / source.getWidth())));
    int maxHeight = 220;
    if (height > maxHeight) {
      float heightScale = maxHeight / (float) source.getHeight();
      width = Math.min(Math.max(1, Math.round(source.getWidth() * heightScale)), maxWidth);
      height = maxHeight;
    }
    // Returns the source itself when no resize is needed, which toGsV0 checks before recycling.
    if (width == source.getWidth() && height == source.getHeight()) return source;
    return Bitmap.createScaledBitmap(source, width, height, true);
  }
}
