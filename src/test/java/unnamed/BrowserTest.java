/*
 * Drives the app's WML browser end to end by key presses on the emulated phone and checks each
 * result through the helpers statically imported from Web (shows, follow, focus, text, screen,
 * wb). The tests run in name order, a_ to g_, and share one booted app. Each test therefore starts
 * on whatever page the one before left open, and home() resets to the main view where a known
 * start is needed. Assertions read browser internals, such as the focused node, the page title and
 * the document's images, as well as the platform requests recorded in platform.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Web.*;

import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The built-in WML browser on the stand-in server's pages, the browser menu and the pages the
 * home screen opens (grid, search, ticker, help), driven by keys from the home screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    /**
     * Runs once before all tests, so every test below shares the app and browser screen that
     * start() sets up.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    private static void home() {
        // Puts the main view back on the display directly, not by keys; sync() then waits for the
        // LCDUI queue, so the next key lands on the home screen and not on the page still shown.
        app.display.returnTo(app.mainView);
        Emu.sync();
    }

    @Test
    public void a_homeScreenOpensItsPages() {
        // Each sequence counts moves from the home screen's focus, so adding or moving a home
        // entry changes which of the expected URLs opens.
        Phone.keys("UP", "UP", "UP", "UP", "UP", "DOWN", "SELECT");
        shows("?p=E6");
        home();
        Phone.keys("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        shows("/search?p=Q0&key=");
        home();
        Phone.keys("UP", "UP", "UP", "UP", "UP", "SELECT");
        shows("?p=E7");
        home();
        // SOFT1 opens the home menu, and five moves down reach the entry that opens the help page.
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        shows("/www/help.wml?p=18");
    }

    @Test
    public void b_linksBackAndForward() throws Exception {
        // Goes back to the home screen first, because a_ leaves the help page open.
        home();
        openStartPage();
        // follow() picks a link by its text and names the URL expected to load; the title is then
        // read from the browser's page info.
        follow("1 A plain page", "/www/page2.wml");
        assertEquals("Page 2", wb().getPageInfo().title);
        // SOFT2 steps back in history to the start page with its p=13 query.
        Emu.press("SOFT2");
        shows("/www/index.wml?p=13");
        // This menu path steps forward in history again and reloads page 2, which the back step
        // left.
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        shows("/www/page2.wml");
    }

    private static void edit(String text) {
        Emu.press("SELECT");
        // Both waits poll for up to 3 s: first for the TextBox editor, then for the browser
        // screen's return, so the next key does not go to the editor.
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof TextBox));
        Emu.type(text);
        Emu.press("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == screen()));
    }

    @Test
    public void c_inputsSelectAndForms() throws Exception {
        // Starts from page 2, where b_ ended, and takes its start page link.
        follow("Start page", "/www/index.wml");
        follow("2 Inputs, select and forms", "/www/form.wml");
        assertEquals("name", ((InputNode) focused()).name);
        // The text mixes a non-ASCII letter and an ampersand, so the echo check below proves both
        // survive form encoding.
        edit("Zoë & Li");
        // The second input is filled by digit keys in its own editor and confirmed with SELECT.
        Phone.keys("DOWN", "SELECT", "4", "2", "SELECT");
        assertEquals("42", ((InputNode) focused()).value);
        Emu.press("DOWN");
        edit("pw");
        // Moving down twice in the select picks the third option; the focused item's selectedIndex
        // leads to the option whose value must be blue.
        Phone.keys("DOWN", "SELECT", "DOWN", "DOWN", "SELECT");
        TextValueItem sel = (TextValueItem) focused();
        assertEquals("blue", ((OptionNode) sel.getChild(sel.selectedIndex)).value);
        // The POST echo page lists the method, the fields and the headers; every fragment must
        // appear, including a Referer taken from the form page's URL.
        follow("Send (POST)", "/echo");
        String t = text();
        for (String s : new String[] {"Method: POST", "name=Zoë & Li", "num=42", "pw=pw", "colour=blue",
            "Referer: http://127.0.0.1:8080/www/form.wml"}) {
            assertTrue(s + " in " + t, t.contains(s));
        }
        Emu.press("SOFT2");
        shows("/www/form.wml");
        // The GET link is matched only by the prefix /echo?, since its query carries the submitted
        // fields.
        follow("Send (GET)", "/echo?");
        assertTrue(text(), text().contains("Method: GET") && text().contains("colour=red")
            && text().contains("form=get"));
    }

    @Test
    public void d_imagesTimerAndEnterForward() throws Exception {
        follow("Start page", "/www/index.wml");
        follow("3 An image", "/www/media.wml");
        // The parsed document is read from the browser's private field: its first image must have
        // loaded and its second must be marked failed.
        WmlDocument doc = (WmlDocument) get(wb(), "document");
        assertNotNull(((ImageItem) doc.images.get(0)).image);
        assertTrue(((ImageItem) doc.images.get(1)).failed);
        Emu.press("SOFT2");
        // The timer card moves on by itself, so page 2 shows without any key.
        follow("4 A timer card", "/www/timer.wml");
        shows("/www/page2.wml");
        follow("Start page", "/www/index.wml");
        focus("4a A card that goes on when entered");
        Emu.press("SELECT");
        shows("/www/page2.wml");
    }

    @Test
    public void e_callAndJavaLinksGoToThePlatform() throws Exception {
        follow("Start page", "/www/index.wml");
        // Neither link loads a page; both URLs go to the platform and are recorded in order, hence
        // the exact list string with the tel: URL first.
        focus("7 Call 10086");
        Emu.press("SELECT");
        focus("8 A Java game (.jar)");
        Emu.press("SELECT");
        assertEquals("[tel:10086, http://127.0.0.1:8080/www/files/game.jar]", platform.toString());
    }

    @Test
    public void f_mttTags() throws Exception {
        follow("5 The app's mtt tags", "/www/mtt.wml");
        // The first link records the page in the recent list; entry 0 of its history holds the
        // title at index 0.
        Emu.press("SELECT");
        assertEquals("mtt tags", ((String[]) ((java.util.Vector) get(screen().recent, "history")).get(0))[0]);
        Emu.press("SOFT2");
        Phone.keys("DOWN", "SELECT", "SOFT2");
        assertEquals("The copied text", Capability.getClipboardText().trim());
        // This link opens the message composer Form; SOFT2 sends it, and the wait checks that the
        // server received the text for 10086.
        Phone.keys("DOWN", "SELECT");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof javax.microedition.lcdui.Form));
        Object composer = Emu.current();
        Emu.press("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> Phone.server.sms().stream()
            .anyMatch(s -> s.number().equals("10086") && s.text().startsWith("Hello from a page"))));
        // After sending, the composer is replaced; SOFT2 brings it back, and SOFT1 then leaves it
        // for the page.
        assertTrue(Phone.waitFor(3000, () -> Emu.current() != composer));
        Emu.press("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() == composer));
        Emu.press("SOFT1");
        shows("/www/mtt.wml");
        focus("Call 10086");
        Emu.press("SELECT");
        assertEquals("tel:10086", platform.get(platform.size() - 1));
        follow("Open the help (app command 1)", "/www/help.wml?p=18");
        Emu.press("SOFT2");
        shows("/www/mtt.wml");
        focus("Close the browser");
        // UP from the close link reaches the checkbox above it, and SELECT toggles it; selecting
        // close must then take the browser screen off the display.
        Phone.keys("UP", "SELECT");
        assertTrue(((CheckNode) focused()).checked);
        Phone.keys("DOWN", "SELECT");
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() != screen()));
    }

    @Test
    public void g_browserMenu() throws Exception {
        home();
        openStartPage();
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        shows("/www/help.wml?p=18");
        // The menu's first entry returns to the start page with from=4 added to the query.
        Phone.keys("SOFT1", "SELECT");
        shows("/www/index.wml?p=13&from=4");
        // This menu path ends in a notice whose text holds the start page's full address.
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "UP", "SELECT");
        assertTrue(NoticeBar.isActive());
        assertTrue(notice().contains("http://127.0.0.1:8080/www/index.wml?p=13"));
        Phone.keys("SOFT1", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(app.display.getScreen() == screen().recent);
        Phone.keys("DOWN", "SELECT");
        shows("/www/help.wml?p=18");
        // The last path clears the recent list, so the count stored under Config.recentCountKey
        // reads zero.
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT", "SOFT1", "DOWN", "SELECT", "SOFT1");
        assertEquals(0, Prefs.getInt(Config.recentCountKey));
    }
}
