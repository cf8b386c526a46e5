/*
 * Rebuilds the server's data file so that the home screen gets 14 grid items, no ticker headlines
 * and a search address without a query, then starts the server and the app on it. boot copies
 * stubs/server-data.txt without its "E\t6\t", "E\t7\t" and "Q\t" lines, appends new rows, writes
 * the result to a temp file and passes it to Server.start. The tests run in name order on one app
 * and read private int fields of the home screen (SearchGridScreen) by reflection; HomeTest.home()
 * brings each one back to the home screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import standin.Server;

/**
 * The home screen's rules on other tables than the stand-in server's usual ones: 14 grid items (more
 * than a page), no ticker headlines, and a search address without a query part; FIRE on the login
 * prompt confirms it (the portal login form, whose Back returns home).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeRulesTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        List<String> data = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/server-data.txt").toPath())) {
            if (!line.startsWith("E\t6\t") && !line.startsWith("E\t7\t") && !line.startsWith("Q\t")) data.add(line);
        }
        // Builds item ids 601 to 614 linking to page2.wml?n=1 to n=14; ${base} is kept for the
        // server to fill in.
        for (int i = 1; i <= 14; i++) data.add("E\t6\t" + (600 + i) + "\tItem " + i + "\t\t${base}www/page2.wml?n=" + i + "\t\t");
        // No "?" in this search address, so test b expects the app to add one: "/search?key=".
        data.add("Q\t0\t${base}search");
        File file = File.createTempFile("server-data", ".txt");
        Files.write(file.toPath(), data);
        Phone.server = Server.start(8080, 80, file, new File("stubs/www"));
        app = Phone.start();
        assertTrue("login prompt", Phone.waitFor(15000, () -> app.active && NoticeBar.isActive()));
        Emu.press("SELECT");
        assertTrue("FIRE confirms: the login form", Phone.waitFor(3000, () -> app.display.getScreen() instanceof LoginScreen));
        Emu.press("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == app.mainView));
        // Points the Web helpers at this app instead of the one HomeTest starts.
        Web.app = app;
    }

    static int field(String name) throws Exception {
        Field f = SearchGridScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a private int of the home screen by name; this only works while the field keeps
        // its name and int type.
        return f.getInt(app.mainView);
    }

    static boolean stat(String kind, String value) {
        return Phone.server.stats().stream().anyMatch(s -> s.kind().equals(kind) && s.value().equals(value));
    }

    @Test
    public void a_gridScrollsByRowAndDigitsPickOnTheShownPage() throws Exception {
        assertEquals("the cursor starts on item 4", 4, field("cursor"));
        int rows = field("visibleRows");
        // rows - 1 DOWNs from the starting cursor row move past the last visible row, which
        // scrolls by exactly one row (firstRow 1).
        for (int i = 0; i < rows - 1; i++) Emu.press("DOWN");
        assertEquals("one row scrolled", 1, field("firstRow"));
        Emu.press("POUND");
        Emu.sync();
        assertSame("slot 12 is past the items shown", app.mainView, app.display.getScreen());
        // On the scrolled page, digit 1 must open item 604 (n=4), and the server must record the
        // click.
        Emu.press("1");
        Web.shows("/www/page2.wml?n=4");
        assertTrue(Phone.waitFor(3000, () -> stat("item", "604")));
        HomeTest.home();
    }

    @Test
    public void b_searchAddressWithoutQueryGetsQuestionMark() {
        Phone.keys("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        Web.shows("/search?key=");
        HomeTest.home();
    }

    @Test
    public void c_emptyTickerIgnoresItsKeys() throws Exception {
        // Ten UPs are enough to reach the ticker from any grid row; with no headlines, LEFT, RIGHT
        // and SELECT must leave the home screen showing.
        Phone.keys("UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP");
        assertEquals("the ticker has the focus", 2, field("viewMode"));
        Phone.keys("LEFT", "RIGHT", "SELECT");
        assertSame("nothing opened", app.mainView, app.display.getScreen());
        Phone.keys("DOWN", "SELECT");
        // Only the "n=" prefix is checked, because the item picked after DOWN depends on where the
        // cursor returns.
        Web.shows("/www/page2.wml?n=");
    }
}
