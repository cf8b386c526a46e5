package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import standin.Server.Picture;
import standin.Server.Post;

/**
 * Picture post (PicPostScreen from the browser's portal menu), Alice logged in: the empty title
 * refused; title, body with an emoticon and a camera picture, submit (upload, then the post), the new
 * post opened; the server's refusal with its reason; the five-picture and 1000-character limits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicPostTest {
    static GameContext app;
    static PicPostScreen post;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10001", "alice1");
        Phone.keys("SOFT1", "UP", "SELECT", "SELECT"); // menu: home; open a home item in the browser
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof BrowserScreen));
        openEditor(3); // portal menu: new post
        post = (PicPostScreen) app.display.getScreen();
    }

    /** Browser menu, portal pages, item (2 = edit the post, 3 = new post). */
    static void openEditor(int item) {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        for (int i = 0; i < item; i++) Phone.keys("DOWN");
        Phone.keys("SELECT");
        assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof PicPostScreen));
    }

    /** The text of the dialog shown (its lines joined once painted), or null. */
    static String notice() {
        try {
            Field pending = NoticeBar.class.getDeclaredField("pending");
            Field lines = NoticeBar.class.getDeclaredField("lines");
            pending.setAccessible(true);
            lines.setAccessible(true);
            if (!NoticeBar.isActive()) return null;
            if (pending.get(app.dialogs) != null) return (String) pending.get(app.dialogs);
            StringBuilder sb = new StringBuilder();
            for (Object line : (Vector<?>) lines.get(app.dialogs)) sb.append((char[]) line);
            return sb.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Body menu: picture, camera; takes the picture. */
    static void camera() {
        Phone.keys("SOFT1", "DOWN", "SELECT", "DOWN", "SELECT");
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof BlankCanvas));
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == post && Emu.current() == app.display));
    }

    @Test
    public void a_emptyTitleRefused() throws Exception {
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(2000, () -> "#311".equals(notice())));
        Phone.keys("SOFT2");
        assertEquals(0, Phone.server.posts().size());
    }

    @Test
    public void b_postWithEmoticonAndPicture() throws Exception {
        Phone.keys("SELECT");
        Emu.type("lake walk");
        Phone.keys("SOFT2", "DOWN", "DOWN", "SELECT"); // title OK; body
        Emu.type("sunny day ");
        Phone.keys("SOFT2", "SOFT1", "SELECT", "RIGHT", "RIGHT", "SOFT1"); // body OK; menu: emoticon, the third
        camera();
        assertEquals(1, post.content.getPictureCount());
        Phone.keys("SOFT2"); // submit
        assertTrue("posted", Phone.waitFor(5000, () -> Phone.server.posts().size() == 1));
        Picture pic = Phone.server.pictures().get(0);
        Post p = Phone.server.posts().get(0);
        assertEquals(10001, pic.uin());
        assertEquals("PNG", new String(pic.data(), 1, 3));
        assertEquals(10001, p.uin());
        assertEquals("lake walk", p.title());
        assertEquals("News", p.category());
        assertEquals("sunny day [em]e4[/em][img]" + pic.url() + "[/img]", p.content());
        // the success dialog closes by itself and the browser opens the new post
        assertTrue(Phone.waitFor(10000, () -> app.display.getScreen() instanceof BrowserScreen b
            && b.browser.getPageInfo().url != null && b.browser.getPageInfo().url.contains("bId=" + p.id())));
    }

    @Test
    public void c_refusalShowsItsReason() throws Exception {
        openEditor(2);
        Phone.keys("SELECT");
        Emu.type(" ");
        Phone.keys("SOFT2", "DOWN", "DOWN", "SELECT");
        Emu.type("x");
        Phone.keys("SOFT2", "SOFT2"); // body OK, submit: the server finds the title empty
        assertTrue(Phone.waitFor(5000, () -> "#317(#316),#318".equals(notice())));
        assertEquals(1, Phone.server.posts().size());
        Phone.keys("SOFT2");
    }

    @Test
    public void d_limits() throws Exception {
        for (int i = 0; i < 5; i++) camera();
        assertEquals(5, post.content.getPictureCount());
        Phone.keys("SOFT1", "DOWN", "SELECT", "DOWN", "SELECT", "SOFT2");
        assertEquals("#308 5", notice());
        assertEquals(5, post.content.getPictureCount());
        Phone.keys("SOFT2");
        // a body of 1000 characters takes no emoticon
        Phone.keys("SELECT");
        Emu.type("y".repeat(1000 - post.content.getBody().length()));
        Phone.keys("SOFT2", "SOFT1", "SELECT", "SOFT1");
        assertEquals("#306 1000", notice());
        assertEquals(1000, post.content.getBody().length());
    }
}
