/*
 * Exercises chat through the app's UI as account 10001, while PeerClient instances log in as the
 * other side, so every message can be checked at both ends. boot() logs both accounts in and
 * leaves the selection on friend 10002. The tests run in name order, and each continues from the
 * screen the one before left. Helpers read private fields of the conversation screen through
 * Tabs.get: last() gives the newest row's text and current() the open conversation, while lastIs()
 * polls until a text arrives. Waits poll with timeouts because messages cross network threads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Chat and its rules, Alice in the app, Bob and Erin as PeerClients: chats with a friend, a
 * group and a stranger (temporary session and its result codes), the incoming-message alert (vibration,
 * key 5), switching and closing, emoticons, quick replies, and the limit of ten conversations.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static GameContext app;
    /**
     * Each PeerClient is built with the account id it logs into; erin is not in 10001's friend
     * list, which makes its chat a temporary session in f_.
     */
    static PeerClient bob = new PeerClient(10002);
    static PeerClient erin = new PeerClient(1234567890);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10001", "alice1");
        // login returns 0 on success, so a failed peer login stops the class at once.
        assertEquals(0, bob.login("bob2"));
        Phone.keys("DOWN", "SELECT", "DOWN"); // open the friends group, select Bob
    }

    /** The text of the newest row of the open chat. */
    static String last() {
        ScrollList list = (ScrollList) Tabs.get(Phone.app().conversationScreen, "messageList");
        int n = list.getItemCount();
        // The row count comes from getItemCount and indexes the private items array; an empty chat
        // yields null.
        return n == 0 ? null : ((ToolbarDrawer[]) Tabs.get(list, "items"))[n - 1].text;
    }

    static ScheduledTask current() {
        return (ScheduledTask) Tabs.get(Phone.app().conversationScreen, "currentItem");
    }

    static boolean lastIs(String text) {
        // Polls for up to 5 s, since an incoming message reaches the list on another thread.
        return Phone.waitFor(5000, () -> text.equals(last()));
    }

    /** Types a text in the chat's editor and sends it. */
    static void say(String text) {
        Phone.keys("SELECT");
        Emu.type(text);
        Phone.keys("SOFT2");
    }

    @Test
    public void a_friendChatBothWays() throws Exception {
        Phone.keys("SELECT");
        assertSame(app.conversationScreen, app.display.getScreen());
        assertEquals(10002, current().getId());
        say("hello bob");
        // bob.await polls the peer's own received messages for the text from 10001.
        assertTrue(bob.await(5000, () -> "hello bob".equals(bob.lastFrom(10001))));
        bob.sendMessage(10001, "hi alice");
        assertTrue(lastIs("hi alice"));
    }

    @Test
    public void b_groupAlertSwitchAndClose() throws Exception {
        // Vibrations are counted by swapping the emulator's static device for a proxy that
        // forwards every call to the real device and counts vibrate calls with a positive
        // duration; buzz is an array so the lambda can change it.
        int[] buzz = {0};
        Device real = DeviceFactory.getDevice();
        Field device = DeviceFactory.class.getDeclaredField("device");
        device.setAccessible(true);
        device.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            (p, m, a) -> { if (m.getName().equals("vibrate") && (Integer) a[0] > 0) buzz[0]++; return m.invoke(real, a); }));
        // Command 32 runs only when option 1 is not 0, so vibration is switched on when it is off
        // and left alone otherwise.
        if (AccountStore.getOption(1) != 0) Tabs.ui(() -> app.onCommand(32)); // vibration on
        Phone.keys("SOFT2"); // leave the chat
        assertTrue(Phone.waitFor(3000, () -> !app.conversationScreen.isActive()));
        try {
            bob.sendGroup(5001, "group hi");
            assertTrue("alert", Phone.waitFor(5000, () -> "#177".equals(Tabs.get(app, "statusText"))));
        } finally {
            // The real device goes back in finally, so a failed alert wait leaves no proxy behind
            // for later tests.
            device.set(null, real);
        }
        // Exactly one vibration for the one group message.
        assertEquals("vibration", 1, buzz[0]);
        Phone.keys("5"); // the next target: the group chat opens as the second conversation
        assertEquals(5001, current().getId());
        assertTrue(lastIs("group hi"));
        say("hikers hi");
        assertTrue(Phone.waitFor(5000, () -> Phone.server.messages().stream()
            .anyMatch(m -> m.kind() == 1 && m.to() == 5001 && m.text().equals("hikers hi"))));
        // statusStartTime is captured so the test can prove that the next group message, shown in
        // the open chat, raises no new alert.
        Object alerted = Tabs.get(app, "statusStartTime");
        bob.sendGroup(5001, "all here");
        assertTrue(lastIs("all here"));
        assertEquals("no alert for what the open chat shows", alerted, Tabs.get(app, "statusStartTime"));
        // LEFT switches to the first open conversation, which still ends with the message from
        // 10002.
        Phone.keys("LEFT");
        assertEquals(10002, current().getId());
        assertEquals("hi alice", last());
        Phone.keys("SOFT1", "UP", "SELECT"); // menu, last entry: close this conversation
        // Closing the current conversation makes the group current; closing all empties the screen
        // and returns to the chat panel.
        assertEquals(1, app.conversationScreen.getItemCount());
        assertEquals(5001, current().getId());
        Phone.keys("SOFT1", "UP", "UP", "SELECT"); // close all
        assertEquals(0, app.conversationScreen.getItemCount());
        assertSame(app.chatPanel, app.display.getScreen());
    }

    @Test
    public void c_emoticonFromThePicker() throws Exception {
        Phone.keys("SELECT"); // Bob again
        Phone.keys("DOWN", "SELECT"); // toolbar slot 0: the picker
        assertTrue(app.display.getScreen() instanceof EmojiRenderer);
        // The sent text carries the index 8 after a leading control character, and
        // EmojiRenderer.decode maps it to its tag.
        Phone.keys("DOWN", "LEFT", "SELECT"); // nine to a row: emoticon 8, sent at once
        assertTrue(bob.await(5000, () -> "\u00148".equals(bob.lastFrom(10001))));
        assertEquals("/shui", EmojiRenderer.decode(bob.lastFrom(10001)));
    }

    /** Moves the selection of the shown list to row i by keys. */
    static void select(int i) {
        List list = (List) Emu.current();
        while (list.getSelectedIndex() < i) Phone.keys("DOWN");
        while (list.getSelectedIndex() > i) Phone.keys("UP");
    }

    @Test
    public void d_quickRepliesAddEditDeleteSend() throws Exception {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT"); // menu: quick replies
        List list = (List) Emu.current();
        // Quick replies come from the chat menu, and the list starts with seven defaults.
        assertEquals(7, list.size()); // the defaults
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT"); // commands: add
        Emu.type("on my way");
        Phone.keys("SOFT2");
        select(7);
        Phone.keys("SOFT1", "DOWN", "SELECT"); // edit
        // Only "!" is typed here, yet the result is "on my way!", so the editor opens holding the
        // existing text.
        Emu.type("!");
        Phone.keys("SOFT2");
        assertEquals("on my way!", list.getString(7));
        select(0);
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT"); // delete
        // Deleting row 0 shifts the rest up: stored list 7 keeps seven entries, with the new reply
        // at index 6.
        assertEquals(7, AccountStore.loadList(7).size());
        assertEquals("on my way!", AccountStore.loadList(7).elementAt(6));
        select(6);
        Phone.keys("SOFT2"); // pick: sent at once
        assertTrue(bob.await(5000, () -> "on my way!".equals(bob.lastFrom(10001))));
    }

    @Test
    public void f_temporarySessionResults() throws Exception {
        assertEquals(0, erin.login("erin5"));
        assertEquals(0, erin.sendTemp(10001, "hi, I am Erin"));
        // A message from an account outside the friend list shows up as a current target that is a
        // MessageList of type 10.
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getCurrentTarget() instanceof MessageList m && m.getType() == 10));
        Phone.keys("5");
        assertEquals(1234567890, current().getId());
        assertTrue(lastIs("hi, I am Erin"));
        // Each send waits for the server's result code; result 0 clears pendingMessage.
        say("hello erin"); // result 0: delivered
        assertTrue(erin.await(5000, () -> "hello erin".equals(erin.lastFrom(10001))));
        assertTrue(Phone.waitFor(5000, () -> Tabs.get(app.conversationScreen, "pendingMessage") == null));
        erin.logout();
        // Once erin has logged out, result 8 puts the timeout text in the chat and also clears the
        // pending send.
        say("still there?"); // result 8: the session timed out
        assertTrue(lastIs("临时会话已超时，发送失败！"));
        assertNull("the answer ends the pending send", Tabs.get(app.conversationScreen, "pendingMessage"));
        erin.login("erin5");
        // Call 95 with target 10001 and flag 1 makes erin block the account, so the next send gets
        // a result other than 0 or 8 and shows the server-error text.
        erin.call(95, o -> { o.writeLong(10001); o.writeByte(1); }); // Erin blocks Alice
        say("hello?"); // another result: server error
        assertTrue(lastIs("消息发送失败，服务器错误！"));
    }

    @Test
    public void g_tenConversationsAtMost() {
        // Command 1027 closes every conversation on the UI thread, giving an empty start.
        Tabs.ui(() -> app.conversationScreen.onCommand(1027)); // close all
        assertEquals(0, app.conversationScreen.getItemCount());
        boolean[] added = new boolean[12];
        Tabs.ui(() -> {
            for (int i = 0; i < 11; i++) {
                // Friends 20000 to 20010 are opened in one UI task: the tenth succeeds, the
                // eleventh is refused with notice #540, and reopening 20003, already open,
                // succeeds and makes it current without adding a row.
                added[i] = app.conversationScreen.openConversation(AccountStore.createFriend(20000 + i, "n" + i, "", (short) 9, 100));
            }
            added[11] = app.conversationScreen.openConversation(AccountStore.createFriend(20003, "n3", "", (short) 9, 100));
        });
        assertTrue(added[9]);
        assertFalse("the eleventh is refused", added[10]);
        assertEquals("#540", Tabs.notice(app));
        assertTrue("an open one is selected again", added[11]);
        assertEquals(10, app.conversationScreen.getItemCount());
        assertEquals(20003, current().getId());
    }
}
