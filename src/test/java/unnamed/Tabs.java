package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

/** Steps the contact and login tests share: the login tab by keys, and reads of screen state. */
final class Tabs {
    private Tabs() { }

    /** From the start prompt: home menu, "messaging", number and password on the login tab, login. */
    static void login(GameContext app, String uin, String password) {
        openLoginTab(app);
        Phone.keys("1");
        Emu.type(uin);
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type(password);
        Phone.keys("SOFT2", "SOFT2");
        contactTabs(app);
    }

    /** Closes the start prompt and opens the login tab from the home menu. */
    static void openLoginTab(GameContext app) {
        assertTrue(Phone.waitFor(10000, () -> app.active && NoticeBar.isActive()));
        Phone.keys("SOFT2", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        leaveNotice(app);
    }

    /** The login tab opens on the server's notice once the tables are in: its left soft key leaves it. */
    static void leaveNotice(GameContext app) {
        assertTrue("the login tab", Phone.waitFor(10000, () -> app.display.getScreen() == app.chatPanel
            && app.chatPanel.currentItem() == app.loginTab));
        if ((Integer) get(app.loginTab, "viewMode") == 1) Emu.press("SOFT1");
    }

    /** Logged in: from the login tab (no dialog open), its notice left, the saved account logs in. */
    static void loggedIn(GameContext app) {
        if (app.online) return;
        assertTrue("login tab", Phone.waitFor(10000, () -> app.display.getScreen() == app.chatPanel
            && app.chatPanel.currentItem() == app.loginTab && !NoticeBar.isActive() && !app.loginTab.animating));
        leaveNotice(app);
        Emu.press("SOFT2");
        contactTabs(app);
    }

    /** Waits for the contact tabs of a login, and for the rest of the login's step. */
    static void contactTabs(GameContext app) {
        assertTrue("contact tabs", Phone.waitFor(10000, () -> AccountStore.isLoggedIn() && app.online
            && app.chatPanel.currentItem() == app.firstTab && !NoticeBar.isActive()));
        Phone.settled();
    }

    /** Waits until the system queue holds a message ending with this text (a friend request arrived). */
    static void systemMessage(String end) {
        MessageQueue system = (MessageQueue) AccountStore.getSystemItems().elementAt(0);
        assertTrue(end, Phone.waitFor(5000, () -> system.getQueuedMessages().stream()
            .anyMatch(e -> ((Event) e).getText().endsWith(end))));
    }

    /** A field of an app object, private or not. */
    static Object get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The text of the open dialog (NoticeBar), wrapped or not yet. */
    static String notice(GameContext app) {
        Object pending = get(app.dialogs, "pending");
        if (pending != null) return (String) pending;
        StringBuilder b = new StringBuilder();
        for (Object line : (Vector<?>) get(app.dialogs, "lines")) b.append((char[]) line);
        return b.toString();
    }

    /** The rows of a contact tab as shown: "text (count)" for headers, the contact name for rows. */
    static String rows(ContactListCanvas tab) {
        StringBuilder b = new StringBuilder();
        String[] counts = (String[]) get(tab, "groupCounts");
        for (int i = 0; i < tab.countVisibleItems(); i++) {
            ListItem row = tab.itemAt(i);
            if (b.length() > 0) b.append(", ");
            if (row.kind == 0) {
                b.append(row.text).append(counts != null ? counts[tab.items.indexOf(row)] : "(" + row.children.size() + ")");
            } else {
                b.append(((ScheduledTask) row.data).getName());
            }
        }
        return b.toString();
    }

    /** Runs r on the LCDUI event thread and waits for it. */
    static void ui(Runnable r) {
        Emu.display().getDisplay().callSerially(r);
        Emu.sync();
    }
}
