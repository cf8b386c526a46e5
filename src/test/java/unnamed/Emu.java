package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** MicroEmulator 2.0.4 harness for plain JUnit (no window). */
final class Emu {
    private Emu() { }

    /** Boots the emulator headless with the given arguments (the MIDlet among them); startApp() has returned. */
    static void boot(String[] args) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(args);
        sync();
    }

    static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    static Displayable current() { return display().getCurrent(); }

    /** Press+release a phone button: SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0..9, ASTERISK, POUND. */
    static void press(String name) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton b = button(name);
        hostRace(() -> im.buttonPressed(b, '\0'));
        hostRace(() -> im.buttonReleased(b, '\0'));
        sync();
    }

    /**
     * Runs a key event. The emulator's repaint (EventDispatcher.put) races with its event thread and
     * may throw a NullPointerException after the key was taken; the next paint covers the lost repaint.
     */
    static void hostRace(Runnable keyEvent) {
        try {
            keyEvent.run();
        } catch (NullPointerException e) {
            if (!"org.microemu.device.ui.EventDispatcher".equals(e.getStackTrace()[0].getClassName())) throw e;
        }
    }

    static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) return b;
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** Types literal characters into the focused TextField or TextBox (like a PC keyboard; no multi-tap). */
    static void type(String text) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton any = button("1");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            hostRace(() -> im.buttonPressed(any, c));
            hostRace(() -> im.buttonReleased(any, c));
        }
        sync();
    }

    /** Waits until the LCDUI event queue has processed everything queued so far. */
    static void sync() {
        final Object lock = new Object();
        final boolean[] done = {false};
        Display d = display().getDisplay();
        d.callSerially(() -> { synchronized (lock) { done[0] = true; lock.notifyAll(); } });
        synchronized (lock) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try { lock.wait(100); } catch (InterruptedException ex) { return; }
            }
        }
        try { Thread.sleep(100); } catch (InterruptedException ex) { }
    }

    /** Repaints and writes the whole phone screen as PNG. */
    static void screenshot(File png) throws Exception {
        display().repaint();
        display().serviceRepaints();
        sync();
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) dd.getDisplayImage()).getImage();
        javax.imageio.ImageIO.write(img, "png", png);
    }
}
