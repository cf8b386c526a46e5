/*
 * Walks through logging in the way a user meets it, from the start prompt to removing the saved
 * account, with each test relying on the screen the previous one left. The tests run in name order
 * on one app, while Bob logs in as a PeerClient to watch Alice's status changes. Results are
 * checked on screen (notices, alerts, titles), in the browser page text, on the server's online
 * list and in AccountStore's saved slots. The last two tests first repair their starting state, so
 * they still run when an earlier test stopped part way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login jobs in the order a user meets them: the second login form from the start prompt,
 * the login tab from the home menu, refusals, login, own status seen by a friend, logout, and
 * removing the saved account.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTabTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        // login returning 0 is taken as success; Bob must be online before Alice's status tests in
        // e.
        assertEquals(0, bob.login("bob2"));
        // Waits up to 10 s for the app to be active with its start prompt showing; test a's first
        // SOFT1 acts on that prompt.
        assertTrue(Phone.waitFor(10000, () -> app.active && NoticeBar.isActive()));
    }

    @Test
    public void a_secondLoginFormLogsInOnThePortal() {
        Phone.keys("SOFT1", "1");
        Emu.type("10001");
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type("alice1");
        Phone.keys("SOFT2", "DOWN", "SELECT");
        BrowserScreen web = ((FallbackBackend) app.getBackend()).screen;
        // web is checked for null because the browser screen may not exist yet; page text is null
        // until a page has loaded.
        assertTrue(Phone.waitFor(10000, () -> web != null && web.state == '8' && web.browser.getPageText() != null
            && web.browser.getPageText().contains("welcome, Alice")));
        // At most three SOFT2 presses back out of the browser; the assert then shows whether the
        // home screen was reached.
        for (int i = 0; i < 3 && app.display.getScreen() != app.mainView; i++) Emu.press("SOFT2");
        assertEquals(app.mainView, app.display.getScreen());
    }

    @Test
    public void b_loginTabFromTheHomeMenu() {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() == app.chatPanel));
        assertEquals(app.loginTab, app.chatPanel.currentItem());
        Tabs.leaveNotice(app);
    }

    @Test
    public void c_emptyNumberAndWrongPasswordAreRefused() {
        // With the number field still empty, SOFT2 shows an Alert "#165"; a wrong password gives
        // the same key as a notice, and the account stays offline on the server.
        Phone.keys("SOFT2");
        assertTrue(Emu.current() instanceof Alert);
        assertEquals("#165", ((Alert) Emu.current()).getString());
        Phone.keys("SOFT2", "1");
        Emu.type("10001");
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type("alice");
        Phone.keys("SOFT2", "SOFT2");
        // Waits for the login animation to end as well, so the notice read is the final answer and
        // not an earlier one.
        assertTrue(Phone.waitFor(5000, () -> NoticeBar.isActive() && !app.loginTab.animating));
        assertEquals("#165", Tabs.notice(app));
        assertFalse(Phone.server.online(10001));
    }

    @Test
    public void d_loginShowsTheThreeContactTabs() {
        Phone.keys("SOFT1", "1");
        Emu.type("1");
        Phone.keys("SOFT2", "SOFT2");
        // Right after the keys, the tab is either still animating or already online; anything else
        // means the login was never sent.
        assertTrue(app.loginTab.animating || app.online);
        assertTrue(Phone.waitFor(10000, () -> app.online && app.chatPanel.currentItem() == app.firstTab));
        assertEquals(3, app.chatPanel.itemCount());
        assertTrue(Phone.server.online(10001));
    }

    @Test
    public void e_friendSeesAwayAndInvisible() throws Exception {
        Tabs.loggedIn(app);
        // options menu, status submenu (third entry), "away" (third), then "invisible" (second)
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "SELECT");
        // Bob sees "away" as status 30 and "invisible" as status 20, keyed by Alice's number.
        assertTrue(bob.await(5000, () -> Integer.valueOf(30).equals(bob.statuses.get(10001L))));
        // A Form may appear after the status change; SOFT1 closes it so the next menu path starts
        // from the tab.
        if (Emu.current() instanceof Form) Emu.press("SOFT1");
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT", "DOWN", "SELECT");
        assertTrue(bob.await(5000, () -> Integer.valueOf(20).equals(bob.statuses.get(10001L))));
        assertTrue(Phone.server.online(10001));
    }

    @Test
    public void f_logoutGoesBackToTheLoginTab() {
        Tabs.loggedIn(app);
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> app.chatPanel.currentItem() == app.loginTab && !app.online));
        assertTrue(Phone.waitFor(5000, () -> !Phone.server.online(10001)));
    }

    @Test
    public void g_savedAccountNeedsItsPasswordToGo() {
        // Logs in again if no slot is saved, then logs out if still online, so the slot exists and
        // the login tab shows whatever f left.
        if (!AccountStore.hasSlot(10001)) Tabs.loggedIn(app); // the account is saved at login
        if (app.online) Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT"); // log out
        Tabs.leaveNotice(app);
        assertTrue(AccountStore.hasSlot(10001));
        Phone.keys("SOFT1", "DOWN", "DOWN", "SELECT", "DOWN");
        assertEquals("#195", Emu.current().getTitle());
        Emu.type("alice");
        Phone.keys("SOFT2");
        // A wrong password shows an Alert and keeps the slot; only the right password, typed after
        // retrying, removes it and returns to chatPanel.
        assertEquals("\u5bc6\u7801\u9519\u8bef", ((Alert) Emu.current()).getString());
        assertTrue(AccountStore.hasSlot(10001));
        Phone.keys("SOFT2", "SOFT1", "SOFT1", "DOWN", "DOWN", "SELECT", "DOWN");
        Emu.type("alice1");
        Phone.keys("SOFT2");
        assertFalse(AccountStore.hasSlot(10001));
        assertEquals(app.chatPanel, app.display.getScreen());
    }
}
