package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings page of the login tab, the toggles of menu 14 and its pages, each kept in the
 * saved account's option bits (what the next start loads).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.openLoginTab(app);
    }

    /** The option bits saved with Alice's account. */
    static int savedBits() {
        long[] ids = new long[3];
        int[] bits = new int[3];
        AccountStore.loadSlots(ids, new String[3], bits, new byte[3], new byte[3][]);
        for (int i = 0; i < 3; i++) if (ids[i] == 10001) return bits[i];
        throw new AssertionError("no saved account");
    }

    /** Options menu of the first row, settings submenu (sixth entry), then the keys given. */
    static void settings(String... keys) {
        Phone.keys("3", "SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        Phone.keys(keys);
    }

    @Test
    public void a_loginTabSettingsPageGoesIntoTheLogin() {
        Phone.keys("1");
        Emu.type("10001");
        Phone.keys("SOFT2", "DOWN", "1");
        Emu.type("alice1");
        // settings button (focus wraps up from the number field), first row, commit
        Phone.keys("SOFT2", "UP", "UP", "SELECT");
        assertTrue(app.display.getScreen() instanceof SettingsScreen);
        Phone.keys("SELECT", "SOFT1");
        assertEquals(app.chatPanel, app.display.getScreen());
        assertTrue(app.loginTab.optionFlags[4]);
        assertEquals(0, AccountStore.getOption(1));
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(10000, () -> app.online && app.chatPanel.currentItem() == app.firstTab));
        assertEquals(SettingsScreen.encodeFlags(app.loginTab.optionFlags), savedBits());
        assertEquals(0x10, savedBits() & 0x10);
    }

    @Test
    public void b_soundVibrationCompactOption5() {
        Tabs.loggedIn(app);
        settings("SELECT");
        assertEquals(1, AccountStore.getOption(0));
        assertEquals(0x8, savedBits() & 0x8);
        settings("DOWN", "SELECT");
        assertEquals(1, AccountStore.getOption(1));
        assertEquals(0, savedBits() & 0x10);
        assertTrue(AccountStore.isCompactView());
        settings("DOWN", "DOWN", "SELECT");
        assertFalse(AccountStore.isCompactView());
        settings("DOWN", "DOWN", "DOWN", "SELECT");
        assertEquals(1, AccountStore.getOption(5));
        assertEquals(0x20, savedBits() & 0x20);
    }

    @Test
    public void c_settingsPageSkinFormLiteAndSaveTraffic() {
        Tabs.loggedIn(app);
        settings("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertTrue(app.display.getScreen() instanceof SettingsScreen);
        Phone.keys("SELECT", "SOFT1");
        assertEquals(0x40, savedBits() & 0x40);
        settings("DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "SELECT", "SOFT2");
        assertEquals(2, app.getSkinIndex());
        assertEquals(2, Prefs.getInt(Config.skinKey));
        // lite mode goes at once; back to full mode (which also saves traffic) and save-traffic on
        // ask on a yes/no page
        assertTrue(AccountStore.isLiteMode());
        settings("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertFalse(AccountStore.isLiteMode());
        settings("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "SOFT1");
        assertTrue(AccountStore.isLiteMode());
        assertTrue(AccountStore.isSaveTraffic());
        settings("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        assertFalse(AccountStore.isSaveTraffic());
        settings("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "SOFT1");
        assertTrue(AccountStore.isSaveTraffic());
    }
}
