/*
 * Checks camera and voice capture in the chat with 10002, where the PeerClient bob both receives
 * and sends file transfers. media() walks the chat menu to a capture screen, and bobReceives()
 * accepts an offer and puts its data chunks back together. Tests run in name order and share the
 * open chat that boot() leaves. d_ sets a system property for each case so the camera capture
 * fails, then expects an alert starting with that case's code.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Camera photo and voice clip in the chat with Bob (PeerClient): the photo and the clip
 * reach Bob; a clip from Bob is played; the capture failures are reported with their codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10001", "alice1");
        assertEquals(0, bob.login("bob2"));
        Phone.keys("DOWN", "SELECT", "DOWN", "SELECT"); // Bob's group, Bob, open the chat
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == app.conversationScreen));
    }

    /** Chat menu, send media, item (0 camera, 1 voice). */
    static void media(int item) {
        // The fifth menu entry leads to the media choice, where item 1, voice, needs one DOWN.
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        if (item == 1) Phone.keys("DOWN");
        Phone.keys("SELECT");
    }

    /** Bob accepts the file Alice offers and collects its bytes. */
    static byte[] bobReceives(int kind) throws Exception {
        // Transfers recorded before this call are skipped, so an offer from an earlier test is not
        // taken again.
        int seen = bob.transfers.size();
        // op 1 marks an offer, and its kind must match what the caller expects: 3 for the photo, 1
        // for the clip.
        assertTrue("offered", bob.await(5000, () -> bob.transfers.stream().skip(seen).anyMatch(t -> t.op() == 1)));
        PeerClient.Transfer offer = bob.transfers.stream().skip(seen).filter(t -> t.op() == 1).findFirst().get();
        assertEquals(kind, offer.kind());
        // Replying with op 2 and the offer's id, kind, size and name accepts the file.
        bob.transfer(2, 10001, offer.tid(), offer.kind(), offer.size(), offer.name(), 0, new byte[0]);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Each poll rebuilds the bytes from all op 5 chunks of this transfer in arrival order and
        // succeeds once their total equals the offered size; for example, a 2000-byte offer
        // completes after chunks of 1200 and 800.
        assertTrue("received", bob.await(5000, () -> {
            got.reset();
            bob.transfers.stream().skip(seen).filter(t -> t.op() == 5 && t.tid() == offer.tid())
                .forEach(t -> got.write(t.data(), 0, t.data().length));
            return got.size() == offer.size();
        }));
        return got.toByteArray();
    }

    @Test
    public void a_photoReachesBob() throws Exception {
        media(0);
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof BlankCanvas));
        Phone.keys("SOFT2"); // take the picture
        byte[] photo = bobReceives(3);
        // A PNG starts with one byte followed by the letters PNG, so bytes 1 to 3 prove the
        // photo's format.
        assertEquals("PNG", new String(photo, 1, 3));
    }

    @Test
    public void b_voiceClipReachesBob() throws Exception {
        media(1);
        assertTrue(Phone.waitFor(3000, () -> app.voiceClips.isRunning()));
        Thread.sleep(1000);
        Phone.keys("SOFT1"); // stop and send
        byte[] clip = bobReceives(1);
        assertEquals("#!AMR\n", new String(clip, 0, 6));
        // A one-second recording must give more than 40 and fewer than 150 bytes after the
        // six-byte AMR header.
        assertTrue("about a second recorded", clip.length > 6 + 40 && clip.length < 6 + 150);
    }

    @Test
    public void c_clipFromBobPlayed() throws Exception {
        byte[] clip = "#!AMR\n|||||".getBytes();
        // bob offers the short clip as transfer 77 and sends its data as op 5 only after seeing
        // the app's accept (op 2).
        assertEquals(0, bob.transfer(1, 10001, 77, 1, clip.length, "hi.amr", 0, new byte[0]));
        assertTrue("accepted", bob.await(5000, () -> bob.transfers.stream().anyMatch(t -> t.op() == 2 && t.tid() == 77)));
        bob.transfer(5, 10001, 77, 1, clip.length, "hi.amr", 0, clip);
        // The transfer manager keeps received data by file name.
        assertTrue(Phone.waitFor(5000, () -> app.transferManager.getReceived("hi.amr") != null));
        assertArrayEquals(clip, app.transferManager.getReceived("hi.amr"));
        Phone.keys("UP", "SOFT1", "SELECT"); // the clip's row, its menu: play
        // The player lives in StatusView's private field, read on app.voiceClips by reflection;
        // the clip counts as played once that player reports audio/amr.
        Field f = StatusView.class.getDeclaredField("player");
        f.setAccessible(true);
        assertTrue("playing", Phone.waitFor(3000, () -> {
            try {
                Player p = (Player) f.get(app.voiceClips);
                return p != null && "audio/amr".equals(p.getContentType());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        Phone.keys("DOWN"); // off the row
    }

    @Test
    public void d_captureFailuresReported() {
        String[][] cases = {{"denied", "103"}, {"full", "104"}, {"broken", "102 "}}; // 102: the code, then the camera's own text
        // Each case opens the camera, shoots, expects the alert, dismisses it back to the camera
        // and then returns to the chat, so the next case starts from the chat.
        for (String[] c : cases) {
            System.setProperty("standin.camera", c[0]);
            media(0);
            assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof BlankCanvas));
            Phone.keys("SOFT2");
            assertTrue(c[0], Phone.waitFor(3000, () -> Emu.current() instanceof Alert a && a.getString().startsWith(c[1])));
            Phone.keys("SOFT2"); // OK: back on the camera screen
            assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof BlankCanvas));
            Phone.keys("SOFT1"); // back to the chat
            assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() == app.conversationScreen && Emu.current() == app.display));
        }
        // Cleared so that captures after this test run without a forced failure.
        System.clearProperty("standin.camera");
    }
}
