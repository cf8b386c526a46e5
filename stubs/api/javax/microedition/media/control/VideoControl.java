/*
 * Stand-in for the JSR-135 (MMAPI) VideoControl, which the host (MicroEmulator 2.0.4) does not serve.
 * Only the members the app calls are declared; a phone supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

  /** Display mode: the video is drawn straight onto the Canvas given to initDisplayMode. */
  int USE_DIRECT_VIDEO = 1;

  /** Binds the video to a display: for USE_DIRECT_VIDEO, arg is the Canvas to draw on. */
  Object initDisplayMode(int mode, Object arg);

  /** Shows or hides the video. */
  void setVisible(boolean visible);

  /** Takes a picture from the video stream in the given encoding (null = the device default). */
  byte[] getSnapshot(String imageType) throws MediaException;
}
