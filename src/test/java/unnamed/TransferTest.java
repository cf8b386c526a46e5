package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * File transfer on a device without the legacy flag (received data kept in memory), Alice in the
 * app with Bob's chat open, Bob and Carol as PeerClients: a small picture taken at once and opened, the
 * size and kind limits, accept / refuse by keys, progress, one transfer at a time, cancel, peer offline.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);
    static PeerClient carol = new PeerClient(10003);

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(Phone.app(), "10001", "alice1");
        bob.login("bob2");
        carol.login("carol3");
        Phone.keys("DOWN", "SELECT", "DOWN", "SELECT"); // the chat with Bob
    }

    /** Waits until the peer got a frame 40 of that op; returns it and forgets the earlier ones. */
    static PeerClient.Transfer op(PeerClient p, int op) throws Exception {
        assertTrue("op " + op, p.await(5000, () -> p.transfers.stream().anyMatch(t -> t.op() == op)));
        PeerClient.Transfer t = p.transfers.stream().filter(x -> x.op() == op).findFirst().get();
        p.transfers.clear();
        return t;
    }

    /** The state of the newest file record in the open chat. */
    static int lastState() {
        String row = ChatTest.last();
        return row == null ? -1 : ConversationScreen.parseState(row);
    }

    static void offer(PeerClient p, int tid, int kind, int size, String name) throws Exception {
        p.transfer(1, 10001, tid, kind, size, name, 0, new byte[0]);
    }

    @Test
    public void a_smallPictureTakenAndOpened() throws Exception {
        BufferedImage img = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        offer(bob, 1, 3, png.size(), "pic.png");
        op(bob, 2); // accepted without asking
        bob.transfer(5, 10001, 1, 3, png.size(), "pic.png", 0, png.toByteArray());
        assertTrue(Phone.waitFor(5000, () -> lastState() == 31));
        Phone.keys("UP", "SELECT"); // the record: open the picture
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof Form));
        assertEquals(30, ((ImageItem) ((Form) Emu.current()).get(0)).getImage().getWidth());
        Phone.keys("SOFT1", "DOWN"); // back to the chat, the list left
    }

    @Test
    public void b_kindAndSizeLimits() throws Exception {
        offer(bob, 2, 0, 1000, "notes.txt"); // a file
        op(bob, 3);
        assertTrue(Phone.waitFor(3000, () -> lastState() == 24));
        offer(bob, 3, 3, 100001, "huge.jpg"); // over 100000 bytes
        op(bob, 3);
        assertTrue(Phone.waitFor(3000, () -> lastState() == 24));
        ToolbarDrawer[] rows = (ToolbarDrawer[]) Tabs.get(Tabs.get(app.conversationScreen, "messageList"), "items");
        String shown = java.util.Arrays.toString(java.util.Arrays.stream(rows).map(r -> r == null ? "" : r.text).toArray());
        assertTrue(shown, shown.contains("#377") && shown.contains("#378")); // not supported, too big
    }

    @Test
    public void c_askedRefusedAcceptedBusyCancelled() throws Exception {
        offer(bob, 4, 3, 60000, "photo.jpg"); // over 51200: asked
        assertTrue(Phone.waitFor(3000, () -> Tabs.get(app.conversationScreen, "selectedFile") != null));
        Phone.keys("UP", "RIGHT", "SELECT"); // the bar: refuse
        assertEquals(0, op(bob, 3).offset());
        assertEquals(24, lastState());
        offer(bob, 5, 3, 60000, "photo.jpg");
        assertTrue(Phone.waitFor(3000, () -> Tabs.get(app.conversationScreen, "selectedFile") != null));
        Phone.keys("UP", "SELECT"); // accept
        op(bob, 2);
        bob.transfer(5, 10001, 5, 3, 60000, "photo.jpg", 0, new byte[4096]);
        bob.transfer(5, 10001, 5, 3, 60000, "photo.jpg", 4096, new byte[4096]);
        Badge b = app.transferManager.findTransfer(10002);
        assertTrue(Phone.waitFor(3000, () -> b.transferred == 8192 && b.state == 30));
        assertEquals("8K/58K #549", ConversationScreen.describeFile(b));
        offer(carol, 9, 1, 100, "v.amr"); // a second one meanwhile: busy
        assertEquals(21, op(carol, 3).offset());
        Phone.keys("SELECT"); // cancel
        op(bob, 4);
        assertEquals(27, b.state);
        assertEquals(27, lastState());
    }

    @Test
    public void d_peerOffline() throws Exception {
        Badge[] b = new Badge[1];
        Tabs.ui(() -> b[0] = app.transferManager.sendFile(10004, 3, "x.jpg", new byte[100])); // Dave is not online
        assertTrue(Phone.waitFor(5000, () -> b[0].state == 7));
    }
}
