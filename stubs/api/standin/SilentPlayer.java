/*
 * Stand-in for the phone's sound (the app's alert sounds and received voice clips): a player that plays
 * nothing. Used where the host's Manager.createPlayer returns null (MicroEmulator 2.0.4 serves no
 * "audio/wav" and no AMR). Once started it reports the end of the media at once, on its own thread as a
 * real player does.
 */
package standin;

public final class SilentPlayer extends StandInPlayer implements Runnable {

  public SilentPlayer(String contentType) {
    super(contentType, null);
  }

  protected void started() {
    new Thread(this).start();
  }

  public void run() {
    ended();
  }
}
