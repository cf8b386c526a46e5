package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: the app (Alice, 10001) against the stand-in server, with PeerClient as the other party:
 * login typed on the login tab, messages both ways, friend requests, search, status, then the
 * frame rules (joined frames, unknown command, kicked, session expiry).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        assertTrue(Phone.waitFor(20000, () -> app.active && NoticeBar.isActive()));
        assertEquals(0, bob.login("bob2"));
    }

    /** A request's reply taken by a Callback of the test. */
    static Packet ask(java.util.function.Consumer<Callback> send) {
        List<Packet> got = new ArrayList<>();
        send.accept(new Callback() {
            public void onMessage(Packet p) { got.add(p); }
            public void onCode(short command) { }
        });
        assertTrue(Phone.waitFor(5000, () -> !got.isEmpty()));
        return got.get(0);
    }

    static boolean loggedIn() {
        return Phone.waitFor(10000, () -> AccountStore.isLoggedIn() && app.online);
    }

    @Test
    public void a_wrongThenRightPassword() {
        // dismiss the login prompt, menu item "messaging" (4th), leave the welcome text, type number and password
        Phone.keys("SOFT2", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT", "SOFT1", "1");
        Emu.type("10001");
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type("alice");
        Phone.keys("SOFT2", "SOFT2");
        assertTrue("refusal shown", Phone.waitFor(5000, () -> NoticeBar.isActive() && !app.menuPanel.animating));
        assertFalse(AccountStore.isLoggedIn());
        assertFalse(Phone.server.online(10001));
        Phone.keys("SOFT1", "1");
        Emu.type("1");
        Phone.keys("SOFT2", "SOFT2");
        assertTrue("contact tabs", loggedIn());
        assertTrue(Phone.server.online(10001));
        assertEquals("Bob", AccountStore.getFriend(10002).getNickname());
    }

    @Test
    public void b0_ownAvatarFetchedAfterReply130() {
        // J33: reply 130 names the picture; GetFile on port 80 brings it; the account keeps it (shown in the header)
        assertTrue(Phone.waitFor(5000, () -> AccountStore.account.getLastImageId() == 1));
        byte[] png = AccountStore.account.getImageData();
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void b_messagesBothWays() throws Exception {
        AccountStore.sendMessage(AccountStore.getFriend(10002), "hello bob");
        assertTrue(bob.await(5000, () -> "hello bob".equals(bob.lastFrom(10001))));
        bob.sendMessage(10001, "hi alice");
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> b.getLastMessage() != null && "hi alice".equals(b.getLastMessage().getText())));
        assertEquals(10002, b.getLastMessage().getSenderId());
        // a group message and a temporary-session message from a stranger reach the app too
        bob.sendGroup(5001, "to the hikers");
        ContactItem hikers = AccountStore.getGroup(5001);
        assertTrue(Phone.waitFor(5000, () -> hikers.getMessages().size() == 1));
        assertEquals("to the hikers", ((Event) hikers.getMessages().elementAt(0)).getText());
        PeerClient erin = new PeerClient(1234567890L);
        erin.login("erin5");
        assertEquals(0, erin.sendTemp(10001, "who is this"));
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getRecentItems().stream().anyMatch(
            f -> ((MessageList) f).getId() == 1234567890L)));
        erin.logout();
    }

    @Test
    public void c_friendRequestsAnswered() throws Exception {
        PeerClient frank = new PeerClient(2000000001L);
        frank.login("frank6");
        assertEquals(0, frank.askFriend(10001, "frank here").status());
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getPendingFriends().size() == 1));
        MessageList asker = (MessageList) AccountStore.getPendingFriends().elementAt(0);
        assertEquals("frank here", asker.getDetails());
        AccountStore.acknowledge(asker.getId());
        assertTrue(frank.await(5000, () -> frank.events.stream().anyMatch(e -> e.type() == 1)));
        assertTrue(Phone.server.friends(10001, 2000000001L));
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getFriend(2000000001L) != null));
        // the app asks, the other side refuses with a reason: the reason reaches the system queue
        PeerClient erin = new PeerClient(1234567890L);
        erin.login("erin5");
        AccountStore.saveReason(1234567890L, "add me");
        assertTrue(erin.await(5000, () -> erin.events.stream().anyMatch(e -> e.body().equals("add me"))));
        erin.refuse(10001, "not now");
        MessageQueue system = (MessageQueue) AccountStore.getSystemItems().elementAt(0);
        assertTrue(Phone.waitFor(5000, () -> system.getQueuedMessages().size() > 1
            && "not now".equals(((Event) system.getQueuedMessages().elementAt(0)).getText())));
        assertFalse(Phone.server.friends(10001, 1234567890L));
    }

    @Test
    public void d_search() {
        IdsMessage byName = (IdsMessage) ask(cb -> AccountStore.client.sendText("r", cb));
        assertEquals(List.of("Carol", "Erin", "Frank"), List.of(byName.titles));
        // by condition: female, any age, any area (never the searcher)
        IdsMessage women = (IdsMessage) ask(cb -> AccountStore.client.sendCommand((short) 2, (short) 0, (short) 0, cb));
        assertEquals(List.of(10003L, 1234567890L), List.of(women.roomIds[0], women.roomIds[1]));
    }

    @Test
    public void e_statusSeenByFriend() throws Exception {
        AccountStore.setStatus((short) 30);
        assertTrue(bob.await(5000, () -> Integer.valueOf(30).equals(bob.statuses.get(10001L))));
        AccountStore.setStatus((short) 40);
        assertTrue(bob.await(5000, () -> Integer.valueOf(20).equals(bob.statuses.get(10001L))));
        AccountStore.setStatus((short) 10);
        bob.setStatus(30);
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getFriend(10002).getStatus() == 30));
    }

    @Test
    public void f_framesJoinedInOneReplyKeepTheirOrder() throws Exception {
        for (int i = 1; i <= 3; i++) bob.sendMessage(10001, "m" + i);
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> "m3".equals(b.getLastMessage().getText())));
        List<String> texts = new ArrayList<>();
        for (Object e : b.loadMessages()) texts.add(0, ((Event) e).getText());
        assertEquals(List.of("m1", "m2", "m3"), texts.subList(texts.size() - 3, texts.size()));
    }

    @Test
    public void g_unknownCommandIsAnErrorReply() {
        Packet p = ask(cb -> AccountStore.client.send((short) 77, null, cb));
        assertEquals(1, p.status);
        assertEquals(2, p.error);
        assertTrue(AccountStore.isLoggedIn());
    }

    @Test
    public void h_loginElsewhereKicksTheApp() throws Exception {
        new PeerClient(10001).login("alice1");
        assertTrue(Phone.waitFor(5000, () -> !AccountStore.isLoggedIn() && !app.online));
        // close the notice, leave the login tab's welcome text, log in with the saved account
        Phone.keys("SOFT1", "SOFT1", "SOFT2");
        assertTrue("logs in again", loggedIn());
    }

    @Test
    public void i_expiredSessionReturnsToLogin() {
        Phone.server.setSessionTimeout(500);
        try {
            assertTrue(Phone.waitFor(8000, () -> !AccountStore.isLoggedIn()));
        } finally {
            Phone.server.setSessionTimeout(60000);
        }
        assertFalse(Phone.server.online(10001));
    }

    @Test
    public void j_keptMessagesArriveAtNextLoginFromTheirFriend() throws Exception {
        bob.login("bob2"); // its session expired with the app's
        bob.sendMessage(10001, "while you were away");
        bob.sendGroup(5001, "group news");
        Phone.keys("SOFT1", "SOFT1", "SOFT2");
        assertTrue(loggedIn());
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> b.getLastMessage() != null
            && "while you were away".equals(b.getLastMessage().getText())));
        assertEquals(1, AccountStore.getGroup(5001).getMessages().size());
    }
}
