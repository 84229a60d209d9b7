/*
 * Checks EscPosRaster's logo handling: where a block is inserted into a ticket, the GS v 0 strip
 * header and bit layout, the width fallback, which sources are passed over, and the height cap. It
 * extends RunningApp so logo files can be written to the app's files directory and apply gets a
 * real context.
 */
package com.ixsatec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class EscPosRasterTest extends RunningApp {
  private static final byte[] INIT = {0x1b, '@'};

  @Test
  public void blockGoesAfterEveryInitOrBeforeAllBytes() {
    byte[] block = {9, 9};
    // A block follows each of the two ESC @; with no ESC @, it goes before all the bytes.
    assertArrayEquals(new byte[] {0x1b, '@', 9, 9, 'A', 0x1b, '@', 9, 9, 'B'},
        EscPosRaster.insert(new byte[] {0x1b, '@', 'A', 0x1b, '@', 'B'}, block));
    assertArrayEquals(new byte[] {9, 9, 'A'}, EscPosRaster.insert(new byte[] {'A'}, block));
  }

  @Test
  public void stripHeaderCentringAndBitOrder() {
    Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    dot.eraseColor(Color.BLACK);
    byte[] strip = EscPosRaster.toGsV0(dot, 203);
    // The header is GS v 0 with mode 0, then a width of 25 bytes (xL, xH) and a height of 1 (yL,
    // yH); at 203 dots only whole bytes count, and 25 × 8 = 200.
    assertArrayEquals(new byte[] {0x1d, 'v', '0', 0, 25, 0, 1, 0}, Arrays.copyOf(strip, 8));
    byte[] row = new byte[25];
    // One dot on 200 dots starts at dot 99: byte 12, bit 0x10.
    row[12] = 0x10;
    assertArrayEquals(row, Arrays.copyOfRange(strip, 8, strip.length));
  }

  @Test
  public void dotsOutside200To576Print576() throws Exception {
    String options = "{\"dots\": 100, \"sources\": [\"" + logoFile("logo.png", 8, 1) + "\"]}";
    byte[] sent = EscPosRaster.apply(RuntimeEnvironment.getApplication(), INIT, options);
    // ESC @, ESC 3 0, then GS v 0 0 with xL = 72 bytes a row.
    assertEquals(72, sent[9]);
  }

  @Test
  public void svgEmptyAndBrokenSourcesLeaveTheTicketAsItIs() throws Exception {
    String svgNamed = logoFile("logo.SVG", 8, 1) + "?v=2";
    String options = "{\"sources\": [\"\", \"" + svgNamed + "\", \"file:///missing.png\", \"ftp://x/logo.png\"]}";
    // With every source passed over, apply returns the very array it was given; the .SVG file
    // holds PNG data, so it is skipped by its name despite the ?v=2 query.
    assertSame(INIT, EscPosRaster.apply(RuntimeEnvironment.getApplication(), INIT, options));
    assertSame(INIT, EscPosRaster.apply(RuntimeEnvironment.getApplication(), INIT, "{not json"));
  }

  @Test
  public void tallImagesAreCappedAt220RowsInStripsOf14() {
    Bitmap tall = Bitmap.createBitmap(10, 1000, Bitmap.Config.ARGB_8888);
    tall.eraseColor(Color.BLACK);
    byte[] strips = EscPosRaster.toGsV0(tall, 576);
    int rows = 0;
    // Each strip is an 8-byte header plus 72 bytes for each of its rows, with the row count in
    // byte 6.
    for (int at = 0; at < strips.length; at += 8 + 72 * strips[at + 6]) {
      assertTrue(strips[at + 6] <= 14);
      rows += strips[at + 6];
    }
    // 1000 rows are cut to 220, which at 14 rows a strip takes at least 16 strips, since 15 × 14 =
    // 210.
    assertEquals(220, rows);
  }
}
