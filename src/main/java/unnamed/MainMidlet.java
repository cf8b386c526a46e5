package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: builds the application context on the first start and shuts it
 * down once when the MIDlet is destroyed.
 */
public final class MainMidlet extends MIDlet {

  GameContext context;
  private boolean destroyed;

  protected void startApp() {
    if (context == null) {
      context = new GameContext(this);
      context.start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    if (context != null && !destroyed) {
      destroyed = true;
      context.shutdown();
    }
  }
}
