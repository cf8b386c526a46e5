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
 * The protocol's rules, Alice (10001) in the app against the stand-in server, Bob (PeerClient) as the
 * other party: the own avatar after reply 130, frames joined in one reply, kicked by a login
 * elsewhere, session expiry, messages kept for the next login, and an unknown command's error reply,
 * logged and uploaded at the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProtocolTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10001", "alice1");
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

    /** Logged out: the session ends (what the server's expiry does), the app shows its notice, closed. */
    static void loggedOut() {
        if (!app.online) return;
        Phone.server.setSessionTimeout(500);
        try {
            assertTrue(Phone.waitFor(8000, () -> !AccountStore.isLoggedIn() && !app.online));
        } finally {
            Phone.server.setSessionTimeout(60000);
        }
        closeNotice();
    }

    /** Waits for the notice the app shows when its session ends, and for the rest of that step, then closes it. */
    static void closeNotice() {
        assertTrue("notice", Phone.waitFor(5000, NoticeBar::isActive));
        Phone.settled();
        Emu.press("SOFT1");
    }

    @Test
    public void a_ownAvatarFetchedAfterReply130() {
        // Reply 130 names the picture; GetFile on port 80 brings it; the account keeps it (shown in the header)
        Tabs.loggedIn(app);
        assertTrue(Phone.waitFor(5000, () -> AccountStore.account.getLastImageId() == 1));
        byte[] png = AccountStore.account.getAvatar();
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void b_framesJoinedInOneReplyKeepTheirOrder() throws Exception {
        Tabs.loggedIn(app);
        for (int i = 1; i <= 3; i++) bob.sendMessage(10001, "m" + i);
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> b.getLastMessage() != null && "m3".equals(b.getLastMessage().getText())));
        List<String> texts = new ArrayList<>();
        for (Object e : b.loadMessages()) texts.add(0, ((Event) e).getText());
        assertEquals(List.of("m1", "m2", "m3"), texts.subList(texts.size() - 3, texts.size()));
    }

    @Test
    public void c_loginElsewhereKicksTheApp() throws Exception {
        Tabs.loggedIn(app);
        new PeerClient(10001).login("alice1");
        assertTrue(Phone.waitFor(5000, () -> !AccountStore.isLoggedIn() && !app.online));
        closeNotice();
        Tabs.loggedIn(app);
        assertTrue(Phone.server.online(10001));
    }

    @Test
    public void d_expiredSessionReturnsToLogin() throws Exception {
        Tabs.loggedIn(app);
        loggedOut();
        assertFalse(Phone.server.online(10001));
        assertEquals(app.loginTab, app.chatPanel.currentItem());
    }

    @Test
    public void e_keptMessagesArriveAtNextLoginFromTheirFriend() throws Exception {
        loggedOut();
        bob.login("bob2"); // its session may have expired with the app's
        bob.sendMessage(10001, "while you were away");
        bob.sendGroup(5001, "group news");
        Tabs.loggedIn(app);
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> b.getLastMessage() != null
            && "while you were away".equals(b.getLastMessage().getText())));
        assertTrue(Phone.waitFor(5000, () -> AccountStore.getGroup(5001).getMessages().size() == 1));
    }

    @Test
    public void f_unknownCommandIsAnErrorReplyUploadedAtTheNextStart() throws Exception {
        Tabs.loggedIn(app);
        Packet p = ask(cb -> AccountStore.client.send((short) 77, null, cb));
        assertEquals(1, p.status);
        assertEquals(2, p.error);
        assertTrue(AccountStore.isLoggedIn());
        // the messaging panel's exit keeps the log; the app is then quit from the home screen
        Tabs.ui(app::confirmQuit);
        assertTrue(Phone.waitFor(5000, () -> !app.online && !NoticeBar.isActive()));
        HomeTest.home();
        HomeTest.exit();
        Phone.restart();
        assertTrue("uploaded at the next start", Phone.waitFor(10000, () -> !Phone.server.logs().isEmpty()));
        assertTrue(Phone.server.logs().get(0).text().contains("error 77 2"));
        assertEquals(NetworkLink.logKey, Phone.server.logs().get(0).key());
    }
}
