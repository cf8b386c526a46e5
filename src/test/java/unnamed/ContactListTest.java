package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact tabs, removing or blocking a contact and the list rules, as Bob (10002: Alice in
 * slot 0, Carol in slot 1 "Hikers"; member of Hikers 5001, creator of Readers 5002) with Alice
 * online as the PeerClient.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    static GameContext app;
    static PeerClient alice = new PeerClient(10001);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        assertEquals(0, alice.login("alice1"));
        Tabs.login(app, "10002", "bob2");
    }

    @Test
    public void a_friendsByGroupWithOnlineCounts() throws Exception {
        assertEquals("#400(2/2), #144(1/1), Hikers(0/1)", Tabs.rows(app.firstTab));
        Phone.keys("DOWN", "SELECT", "DOWN", "DOWN", "SELECT");
        assertEquals("#400(2/2), #144(1/1), Alice, Hikers(0/1), Carol", Tabs.rows(app.firstTab));
        // '*' hides offline friends but keeps them in the totals; '6' last row, '#' collapses its
        // group, '3' first row
        Phone.keys("ASTERISK");
        assertEquals("#400(2/2), #144(1/1), Alice, Hikers(0/1)", Tabs.rows(app.firstTab));
        Phone.keys("ASTERISK", "6");
        assertEquals(4, Tabs.get(app.firstTab, "selectedIndex"));
        Phone.keys("POUND", "3");
        assertEquals("#400(2/2), #144(1/1), Alice, Hikers(0/1)", Tabs.rows(app.firstTab));
        assertEquals(0, Tabs.get(app.firstTab, "selectedIndex"));
        // a friend going away still counts as online, logging out does not
        alice.setStatus(30);
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getFriend(10001).getStatus() == 30));
        assertEquals("#400(2/2), #144(1/1), Alice, Hikers(0/1)", Tabs.rows(app.firstTab));
        alice.logout();
        assertTrue(Phone.waitFor(5000, () -> Tabs.rows(app.firstTab).contains("#144(0/1)")));
        int skin = app.getSkinIndex();
        Phone.keys("0");
        assertEquals((skin + 1) % 3, app.getSkinIndex());
    }

    @Test
    public void b_groupsTabCreatedFirstChatInfoMembers() {
        Phone.keys("RIGHT");
        assertEquals(app.thirdTab, app.chatPanel.currentItem());
        assertEquals("Readers, Hikers", Tabs.rows(app.thirdTab));
        Phone.keys("SELECT");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == app.conversationScreen));
        assertEquals(1, app.conversationScreen.getItemCount());
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == app.chatPanel));
        Phone.keys("SOFT2");
        BrowserScreen web = ((FallbackBackend) app.getBackend()).screen;
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == web && web.state == '8'
            && web.browser.getPageInfo().url.contains("gid=5002")));
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == app.chatPanel));
        // options menu, fourth entry: the member list
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof ItemListScreen
            && ((ItemListScreen) app.display.getScreen()).getSelectedItem() != null));
        ItemListScreen members = (ItemListScreen) app.display.getScreen();
        assertEquals(3, ((java.util.Vector<?>) Tabs.get(members, "items")).size());
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == app.chatPanel));
    }

    @Test
    public void c_secondTabRecentGroupsSystemPendingBanner() throws Exception {
        PeerClient frank = new PeerClient(2000000001L);
        frank.login("frank6");
        frank.askFriend(10002, "hi bob");
        Phone.keys("RIGHT");
        assertEquals(app.secondTab, app.chatPanel.currentItem());
        assertTrue(Phone.waitFor(5000, () -> Tabs.rows(app.secondTab).equals("#166(0), #167(1), #168(1), #169(1)")));
        Phone.keys("DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals("Frank", ((MessageList) app.secondTab.itemAt(4).data).getName());
        // the banner above the rows: UP from the first row selects it, FIRE counts it as opened
        Phone.keys("3", "UP", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> Phone.server.stats().stream().anyMatch(s -> s.kind().equals("open"))));
    }

    @Test
    public void d_removeAndBlockAfterConfirm() throws Exception {
        Phone.keys("RIGHT", "6", "SELECT", "6");
        // the open Readers chat adds the chat header (-1) as the second row
        assertEquals("Carol", ((MessageList) app.firstTab.itemAt(5).data).getName());
        // options, fourth entry (contact submenu), fourth entry "remove", then confirm
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals("#138", Tabs.notice(app));
        Phone.keys("SOFT1");
        assertTrue(Phone.waitFor(5000, () -> !Phone.server.friends(10002, 10003)));
        assertTrue(Phone.waitFor(5000, () -> Tabs.rows(app.firstTab).equals("#400(2/2), \u6b63\u5728\u804a\u5929(1/1), #144(0/1), Alice, Hikers(0/0)")));
        Phone.keys("3", "DOWN", "DOWN", "DOWN", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals("#139", Tabs.notice(app));
        Phone.keys("SOFT1");
        assertTrue(Phone.waitFor(5000, () -> !Phone.server.friends(10002, 10001)));
        assertTrue(Phone.waitFor(5000, () -> "#141".equals(app.getStatusText())));
        alice.login("alice1");
        assertFalse(alice.sendMessage(10002, "still there?") == 0);
    }
}
