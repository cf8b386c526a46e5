package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** What the browser tests share: the app's browser objects, waits on pages, focus by link text. */
final class Web {
    /** Addresses the app handed to the platform (MIDlet.platformRequest), in order. */
    static final List<String> platform = new Vector<>();
    static GameContext app;

    private Web() { }

    /** Starts the app, closes the start-up prompt and records platform requests. */
    static GameContext start() throws Exception {
        app = HomeTest.start();
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Web.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                if (!m.getName().equals("platformRequest")) return m.invoke(real, a);
                platform.add((String) a[0]);
                return false;
            }));
        return app;
    }

    static BrowserScreen screen() { return ((FallbackBackend) app.getBackend()).screen; }

    static WmlBrowser wb() { return screen().browser; }

    static String url() { return wb().getPageInfo().url; }

    static String text() { return wb().getPageText(); }

    /** Waits until the browser is on screen, done loading, with a page whose address holds part. */
    static void shows(String part) {
        assertTrue("page " + part + ", shown: " + (screen() == null ? null : url()), Phone.waitFor(10000, () ->
            screen() != null && app.display.getScreen() == screen() && screen().state == '8'
                && url() != null && url().contains(part)));
        Emu.sync();
    }

    /** Opens the browser's start page from the home screen's menu (item 5). */
    static void openStartPage() {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        shows("/www/index.wml?p=13");
    }

    /** Moves the focus down until the link or anchor with this text has it. */
    static void focus(String linkText) throws Exception {
        for (int i = 0; i < 80 && !linkText.equals(focusText()); i++) Emu.press(i < 40 ? "DOWN" : "UP");
        assertEquals(linkText, focusText());
    }

    /** The focused link's text, or the text of the focused mtt tag. */
    static String focusText() throws Exception {
        String t = wb().getFocusInfo().title;
        TreeNode n = focused();
        return t != null ? t.trim() : n instanceof ListNode ? ((ListNode) n).text : null;
    }

    /** The text of the notice on screen. */
    static String notice() {
        try {
            Object lines = get(app.dialogs, "lines");
            if (lines == null) return (String) get(app.dialogs, "pending");
            StringBuilder b = new StringBuilder();
            for (Object line : (java.util.Vector<?>) lines) b.append((char[]) line);
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the link with this text and waits for the page whose address holds part. */
    static void follow(String linkText, String part) throws Exception {
        focus(linkText);
        Emu.press("SELECT");
        shows(part);
    }

    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The page's element that has the focus. */
    static TreeNode focused() throws Exception {
        return ((WmlDocument) get(wb(), "document")).focused;
    }
}
