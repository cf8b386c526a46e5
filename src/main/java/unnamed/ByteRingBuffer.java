/*
 * Stores bytes in a circular array as a FIFO queue: head indexes the oldest byte and length counts
 * stored bytes, wrapping past the array end. write appends at the tail and grows the array when
 * full, peek copies a range without consuming it, and read copies from the front and then advances
 * head.
 */
package unnamed;

public final class ByteRingBuffer {
  
  private int head = 0;
  public int length = 0;
  private int capacity = 1024;
  private byte[] buffer;
  
  public ByteRingBuffer(int capacity) {
    this.head = 0;
    this.buffer = new byte[this.capacity];
  }
  
  public final void write(byte[] data, int dlen) {
    try {
      if (capacity - length < dlen) {
        // Not enough room: move the contents to the front of a larger buffer.
        int newCapacity = (length + dlen) + capacity;
        byte[] newBuffer = new byte[newCapacity];
        int rexlen = length;
        byte[] content = peek(0, rexlen);
        for (int i = 0; i < rexlen; i++) {
          newBuffer[i] = content[i];
        }
        this.buffer = newBuffer;
        this.capacity = newCapacity;
        this.head = 0;
        for (int i = 0; i < dlen; i++) {
          buffer[head + length + i] = data[i];
        }
      } else if (head + length + dlen <= capacity) {
        for (int i = 0; i < dlen; i++) {
          buffer[head + length + i] = data[i];
        }
      } else if (head + length <= capacity) {
        // part1 is the room left before the array end and the rest goes to index 0; with the tail
        // exactly at the end, part1 is 0 and all data goes to the front.
        int part1 = capacity - (length + head);
        for (int i = 0; i < part1; i++) {
          buffer[head + length + i] = data[i];
        }
        for (int i = 0; i < dlen - part1; i++) {
          buffer[i] = data[part1 + i];
        }
      } else if (head + length > capacity) {
        // The tail has already wrapped, so it sits at head+length-capacity.
        for (int i = 0; i < dlen; i++) {
          buffer[head + length - capacity + i] = data[i];
        }
      }
      length += dlen;
    } catch (Exception e) {
    }
  }
  
  public final byte[] peek(int offset, int len) {
    if (length < offset) {
      return null;
    }

    if (length < offset + len) {
      return null;
    }

    byte[] data = new byte[len];

    if (head + offset <= capacity) {
      if (head + offset + len <= capacity) {
        for (int i = 0; i < len; i++) {
          data[i] = buffer[head + offset + i];
        }
        return data;
      }
      int part1 = 0;
      // Copies up to the array end, then from index 0; e.g. capacity 1024, head 1000, offset 10,
      // len 30 copies 14 bytes then 16.
      part1 = capacity - (head + offset);
      for (int i = 0; i < part1; i++) {
        data[i] = buffer[head + offset + i];
      }
      for (int i = 0; i < len - part1; i++) {
        data[part1 + i] = buffer[i];
      }
    } else {
      for (int i = 0; i < len; i++) {
        data[i] = buffer[head + offset - capacity + i];
      }
    }

    return data;
  }

  public final byte[] read(int len) {
    if (length < len ) {
      return null;
    }
    byte[] result = peek(0, len);
    length -= len;
    if (head + len < capacity) {
      head += len;
    } else {
      // Wraps head; e.g. head 1000, len 30, capacity 1024 gives 6, and landing exactly on the end
      // gives 0.
      head = len - (capacity - head);
    }
    return result;
  }
  
}
