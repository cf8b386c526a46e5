/*
 * Stand-in for the phone's camera (the "capture://video" player), used where the host's
 * Manager.createPlayer returns null (MicroEmulator 2.0.4). It shows no video; each snapshot from its
 * VideoControl is a generated picture: an 80x60 PNG colour gradient with a band that moves with the
 * clock, so two snapshots differ. The system property standin.camera plays a camera whose snapshot
 * fails: "denied" (no permission: SecurityException), "full" (OutOfMemoryError), "broken" (MediaException).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class CameraPlayer extends StandInPlayer implements VideoControl {

  private static final int WIDTH = 80;
  private static final int HEIGHT = 60;
  private static int[] crcTable;

  public CameraPlayer() {
    super("video/raw", "VideoControl");
  }

  public Object initDisplayMode(int mode, Object arg) {
    return null;
  }

  public void setVisible(boolean visible) {
  }

  /** The encoding asked for is not looked at: the picture is always a PNG. */
  public byte[] getSnapshot(String imageType) throws MediaException {
    if (getState() == CLOSED) {
      throw new IllegalStateException("closed");
    }
    String fault = System.getProperty("standin.camera");
    if ("denied".equals(fault)) {
      throw new SecurityException("camera not permitted");
    } else if ("full".equals(fault)) {
      throw new OutOfMemoryError();
    } else if ("broken".equals(fault)) {
      throw new MediaException("camera broken");
    }
    int band = (int) (System.currentTimeMillis() / 100 % HEIGHT);
    byte[] raw = new byte[HEIGHT * (1 + WIDTH * 3)];
    int p = 0;
    for (int y = 0; y < HEIGHT; y++) {
      raw[p++] = 0; // filter type none
      for (int x = 0; x < WIDTH; x++) {
        boolean inBand = Math.abs(y - band) < 4;
        raw[p++] = (byte) (inBand ? 255 : x * 255 / WIDTH);
        raw[p++] = (byte) (inBand ? 255 : y * 255 / HEIGHT);
        raw[p++] = (byte) (inBand ? 0 : 160);
      }
    }
    try {
      return png(raw);
    } catch (IOException e) {
      throw new MediaException(e.toString());
    }
  }

  /** A PNG (8-bit RGB) whose zlib stream holds the rows in one stored (uncompressed) block. */
  private static byte[] png(byte[] raw) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});

    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    h.writeInt(WIDTH);
    h.writeInt(HEIGHT);
    h.write(new byte[] {8, 2, 0, 0, 0}); // bit depth, colour type RGB, compression, filter, interlace
    chunk(out, "IHDR", header.toByteArray());

    ByteArrayOutputStream zlib = new ByteArrayOutputStream();
    zlib.write(0x78);
    zlib.write(0x01);
    zlib.write(1); // final stored block
    zlib.write(raw.length & 0xFF);
    zlib.write(raw.length >> 8);
    zlib.write(~raw.length & 0xFF);
    zlib.write((~raw.length >> 8) & 0xFF);
    zlib.write(raw, 0, raw.length);
    int a = 1;
    int b = 0;
    for (int i = 0; i < raw.length; i++) {
      a = (a + (raw[i] & 0xFF)) % 65521;
      b = (b + a) % 65521;
    }
    new DataOutputStream(zlib).writeInt((b << 16) | a);
    chunk(out, "IDAT", zlib.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return bytes.toByteArray();
  }

  private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
    byte[] name = type.getBytes();
    out.writeInt(data.length);
    out.write(name);
    out.write(data);
    int crc = crc(0xFFFFFFFF, name);
    out.writeInt(~crc(crc, data));
  }

  private static int crc(int crc, byte[] data) {
    if (crcTable == null) {
      int[] table = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++) {
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        table[n] = c;
      }
      crcTable = table;
    }
    for (int i = 0; i < data.length; i++) {
      crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
    }
    return crc;
  }
}
