/*
 * Base of the stand-in players (CameraPlayer, RecorderPlayer, SilentPlayer) that take the place of the
 * phone's JSR-135 players where the host has none: MicroEmulator 2.0.4's Manager.createPlayer returns null
 * for capture:// locators and for "audio/wav", and Manager has no plug-in point. It keeps the player's
 * state and listeners; a subclass that is also the player's one control names it.
 */
package standin;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class StandInPlayer implements Player {

  private final String contentType;
  private final String controlName;
  private final Vector listeners = new Vector();
  private int state = UNREALIZED;

  /** controlName: the short name of the control this player implements itself, or null. */
  protected StandInPlayer(String contentType, String controlName) {
    this.contentType = contentType;
    this.controlName = controlName;
  }

  public void realize() throws MediaException {
    if (state == CLOSED) {
      throw new IllegalStateException("closed");
    }
    if (state == UNREALIZED) {
      state = REALIZED;
    }
  }

  public void prefetch() throws MediaException {
    realize();
    if (state == REALIZED) {
      state = PREFETCHED;
    }
  }

  public void start() throws MediaException {
    prefetch();
    if (state != STARTED) {
      state = STARTED;
      fire(PlayerListener.STARTED, new Long(0));
      started();
    }
  }

  public void stop() throws MediaException {
    if (state == STARTED) {
      state = PREFETCHED;
      fire(PlayerListener.STOPPED, new Long(0));
    }
  }

  public void deallocate() {
    if (state == PREFETCHED) {
      state = REALIZED;
    }
  }

  public void close() {
    if (state != CLOSED) {
      state = CLOSED;
      fire(PlayerListener.CLOSED, null);
    }
  }

  public long setMediaTime(long now) throws MediaException {
    return 0;
  }

  public long getMediaTime() {
    return 0;
  }

  public int getState() {
    return state;
  }

  public long getDuration() {
    return TIME_UNKNOWN;
  }

  public String getContentType() {
    return contentType;
  }

  public void setLoopCount(int count) {
  }

  public void addPlayerListener(PlayerListener listener) {
    if (listener != null) {
      listeners.addElement(listener);
    }
  }

  public void removePlayerListener(PlayerListener listener) {
    listeners.removeElement(listener);
  }

  public Control[] getControls() {
    return controlName == null ? new Control[0] : new Control[] {(Control) this};
  }

  /** Accepts the short name ("VideoControl") and the full name of the control. */
  public Control getControl(String type) {
    return controlName != null && type != null && type.endsWith(controlName) ? (Control) this : null;
  }

  /** Called once the player has been started. */
  protected void started() {
  }

  /** The media has played to its end: the player goes back to prefetched. */
  protected final void ended() {
    if (state == STARTED) {
      state = PREFETCHED;
      fire(PlayerListener.END_OF_MEDIA, new Long(0));
    }
  }

  private void fire(String event, Object data) {
    for (int i = 0; i < listeners.size(); i++) {
      ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }
  }
}
