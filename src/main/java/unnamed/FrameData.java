/*
 * Public mutable fields with no behaviour; only valueBytes is preallocated, at 45 bytes.
 */
package unnamed;

public final class FrameData {
  public int size;
  public byte kind;
  public byte flags;
  public byte mode;
  public byte header[];
  public byte[] keyBytes;
  public byte[] valueBytes;
  
  public FrameData() {
    valueBytes = new byte[45];
  }
}
