package unnamed;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import standin.Server;

/**
 * Starts the app as its users do, in a headless MicroEmulator, against the stand-in server started
 * in-process on 127.0.0.1 with the run descriptor app.jad (one app per test JVM: surefire forks one
 * JVM per test class). The file system is MicroEmulator's JSR-75 one, rooted in a fresh folder.
 */
final class Phone {
    static Server server;
    static File home;
    /** The emulator arguments of the last start, for the next start (restart). */
    static String[] bootArgs;
    static MIDlet midlet;

    private Phone() { }

    /**
     * Starts the stand-in server (ports 8080 and 80 as app.jad says) and the app on the README's phone
     * (stubs/device/phone.xml); returns the app. Emulator arguments given instead come first (e.g. "-d",
     * another device file on the classpath).
     */
    static GameContext start(String... emulatorArgs) throws Exception {
        if (emulatorArgs.length == 0) emulatorArgs = new String[] {"-d", "device/phone.xml"};
        if (server == null) {
            server = Server.start(8080, 80);
        }
        home = Files.createTempDirectory("phone").toFile();
        new File(home, ".microemulator/filesystem/e/Photos").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("supports.video.capture", "true");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("audio.encodings", "encoding=amr");
        String[] args = {"--rms", "file", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MainMidlet", "--propertiesjad", "app.jad"};
        String[] all = new String[emulatorArgs.length + args.length];
        System.arraycopy(emulatorArgs, 0, all, 0, emulatorArgs.length);
        System.arraycopy(args, 0, all, emulatorArgs.length, args.length);
        Emu.boot(bootArgs = all);
        midlet = MIDletBridge.getCurrentMIDlet();
        return app();
    }

    /**
     * The next start of the app, after the running one was quit: the emulator and the app boot again in
     * a class loader of their own (a phone starts an app in a fresh VM), on the same home and record
     * stores. Returns the new app's GameContext, to be read by reflection (Tabs.get).
     */
    static Object restart() throws Exception {
        MIDlet quit = midlet;
        if (!waitFor(10000, () -> MIDletBridge.getCurrentMIDlet() != quit)) throw new AssertionError("the app did not quit");
        String[] path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) urls[i] = new File(path[i]).toURI().toURL();
        ClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        fresh.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) bootArgs);
        Object next = fresh.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        return Tabs.get(next, "context");
    }

    static GameContext app() {
        return ((MainMidlet) MIDletBridge.getCurrentMIDlet()).context;
    }

    /** Waits up to ms for the condition; false when it did not become true. */
    static boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    /**
     * Waits until the protocol client has read the replies to all its requests and its timer thread has
     * taken them and handed them on (a task queued behind that tick ran), then for the event queue.
     */
    static void settled() {
        if (!waitFor(10000, () -> ((Hashtable<?, ?>) Tabs.get(AccountStore.client, "waiting")).isEmpty()
            && !(Boolean) Tabs.get(AccountStore.client, "posting")
            && ((Vector<?>) Tabs.get(AccountStore.client, "inbox")).isEmpty())) throw new AssertionError("replies pending");
        CountDownLatch ran = new CountDownLatch(1);
        ((Timer) Tabs.get(AccountStore.client, "timer")).schedule(new TimerTask() {
            public void run() { ran.countDown(); }
        }, 0);
        try {
            if (!ran.await(5, TimeUnit.SECONDS)) throw new AssertionError("the client's timer did not run");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Emu.sync();
    }

    /** Presses the buttons in order (names as Emu.press takes them). */
    static void keys(String... names) {
        for (String n : names) Emu.press(n);
    }
}
