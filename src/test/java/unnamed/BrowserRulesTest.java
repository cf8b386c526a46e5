/*
 * End-to-end checks of the browser's fetch rules against a local server at BASE, driven through
 * key presses and the backend. boot starts the emulator once and opens the start page. The tests
 * then run in name order, and each one begins from the page the previous one left. For example, a
 * ends on Page 2, whose "Start page" link b follows first. title() is the shared wait for a page
 * to finish showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Web.*;

import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The browser's rules: redirects, cookies, the page cache and its max-age, error cards, the size cap, postfields. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserRulesTest {
    static final String BASE = "http://127.0.0.1:8080/";

    @BeforeClass
    public static void boot() throws Exception {
        start();
        openStartPage();
    }

    /**
     * Polls for up to 10000 ms until the screen is in state '8' and the page title matches, then
     * syncs the emulator. The expected title doubles as the failure message.
     */
    private static void title(String title) {
        assertTrue(title, Phone.waitFor(10000, () -> screen().state == '8' && title.equals(wb().getPageInfo().title)));
        Emu.sync();
    }

    @Test
    public void a_redirectIsFollowedAndLinksResolveAgainstItsEnd() throws Exception {
        // The redirect ends at /www/page2.wml, so the relative "Start page" link there must
        // resolve to BASE + "www/index.wml".
        follow("10 A redirect to page 1", "/redirect?to=/www/page2.wml");
        assertEquals("Page 2", wb().getPageInfo().title);
        focus("Start page");
        assertEquals(BASE + "www/index.wml", wb().getFocusInfo().url);
    }

    @Test
    public void b_cookiesAndThePageCache() throws Exception {
        follow("Start page", "/www/index.wml");
        follow("11 Set a cookie", "/cookie");
        assertTrue(text().contains("No cookie came"));
        follow("Show it in echo", "/echo?from=cookie");
        assertTrue(text(), text().contains("Cookie: visit=1"));
        // SOFT2 goes back; the next assertion expects the cached text, since a fresh fetch would
        // now report the cookie.
        Emu.press("SOFT2");
        shows("/cookie");
        assertTrue("back shows the cached page", text().contains("No cookie came"));
        // SOFT1, DOWN, SELECT picks the refresh entry, and the fresh response must report the
        // cookie within 5 s.
        Phone.keys("SOFT1", "DOWN", "SELECT");
        assertTrue("refresh fetches it again", Phone.waitFor(5000, () -> text() != null && text().contains("Cookie sent: visit=1")));
    }

    @Test
    public void c_errorCardsAndTheSizeCap() throws Exception {
        follow("Start page", "/www/index.wml");
        follow("1 A plain page", "/www/page2.wml");
        Emu.press("SOFT2");
        shows("/www/index.wml");
        focus("12 An HTML page (not shown)");
        Emu.press("SELECT");
        title("不支持网页类型");
        assertEquals("the card links back to the page shown", BASE + "www/index.wml", wb().getFocusInfo().url);
        // "v=" plus 25000 copies of "ab+" is 75002 bytes, which must be echoed whole. The later
        // 140000 copies (420002 bytes) must instead give the card titled 系统繁忙, linking to the
        // portal URL.
        screen().post(BASE + "echo", ("v=" + "ab+".repeat(25000)).getBytes(StandardCharsets.ISO_8859_1));
        title("Echo");
        assertTrue("a page over 64 KB is read whole", text().length() > 75000 && text().contains("Start page"));
        screen().post(BASE + "echo", ("v=" + "ab+".repeat(140000)).getBytes(StandardCharsets.ISO_8859_1));
        title("系统繁忙");
        assertTrue(WmlBrowser.portalUrl.startsWith(BASE + "www/index.wml"));
        assertEquals(WmlBrowser.portalUrl, wb().getFocusInfo().url);
        app.getBackend().openUrl(BASE + "www/page2.wml");
        title("Page 2");
        // A missing page must give the same card.
        app.getBackend().openUrl(BASE + "www/none.wml");
        title("系统繁忙");
    }

    @Test
    public void d_postfieldSubstitution() throws Exception {
        // $(a) and $a must both take the input's value x y&z, and $(s) the first option's value 1,
        // as the loop below checks.
        wb().loadCached(BASE + "www/t.wml", null, "<?xml version=\"1.0\" encoding=\"utf-8\"?><wml><card title=\"T\"><p>"
            + "<input name=\"a\" value=\"x y&amp;z\"/><select name=\"s\"><option value=\"1\">One</option>"
            + "<option value=\"2\">Two</option></select><mttapp app=\"2\" value=\"v\" cmd=\"9\">hidden</mttapp>"
            + "<anchor>Go<go href=\"/echo?k=1\"><postfield name=\"a\" value=\"$(a)\"/><postfield name=\"b\" value=\"$a\"/>"
            + "<postfield name=\"s\" value=\"$(s)\"/><postfield name=\"c\" value=\"&#20013;\"/></go></anchor></p></card></wml>");
        Emu.sync();
        assertFalse("an mttapp this app does not take is left out", text().contains("hidden"));
        // The go has no method, so the echo must report GET with the postfields appended after
        // k=1.
        follow("Go", "/echo?k=1&a=");
        for (String s : new String[] {"Method: GET", "k=1", "a=x y&z", "b=x y&z", "s=1", "c=中"}) {
            assertTrue(s + " in " + text(), text().contains(s));
        }
    }

    @Test
    public void e_maxAgeZeroIsNotCached() throws Exception {
        app.getBackend().openUrl(BASE + "echo?maxage=0");
        shows("/echo?maxage=0");
        follow("Start page", "/www/index.wml");
        // The page at max-age=0 was shown just before, yet only the start page may be in the
        // cache.
        DualCache cache = (DualCache) get(wb(), "cache");
        assertNotNull(cache.getByKey(new CacheKey(BASE + "www/index.wml", null)));
        assertNull("a page of max-age=0 is not kept", cache.getByKey(new CacheKey(BASE + "echo?maxage=0", null)));
    }
}
