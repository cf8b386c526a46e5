package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The message history (MessageHistoryView), Alice in the app: a friend's history paged by keys, copy,
 * clear with its confirm (cancel keeps it), then the system queue with a friend request, cleared.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(Phone.app(), "10001", "alice1");
        bob.login("bob2");
        for (int i = 1; i <= 7; i++) bob.sendMessage(10001, "m" + i + (i == 7 ? EmojiRenderer.encode("/wen") : ""));
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getFriend(10002).loadMessages().size() == 7));
        Phone.keys("DOWN", "SELECT", "DOWN", "SELECT"); // the chat with Bob
        Phone.keys("DOWN", "LEFT", "SELECT"); // toolbar, last slot: history
    }

    /** The "n/total" counter of the header. */
    static String info() throws Exception {
        Method m = MessageHistoryView.class.getDeclaredMethod("pageInfo");
        m.setAccessible(true);
        return ((String) m.invoke(app.historyView)).replace("\u7b2c", "").replace("\u6761", "");
    }

    /** The text of visible row i (0 at the top). */
    static String row(int i) {
        return ((ToolbarDrawer) ((Vector<?>) Tabs.get(app.historyView, "visibleItems")).elementAt(i)).text;
    }

    @Test
    public void a_friendHistoryPagedCopiedCleared() throws Exception {
        assertSame(app.historyView, app.display.getScreen());
        assertEquals("7/7", info());
        int n = ((Vector<?>) Tabs.get(app.historyView, "visibleItems")).size(); // rows a page
        assertEquals("m7\u0014q", row(n - 1)); // the newest at the bottom
        Phone.keys("UP");
        assertEquals("6/7", info());
        Phone.keys("1"); // a page back
        assertEquals((6 - n) + "/7", info());
        Phone.keys("3"); // the oldest
        assertEquals("1/7", info());
        assertEquals("m1", row(0));
        Phone.keys("4", "4", "4"); // pages forward, clamped at the newest page
        assertEquals("7/7", info());
        Phone.keys("SOFT1", "DOWN", "SELECT"); // copy: emoticons as their codes
        assertEquals("m7/wen", Capability.getClipboardText());
        MessageList friend = (MessageList) Tabs.get(app.historyView, "source");
        Phone.keys("SOFT1", "UP", "SELECT", "SOFT2"); // clear history, cancel
        assertEquals(7, friend.loadMessages().size());
        Phone.keys("SOFT1", "UP", "SELECT", "SOFT1"); // clear history, confirm
        assertEquals("0/0", info());
        assertEquals(0, friend.loadMessages().size());
    }

    @Test
    public void b_systemQueue() throws Exception {
        PeerClient erin = new PeerClient(1234567890);
        erin.login("erin5");
        erin.askFriend(10001, "please add me");
        Tabs.systemMessage("please add me");
        Phone.keys("SOFT2", "SOFT2"); // leave the history and the chat
        while (app.chatPanel.currentItem() != app.secondTab) Phone.keys("RIGHT");
        Phone.keys("DOWN", "DOWN", "SELECT", "DOWN"); // the system queue
        assertTrue(Phone.waitFor(5000, () -> ((MessageQueue) app.secondTab.itemAt((Integer) Tabs.get(app.secondTab, "selectedIndex")).data).isRunning()));
        Phone.keys("SOFT2"); // open: the request is read
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof javax.microedition.lcdui.Form));
        Phone.keys("SOFT1", "SELECT"); // its menu: back
        assertTrue(Phone.waitFor(3000, () -> Emu.current() == app.display));
        Phone.keys("SOFT2"); // open: the queue's history
        assertSame(app.historyView, app.display.getScreen());
        assertEquals("1/1", info());
        assertTrue(row(0).endsWith("please add me"));
        Phone.keys("SOFT1", "DOWN", "SELECT", "SOFT1"); // delete all, confirm
        assertEquals("0/0", info());
    }
}
