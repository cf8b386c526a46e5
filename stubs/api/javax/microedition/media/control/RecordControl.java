/*
 * Stand-in for the JSR-135 (MMAPI) RecordControl, which the host (MicroEmulator 2.0.4) does not serve.
 * Only the members the app calls are declared; a phone supplies the real interface.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

  /** Sets the stream the recording is written to. */
  void setRecordStream(OutputStream stream);

  /** Starts recording (the player must be started as well). */
  void startRecord();

  /** Stops recording; commit() finishes it. */
  void stopRecord();

  /** Finishes the recording and writes it out to the record stream. */
  void commit() throws IOException;
}
