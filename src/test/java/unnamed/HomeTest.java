package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home screen's own jobs on the stand-in server's tables, by keys: the grid (digit keys, the
 * layout from the main menu kept after an exit and the next start), the search (typed query, hot
 * words), the ticker, the main menu (about box, exit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = start();
    }

    /** Starts the app and cancels (-7) the login prompt of the first frame; the Web helpers read this app. */
    static GameContext start() throws Exception {
        GameContext app = Phone.start();
        assertTrue("login prompt", Phone.waitFor(15000, () -> app.active && NoticeBar.isActive()));
        Emu.press("SOFT2");
        assertTrue("cancelled", Phone.waitFor(3000, () -> !NoticeBar.isActive()));
        return Web.app = app;
    }

    /** Back to the home screen (the messaging menus' item 17 "main view"). */
    static void home() {
        GameContext app = Phone.app();
        app.returnToMain();
        assertTrue("back on the home screen", Phone.waitFor(3000, () -> app.display.getScreen() == app.mainView));
        Emu.sync();
    }

    /** Exit from the home screen: the prompt, confirmed; the app shuts down and is destroyed. */
    static void exit() {
        Emu.press("SOFT2");
        assertTrue("exit prompt", Phone.waitFor(3000, () -> NoticeBar.isActive() && "#610".equals(Tabs.notice(Phone.app()))));
        Emu.press("SOFT1");
    }

    static boolean stat(String kind, String value) {
        return Phone.server.stats().stream().anyMatch(s -> s.kind().equals(kind) && s.value().equals(value));
    }

    @Test
    public void a_digitKeysOpenTheCellOfThePage() {
        Emu.press("7");
        Emu.sync();
        assertSame("no 7th item: the key is ignored", app.mainView, app.display.getScreen());
        Emu.press("3");
        Web.shows("/www/pick.wml?p=E6");
        assertTrue("the click is reported", Phone.waitFor(3000, () -> stat("item", "603")));
    }

    @Test
    public void d_searchSendsTheTypedQueryAndStepsHotWords() throws Exception {
        home();
        Phone.keys("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "1");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof TextBox));
        String query = ((TextBox) Emu.current()).getString() + " & café";
        Emu.type(" & café");
        Emu.press("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() == app.display));
        Emu.press("SELECT");
        Web.shows("/search?p=Q0&key=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
        home();
        Emu.press("SELECT");
        Web.shows("&key=");
        String word = Web.url().substring(Web.url().indexOf("&key=") + 5);
        int i = 0;
        while (i < 3 && !URLEncoder.encode(ServerClient.getSubtitle(3, i), StandardCharsets.UTF_8).equals(word)) i++;
        assertTrue("a hot word was searched: " + word, i < 3);
        home();
        Phone.keys("RIGHT", "SELECT");
        Web.shows("&key=" + URLEncoder.encode(ServerClient.getSubtitle(3, (i + 1) % 3), StandardCharsets.UTF_8));
        home();
    }

    @Test
    public void e_tickerRotatesAndFireOpensTheFocusedHeadline() {
        home();
        assertTrue("the second headline rotated into view", Phone.waitFor(20000, () -> stat("view", "702")));
        Phone.keys("UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "UP", "RIGHT", "SELECT");
        Web.shows("?p=E7");
        String page = Web.url().contains("page2.wml") ? "701" : "702";
        home();
        assertTrue("FIRE opened the focused headline", Phone.waitFor(3000, () -> stat("click", page)));
    }

    @Test
    public void f_aboutBoxAndBack() {
        home();
        Phone.keys("SOFT1", "UP", "SELECT");
        assertTrue("about " + Emu.current() + " " + app.display.getScreen(), Phone.waitFor(3000, () -> Emu.current() instanceof Form && "#410".equals(Emu.current().getTitle())));
        Emu.press("SOFT1");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() == app.display));
        assertSame(app.mainView, app.display.getScreen());
    }

    @Test
    public void g_layoutKeptAfterExitAndNextStart() throws Exception {
        home();
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT", "DOWN", "SELECT"); // menu, layout submenu: list
        exit();
        Object next = Phone.restart();
        assertEquals("the list layout", 12, Tabs.get(Tabs.get(next, "mainView"), "layoutMode"));
    }
}
