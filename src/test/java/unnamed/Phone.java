package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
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

    private Phone() { }

    /**
     * Starts the stand-in server (ports 8080 and 80 as app.jad says) and the app; returns the app.
     * The emulator arguments given come first (e.g. "-d", a device file on the classpath).
     */
    static GameContext start(String... emulatorArgs) throws Exception {
        if (server == null) {
            server = Server.start(8080, 80);
        }
        home = Files.createTempDirectory("phone").toFile();
        new File(home, ".microemulator/filesystem/e/Photos").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("supports.video.capture", "true");
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("audio.encodings", "encoding=amr");
        String[] args = {"--rms", "memory", "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.MainMidlet", "--propertiesjad", "app.jad"};
        String[] all = new String[emulatorArgs.length + args.length];
        System.arraycopy(emulatorArgs, 0, all, 0, emulatorArgs.length);
        System.arraycopy(args, 0, all, emulatorArgs.length, args.length);
        Emu.boot(all);
        return app();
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

    /** Presses the buttons in order (names as Emu.press takes them). */
    static void keys(String... names) {
        for (String n : names) Emu.press(n);
    }
}
