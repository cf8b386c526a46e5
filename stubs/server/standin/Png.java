/*
 * Stand-in server for the app's runs and tests (not part of the MIDlet): the pictures it makes.
 * Palette PNGs (colour type 3, so the app's grey-copy of an avatar, which rewrites PLTE, works):
 * an avatar drawn from a uin, and plain icons for the URL tables' image entries.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

  private Png() {
  }

  /** A 40x40 avatar: a round face on a background, colours taken from the uin. */
  static byte[] avatar(long uin) {
    int size = 40;
    int h = (int) (uin * 2654435761L >>> 8);
    int[] palette = {hue(h), hue(h + 0x55), 0x202020};
    byte[] px = new byte[size * size];
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        int dx = x - 20;
        int dy = y - 20;
        int c = dx * dx + dy * dy <= 15 * 15 ? 1 : 0;
        boolean eye = (Math.abs(x - 14) <= 1 || Math.abs(x - 26) <= 1) && Math.abs(y - 16) <= 1;
        boolean mouth = y == 27 && Math.abs(dx) <= 6;
        px[y * size + x] = (byte) (eye || mouth ? 2 : c);
      }
    }
    return encode(size, size, palette, px);
  }

  /** A w x h icon in colour c with a dark one-pixel border. */
  static byte[] icon(int w, int h, int c) {
    int[] palette = {hue(c * 0x2F), 0x303030};
    byte[] px = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        px[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
      }
    }
    return encode(w, h, palette, px);
  }

  private static int hue(int h) {
    int r = 0x60 + (h & 0x7F);
    int g = 0x60 + ((h >> 7) & 0x7F);
    int b = 0x60 + ((h >> 14) & 0x7F);
    return (r << 16) | (g << 8) | b;
  }

  private static byte[] encode(int w, int h, int[] palette, byte[] px) {
    try {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      file.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(ihdr);
      d.writeInt(w);
      d.writeInt(h);
      d.write(new byte[] {8, 3, 0, 0, 0});
      chunk(file, "IHDR", ihdr.toByteArray());
      byte[] plte = new byte[palette.length * 3];
      for (int i = 0; i < palette.length; i++) {
        plte[i * 3] = (byte) (palette[i] >> 16);
        plte[i * 3 + 1] = (byte) (palette[i] >> 8);
        plte[i * 3 + 2] = (byte) palette[i];
      }
      chunk(file, "PLTE", plte);
      ByteArrayOutputStream idat = new ByteArrayOutputStream();
      try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
        for (int y = 0; y < h; y++) {
          z.write(0);
          z.write(px, y * w, w);
        }
      }
      chunk(file, "IDAT", idat.toByteArray());
      chunk(file, "IEND", new byte[0]);
      return file.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void chunk(ByteArrayOutputStream file, String type, byte[] data) throws IOException {
    DataOutputStream d = new DataOutputStream(file);
    d.writeInt(data.length);
    byte[] t = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    d.write(t);
    d.write(data);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt((int) crc.getValue());
  }
}
