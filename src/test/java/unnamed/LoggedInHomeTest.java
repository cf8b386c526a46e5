package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * With alice logged in: the licence-gated item of a friend's menu stays hidden, and the exit
 * from the home screen (cancel on -7 keeps the app, -6 confirms: shutdown logs out, then the MIDlet
 * is destroyed).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoggedInHomeTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = HomeTest.start();
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue("the login tab", Phone.waitFor(5000, () -> app.display.getScreen() == app.chatPanel));
        Field notice = SaveSlotScreen.class.getDeclaredField("viewMode");
        notice.setAccessible(true);
        if (notice.getInt(app.loginTab) == 1) Emu.press("SOFT1"); // the login tab's notice closes first
        Emu.press("1");
        assertTrue("the number editor", Phone.waitFor(5000, () -> Emu.current() instanceof TextBox));
        Emu.type("10001");
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type("alice1");
        Phone.keys("SOFT2", "SOFT2");
        assertTrue("logged in: the friends tab", Phone.waitFor(10000,
            () -> AccountStore.isLoggedIn() && app.chatPanel.currentItem() instanceof ContactListCanvas));
    }

    /** The ids of the items of the last menu opened. */
    static Vector<Integer> openMenuIds() throws Exception {
        Field open = CommandMenu.class.getDeclaredField("openMenus");
        Field items = CommandMenu.class.getDeclaredField("items");
        open.setAccessible(true);
        items.setAccessible(true);
        Vector<?> menus = (Vector<?>) open.get(null);
        Vector<Integer> ids = new Vector<>();
        for (Object o : (Vector<?>) items.get(menus.lastElement())) ids.add(((MenuItem) o).id);
        return ids;
    }

    @Test
    public void a_licenceGatedFriendItemStaysHidden() throws Exception {
        // the second friend group holds Bob: expand it, focus him, open the menu's friend submenu
        Phone.keys("DOWN", "SELECT", "DOWN", "SOFT1", "DOWN", "DOWN", "DOWN", "SELECT");
        Vector<Integer> ids = openMenuIds();
        assertTrue("the friend submenu is open: " + ids, ids.contains(23) && ids.contains(52));
        assertFalse(Platform.isAvailable());
        assertFalse("item 46 is licence-gated", ids.contains(46));
        Phone.keys("SOFT2", "SOFT2");
    }

    @Test
    public void b_exitPromptCancelsThenShutsDown() {
        Phone.keys("SOFT1", "UP", "SELECT");
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == app.mainView));
        Emu.press("SOFT2");
        assertTrue("exit prompt", Phone.waitFor(3000, NoticeBar::isActive));
        Emu.press("SOFT2");
        assertTrue("cancelled", Phone.waitFor(3000, () -> !NoticeBar.isActive()));
        Phone.keys("SOFT2", "SOFT1");
        assertTrue("shutdown logs out", Phone.waitFor(10000, () -> !Phone.server.online(10001)));
        assertTrue("then the MIDlet is destroyed",
            Phone.waitFor(10000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet)));
    }
}
