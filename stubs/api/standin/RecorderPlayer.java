/*
 * Stand-in for the phone's microphone (the "capture://audio" player), used where the host's
 * Manager.createPlayer returns null (MicroEmulator 2.0.4). Its RecordControl records silence as an AMR
 * file: the "#!AMR\n" header and one 1-byte no-data frame for every 20 ms recorded.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

public final class RecorderPlayer extends StandInPlayer implements RecordControl {

  private OutputStream stream;
  private boolean recording;
  private long startedAt;
  private long recordedMillis;

  public RecorderPlayer() {
    super("audio/amr", "RecordControl");
  }

  public void setRecordStream(OutputStream stream) {
    this.stream = stream;
  }

  public void startRecord() {
    if (!recording) {
      recording = true;
      startedAt = System.currentTimeMillis();
    }
  }

  public void stopRecord() {
    if (recording) {
      recording = false;
      recordedMillis += System.currentTimeMillis() - startedAt;
    }
  }

  public void commit() throws IOException {
    stopRecord();
    if (stream == null) {
      throw new IllegalStateException("no record stream");
    }
    stream.write("#!AMR\n".getBytes());
    for (long frame = 0; frame < recordedMillis / 20; frame++) {
      stream.write(0x7C);
    }
    stream.flush();
    recordedMillis = 0;
  }
}
