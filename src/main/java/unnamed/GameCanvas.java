/*
 * Forwards painting, key events and show/hide notifications from the MIDP display to the current
 * CanvasScreen, and keeps a stack of visited screens and Displayables for back navigation.
 * setScreen and showDisplayable switch what is shown and may push it; goBack and returnTo pop the
 * stack and then re-show an entry through those same methods, which push it again. Compound stack
 * operations lock screenStack, while the visibility calls in showNotify and setScreen lock the
 * canvas. A tick timer started once by startTicking gates scheduleTask, which runs extra
 * TimerTasks on a second, lazily created timer.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that shows one CanvasScreen at a time. screenStack can hold both CanvasScreen
 * screens and plain Displayables.
 */
public final class GameCanvas extends Canvas {

  /**
   * Milliseconds before the first tick and between later ticks.
   */
  private int tickInterval = 100;
  private int tickCount = 0;
  /**
   * Set only in startTicking and never cleared here, so scheduleTask ignores all tasks until
   * ticking starts.
   */
  private volatile boolean ticking = false;
  private Timer tickTimer = null;
  private Timer taskTimer = null;
  private Stack screenStack = new Stack();
  private CanvasScreen currentScreen;
  private TickTask tickTask = null;
  private Rect bounds;
  private MIDlet midlet = null;
  private boolean busy;
  /**
   * True from setScreen until the next showDisplayable call.
   */
  private boolean switching = false;
  private Heartbeat keyListener;

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    // Uses the superclass sizes because getWidth and getHeight are overridden to read bounds,
    // which does not exist yet.
    bounds = new Rect(0, 0, super.getWidth(), super.getHeight());
  }

  public final void sizeChanged(int w, int h) {
    // Updates bounds in place, so holders of the object from getBounds see the new size.
    bounds.set(0, 0, w, h);

    if (currentScreen != null) {
      currentScreen.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }
  }

  /**
   * Synchronized and idempotent: a second call returns early instead of starting another timer.
   */
  public final synchronized void startTicking() {
    if (ticking) {
      return;
    }
    tickTimer = new Timer();
    tickTask = new TickTask(this);
    tickTimer.schedule(tickTask, tickInterval, tickInterval);
    ticking = true;
  }

  public final int getTickCount() {
    return tickCount;
  }

  public final MIDlet getMidlet() {
    return midlet;
  }

  public final Display getDisplay() {
    return Display.getDisplay(midlet);
  }

  /**
   * delayOrPeriod is both the first delay and the period; e.g. 500 runs the task after 500 ms,
   * then every 500 ms, at fixed rate or with fixed delay after each run.
   */
  public final synchronized void scheduleTask(
      final TimerTask task, final long delayOrPeriod, boolean isSchedAtFixedRate) {
    if (!ticking) {
      return;
    }
    if (this.taskTimer == null) {
      this.taskTimer = new Timer();
    }
    if (isSchedAtFixedRate) {
      taskTimer.scheduleAtFixedRate(task, delayOrPeriod, delayOrPeriod);
    } else {
      taskTimer.schedule(task, delayOrPeriod, delayOrPeriod);
    }
  }

  public final void repaintBounds() {
    repaint(bounds.x, bounds.y, bounds.width, bounds.height);
  }

  protected final void showNotify() {
    // The event thread's show and setScreen's show of another thread never run at once.
    synchronized (this) {
    if (currentScreen != null) {
      currentScreen.setVisible(true);
    }
    }
    CommandMenu.requestRepaint();
  }

  protected final void hideNotify() {
    // Runs without the canvas lock, unlike the setVisible calls.
    if (currentScreen != null) {
      currentScreen.onHide();
    }
    CommandMenu.requestRepaint();
  }

  protected final void keyPressed(int code) {
    dispatchKey(code, 0);
  }

  protected final void keyReleased(int code) {
    dispatchKey(code, 1);
  }

  protected final void keyRepeated(int code) {
    dispatchKey(code, 2);
  }

  // evt: 0 = pressed, 1 = released, 2 = repeated
  private void dispatchKey(int code, int evt) {
    if (currentScreen != null) {
      switch (evt) {
        case 0:
          currentScreen.handleKey(code);
          break;

        case 1:
          break;

        case 2:
          currentScreen.handleKey(code);
          break;
      }
      // Released events reach no screen but still pulse the listener; with no current screen
      // nothing is pulsed.
      if (keyListener != null) {
        keyListener.pulse();
      }
    }
  }

  protected final void paint(Graphics g) {
    g.setFont(TextRenderer.normalFont);
    // The clip is set in translated coordinates, so the screen paints from 0,0 within the bounds
    // size.
    if (bounds.x > 0 || bounds.y > 0) {
      g.translate(bounds.x, bounds.y);
    }
    g.setClip(0, 0, bounds.width, bounds.height);

    if (currentScreen != null) {
      currentScreen.paint(g);
    }
  }

  public final boolean isSwitching() {
    return switching;
  }

  public final void showDisplayable(Displayable newD, boolean push) {
    // Clears the switching flag even when newD is null and nothing changes.
    switching = false;
    if (newD != null) {
      Display.getDisplay(midlet).setCurrent(newD);
      if (push) {
        synchronized (screenStack) {
          screenStack.push(newD);
        }
      }
      try {
        // Pauses the calling thread 100 ms after the switch; an interrupt just ends the pause
        // early.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  public final void showAlert(final Alert alert) {
    Display display = Display.getDisplay(midlet);
    Object show = null;
    try {
      show = screenStack.peek();
    } catch (EmptyStackException e) {
    }

    // With an empty stack, the alert returns to whatever is currently displayed. A CanvasScreen is
    // shown through this canvas, so the canvas becomes the next displayable.
    if (show == null) {
      show = display.getCurrent();
    } else if (show instanceof CanvasScreen) {
      show = this;
    }
    // A screen switch asked for just before may still wait in the display's event queue, while an
    // alert would be set at once and then replaced by it; so the alert is queued after the switch.
    final Displayable next = (Displayable) show;
    display.callSerially(new Runnable() {
      public void run() {
        Display.getDisplay(midlet).setCurrent(alert, next);
      }
    });
  }

  public final void goBack() {
    // When the canvas is shown, the top entry is compared with the current screen, otherwise with
    // the displayed Displayable. If the top is what is shown, the next entry down is re-shown; if
    // it is the only entry, nothing happens. If the top is not shown, the top itself is re-shown.
    // E.g. stack [A, B] with B shown pops B, and returnTo(A) pops A and pushes it back, leaving
    // [A].
    synchronized (screenStack) {
      if (screenStack.empty()) {
        return;
      }
      Object top = screenStack.peek();
      Displayable last = Display.getDisplay(midlet).getCurrent();
      if (last == null) {
        return;
      }
      if (last.equals(this)) {
        if (top.equals(currentScreen)) {
          if (screenStack.size() > 1) {
            screenStack.pop();
            returnTo(screenStack.peek());
          }
        } else {
          returnTo(top);
        }
      } else {
        if (top.equals(last)) {
          if (screenStack.size() > 1) {
            screenStack.pop();
            returnTo(screenStack.peek());
          }
        } else {
          returnTo(top);
        }
      }
    }
  }

  public final void returnTo(Object obj) {
    synchronized (screenStack) {
      // Unknown objects are ignored; otherwise every entry above obj and obj itself are popped,
      // and the show call below pushes obj again.
      if (screenStack.search(obj) == -1) {
        return;
      }
      Object top;
      do {
        top = screenStack.pop();
      } while (!top.equals(obj));

      if (top instanceof CanvasScreen) {
        setScreen((CanvasScreen) top, true);
      } else {
        showDisplayable((Displayable) top, true);
      }
    }
  }

  public final Object popScreen() {
    // Returns null on an empty stack instead of throwing.
    try {
      return screenStack.pop();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  public final Object peekScreen() {
    try {
      return screenStack.peek();
    } catch (EmptyStackException e) {
      return null;
    }
  }

  public final void moveToTop(Object obj) {
    // Entries above obj are discarded, not reordered: [A, B, C] with obj B becomes [A, B].
    synchronized (screenStack) {
      if (screenStack.search(obj) == -1) {
        return;
      }
      Object top;
      do {
        top = screenStack.pop();
      } while (!top.equals(obj));
      screenStack.push(top);
    }
  }

  public final Rect getBounds() {
    return bounds;
  }

  public final int getWidth() {
    return bounds.width;
  }

  public final int getHeight() {
    return bounds.height;
  }

  /**
   * dirty is relative to the screen area, so the bounds offset is added.
   */
  public final void repaintRegion(Rect dirty) {
    repaint(bounds.x + dirty.x, bounds.y + dirty.y, dirty.width, dirty.height);
  }

  public final void setScreen(CanvasScreen s, boolean push) {
    // Brings the canvas to the front if needed; with a null screen it stops there and
    // currentScreen is unchanged.
    switching = true;
    Display display = Display.getDisplay(midlet);
    Displayable current = display.getCurrent();
    if (current == null || !current.equals(this)) {
      display.setCurrent(this);
      setFullScreenMode(true);
    }
    if (s == null) {
      return;
    }

    CanvasScreen old = currentScreen;
    currentScreen = s;
    if (old != null) {
      // The old screen is hidden only after currentScreen already points to the new one.
      old.onHide();
    }
    // Takes the same canvas lock as showNotify's setVisible(true), so the two never overlap.
    synchronized (this) {
    currentScreen.setVisible(false);
    }

    if (push) {
      synchronized (screenStack) {
        screenStack.push(currentScreen);
      }
    }
  }

  public final CanvasScreen getScreen() {
    return currentScreen;
  }

  public final int getGameAction(int keyCode) {
    // Digit, star and pound keys never map to a game action; codes the platform rejects with
    // IllegalArgumentException also give -1.
    if (isNumericKey(keyCode)) {
      return -1;
    }
    try {
      return super.getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return -1;
    }
  }

  public static boolean isNumericKey(int keyCode) {
    return (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR;
  }

  public final void setKeyListener(Heartbeat listener) {
    this.keyListener = listener;
  }

  /**
   * Package-level static accessors that expose private canvas state to other classes in the
   * package.
   */
  static int tickCountOf(GameCanvas canvas) {
    return canvas.tickCount;
  }

  static void setTickCount(GameCanvas canvas, int count) {
    canvas.tickCount = count;
  }

  static CanvasScreen screenOf(GameCanvas canvas) {
    return canvas.currentScreen;
  }

  static boolean isBusy(GameCanvas canvas) {
    return canvas.busy;
  }

  // Always clears the flag; the value argument is not used.
  static void clearBusy(GameCanvas canvas, boolean value) {
    canvas.busy = false;
  }

  static Heartbeat keyListenerOf(GameCanvas canvas) {
    return canvas.keyListener;
  }
}
