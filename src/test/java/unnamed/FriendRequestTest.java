/*
 * Drives the emulated phone as user 10002 through adding friends, answering friend requests,
 * searching and opening profiles, and checks each outcome on screen, on the server and on a second
 * client (PeerClient). Every test shares one logged-in GameContext, booted once, and the tests run
 * in name order. Most tests finish with back(), so the next test's key sequence starts again from
 * chatPanel. findMenu and add turn key paths into menu picks, and form waits until a given notice
 * form is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Friends, searches and profiles as Bob (10002): adding by number (Erin adds at once, Dave refuses, Frank wants a
 * reason), answering requests of PeerClients, searches, and a contact's info page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendRequestTest {
    /**
     * Set once in boot and read by every helper and test; because it is never reset, a test that
     * leaves an unexpected screen shifts all later key paths.
     */
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10002", "bob2");
    }

    /** Options menu of the friends tab's first row, "find/add friends" submenu, entry n. */
    static void findMenu(String... rest) {
        // "3" and SOFT1 open the options menu, and three DOWNs reach its fourth entry; rest then
        // picks inside the submenu: "SELECT" is the first entry (by number), "DOWN","SELECT" the
        // second (by nickname), two DOWNs the third (by condition).
        Phone.keys("3", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        Phone.keys(rest);
    }

    /** Number form, then the looked-up row's menu entry "add". */
    static void add(String uin) {
        findMenu("SELECT");
        Emu.type(uin);
        Phone.keys("SOFT2");
        // Waits up to 5000 ms for the result list with no notice bar active, so the following
        // SOFT1 lands on the list's menu.
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof ItemListScreen && !NoticeBar.isActive()));
        Phone.keys("SOFT1", "SELECT");
    }

    /** Waits for a form whose first text is this one. */
    static void form(String text) {
        // size() is checked before get(0) so an empty form keeps waiting instead of throwing; the
        // expected text is also the failure message.
        assertTrue(text, Phone.waitFor(5000, () -> Emu.current() instanceof Form && ((Form) Emu.current()).size() > 0
            && text.equals(((StringItem) ((Form) Emu.current()).get(0)).getText())));
    }

    static boolean back() {
        // Presses SOFT2 at most four times and stops as soon as chatPanel shows; the result is
        // returned so callers can assert that they got back.
        for (int i = 0; i < 4 && app.display.getScreen() != app.chatPanel; i++) Emu.press("SOFT2");
        return app.display.getScreen() == app.chatPanel;
    }

    @Test
    public void a_addedRefusedAndAskedForAReason() throws Exception {
        PeerClient frank = new PeerClient(2000000001L);
        frank.login("frank6");
        // 1234567890 is accepted at once, so the server must already list the pair as friends when
        // form "#20 1234567890" shows.
        add("1234567890");
        form("#20 1234567890");
        assertTrue(Phone.server.friends(10002, 1234567890L));
        Phone.keys("SOFT1");
        assertTrue(back());
        // 10004 refuses, which shows form "#21 10004", and the server pairing is not checked.
        add("10004");
        form("#21 10004");
        Phone.keys("SOFT1");
        assertTrue(back());
        // 2000000001 asks for a reason: a screen titled "#18" takes the typed text, and Frank must
        // receive it as an event of type 6.
        add("2000000001");
        assertTrue(Phone.waitFor(5000, () -> "#18".equals(Emu.current().getTitle())));
        Emu.type("it is bob");
        Phone.keys("SOFT2");
        assertTrue(frank.await(5000, () -> frank.events.stream().anyMatch(e -> e.type() == 6 && e.body().equals("it is bob"))));
        assertTrue(back());
    }

    @Test
    public void b_incomingRequestsRefusedOrAcceptedAndAddedBack() throws Exception {
        PeerClient dave = new PeerClient(10004);
        dave.login("dave4");
        dave.askFriend(10002, "dave here");
        Tabs.systemMessage("dave here");
        // second tab, system row (under header -6), its left soft key opens the request
        Phone.keys("LEFT", "DOWN", "DOWN", "SELECT", "DOWN");
        // Row 3 of secondTab holds the system MessageQueue; the test waits until it reports
        // isRunning before opening it with SOFT2.
        assertTrue(Phone.waitFor(5000, () -> ((MessageQueue) app.secondTab.itemAt(3).data).isRunning()));
        Phone.keys("SOFT2");
        // The request form's text joins the sender's number, "#15" and the request message, e.g.
        // "10004#15dave here".
        form("10004#15dave here");
        // The third menu entry refuses with a typed reason, which Dave must get as an event of
        // type 0.
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT");
        Emu.type("no thanks");
        Phone.keys("SOFT2");
        assertTrue(dave.await(5000, () -> dave.events.stream().anyMatch(e -> e.type() == 0 && e.body().equals("no thanks"))));
        PeerClient frank = new PeerClient(2000000001L);
        frank.login("frank6");
        frank.askFriend(10002, "frank here");
        assertTrue(Phone.waitFor(5000, () -> ((MessageQueue) app.secondTab.itemAt(3).data).isRunning()));
        Phone.keys("SOFT2");
        form("2000000001#15frank here");
        // The second menu entry accepts, so the "#20" form and the server pairing follow for
        // 2000000001.
        Phone.keys("SOFT1", "DOWN", "SELECT");
        form("#20 2000000001");
        assertTrue(Phone.server.friends(10002, 2000000001L));
        // Back leaves the answered request behind
        Phone.keys("SOFT1");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() == app.display && app.display.getScreen() == app.chatPanel));
        // RIGHT undoes the LEFT pressed at the start of this test, so the next test's key paths
        // start from the same tab.
        Phone.keys("RIGHT");
    }

    @Test
    public void c_searchByNicknameAndCondition() {
        // "av" matches the nickname Dave, which must be the selected row; the row menu's second
        // entry then opens his page in the browser, with uin=10004 in the address.
        findMenu("DOWN", "SELECT");
        Emu.type("av");
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof ItemListScreen && !NoticeBar.isActive()));
        assertEquals("Dave", ((ItemListScreen) app.display.getScreen()).getSelectedItem().getName());
        Phone.keys("SOFT1", "DOWN", "SELECT");
        BrowserScreen web = ((FallbackBackend) app.getBackend()).screen;
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == web && web.state == '8'
            && web.browser.getPageInfo().url.contains("uin=10004")));
        assertTrue(back());
        findMenu("DOWN", "SELECT");
        Emu.type("zzz");
        Phone.keys("SOFT2");
        // A search with no match shows notice "#100" instead of a list; SOFT1 dismisses it.
        assertTrue(Phone.waitFor(5000, () -> NoticeBar.isActive() && "#100".equals(Tabs.notice(app))));
        Phone.keys("SOFT1");
        assertTrue(back());
        // The third entry is sent with SOFT2 straight away (no condition changed), and the private
        // "items" Vector of the result screen must hold 5 entries.
        findMenu("DOWN", "DOWN", "SELECT", "SOFT2");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof ItemListScreen && !NoticeBar.isActive()));
        Vector<?> found = (Vector<?>) Tabs.get(app.display.getScreen(), "items");
        assertEquals(5, found.size());
        assertTrue(back());
    }

    @Test
    public void d_contactInfoFromTheContextMenu() {
        // the friends tab, Alice's row, its context menu (left soft key): "view info" is the fifth entry
        Phone.keys("3", "DOWN", "SELECT");
        // Presses DOWN at most five times until the selected row's data is friend 10001, so the
        // test does not depend on the order of the friends list.
        for (int i = 0; i < 5 && app.firstTab.itemAt((Integer) Tabs.get(app.firstTab, "selectedIndex")).data
            != AccountStore.getFriend(10001); i++) Emu.press("DOWN");
        Phone.keys("SOFT2", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        BrowserScreen web = ((FallbackBackend) app.getBackend()).screen;
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == web && web.state == '8'
            && web.browser.getPageInfo().url.contains("uin=10001")));
    }

    @Test
    public void e_ownNicknameFromTheOwnAccountMenu() {
        // options menu, own-account submenu (third entry), its sixth entry: the nickname editor
        assertTrue(back());
        // After test d the browser still shows, so back() comes first; the key path then opens the
        // nickname TextBox.
        Phone.keys("3", "SOFT1", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> Emu.current() instanceof javax.microedition.lcdui.TextBox));
        // setString replaces the whole current text, so the old nickname is not left in front of
        // the new one.
        Tabs.ui(() -> ((javax.microedition.lcdui.TextBox) Emu.current()).setString("Bobcat"));
        Phone.keys("SOFT2");
        // Passes only once the new nickname reaches AccountStore, not just the screen.
        assertTrue(Phone.waitFor(5000, () -> "Bobcat".equals(AccountStore.getSelfName())));
        assertTrue(back());
    }
}
