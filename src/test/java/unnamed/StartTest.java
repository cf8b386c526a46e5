package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import com.sun.net.httpserver.HttpServer;
import standin.Server;

/**
 * The MIDlet starts, shows the splash, then the home grid with its search box (the login prompt of
 * the first frame cancelled with -7), its icons drawn though they arrive after the screen is shown.
 */
public class StartTest {
    static GameContext app;

    /** The grid's icons come from a server that answers 2.5 s late, so they arrive after the home screen is shown. */
    @BeforeClass
    public static void boot() throws Exception {
        HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        late.createContext("/", ex -> {
            // The delay makes the icons arrive after the home screen is first drawn; an interrupt
            // only shortens the wait, and the icon is still sent.
            try { Thread.sleep(2500); } catch (InterruptedException e) { }
            byte[] png = new URL("http://127.0.0.1:8080/icon?" + ex.getRequestURI().getRawQuery()).openStream().readAllBytes();
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        // A pool thread per exchange lets several delayed icon requests sleep at the same time
        // instead of one after another.
        late.setExecutor(Executors.newCachedThreadPool());
        late.start();
        List<String> data = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/server-data.txt").toPath())) {
            data.add(line.startsWith("E\t6\t") ? line.replace("${base}icon?", "http://127.0.0.1:" + late.getAddress().getPort() + "/?") : line);
        }
        File file = File.createTempFile("server-data", ".txt");
        Files.write(file.toPath(), data);
        Phone.server = Server.start(8080, 80, file, new File("stubs/www"));
        app = Phone.start();
    }

    /** The phone screen's pixel at x, y (RGB). */
    static int pixel(int x, int y) throws Exception {
        File png = File.createTempFile("screen", ".png");
        Emu.screenshot(png);
        BufferedImage img = ImageIO.read(png);
        png.delete();
        // Masking off alpha lets the result be compared with 0xRRGGBB constants.
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    static Object field(String name) throws Exception {
        Field f = SearchGridScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app.mainView);
    }

    @Test
    public void startsWithTheSplashThenTheHomeGrid() throws Exception {
        assertSame("the home screen is shown from the start", app.mainView, app.display.getScreen());
        assertEquals("splash background", 0x0A4166, pixel(2, 110));
        assertTrue("startup finished", Phone.waitFor(10000, () -> app.active));
        assertTrue("login prompt on the first frame", Phone.waitFor(6000, NoticeBar::isActive));
        Emu.press("SOFT2");
        assertTrue("cancel (-7) closes it", Phone.waitFor(3000, () -> !NoticeBar.isActive()));
        assertSame(app.mainView, app.display.getScreen());
        assertEquals("grid items from the server's tables", 6, ServerClient.getCount(6));
        assertTrue(Phone.waitFor(8000, () -> ServerClient.getImage(6, 0) != null));
        int[] icon = new int[1];
        ServerClient.getImage(6, 0).getRGB(icon, 0, 1, 12, 12, 1, 1);
        Rect grid = (Rect) field("gridRect");
        int w = (Integer) field("cellWidth"), h = (Integer) field("rowHeight"), rows = (Integer) field("visibleRows");
        // Centre of the first cell, with three columns and visibleRows rows centred in gridRect:
        // with grid.x 0, width 240 and w 70, x = (240 - 210) / 2 + 35 = 50.
        int x = grid.x + (grid.width - w * 3) / 2 + w / 2, y = grid.y + (grid.height - h * rows) / 2 + h / 2;
        assertEquals("the first item's icon, downloaded after the screen was shown", icon[0] & 0xFFFFFF, pixel(x, y));
        assertNotEquals("the splash is gone", 0x0A4166, pixel(2, 110));
        int fh = TextRenderer.normalFont.getHeight();
        // Example: display height 320 and font height 14 give 320 - 24 - max(26, 26) = 270.
        assertEquals("the search box's top line", app.theme.searchBarLine & 0xFFFFFF, pixel(2, app.display.getHeight() - 24 - Math.max(fh + 12, 26)));
    }
}
