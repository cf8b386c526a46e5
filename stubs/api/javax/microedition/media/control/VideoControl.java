/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl, which the host (MicroEmulator 2.0.4) does not serve.
 * Only the members the app calls are declared; a phone supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

  /** Takes a picture from the video stream in the given encoding (null = the device default). */
  byte[] getSnapshot(String imageType) throws MediaException;
}
