package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * File transfer on a legacy device (microedition.platform SonyEricsson: Platform.legacyFlag), Alice in the app with
 * Bob's chat open, Bob as a PeerClient: a picture sent from the device store (FileBrowser), an incoming
 * file saved where the save dialog says, and a later picture taken at once into that folder under a name
 * of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LegacyTransferTest {
    static GameContext app;
    static PeerClient bob = new PeerClient(10002);
    static File photos;

    @BeforeClass
    public static void boot() throws Exception {
        // the legacy device file (a -D cannot set microedition.platform)
        app = Phone.start("-d", "unnamed/legacy.xml");
        photos = new File(Phone.home, ".microemulator/filesystem/e/Photos");
        assertTrue(Platform.legacyFlag);
        Files.write(new File(photos, "red.jpg").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        Tabs.login(Phone.app(), "10001", "alice1");
        bob.login("bob2");
        Phone.keys("DOWN", "SELECT", "DOWN", "SELECT"); // the chat with Bob
    }

    @Test
    public void a_pictureFromStorage() throws Exception {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "SELECT"); // send a picture
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() instanceof FileBrowser));
        Phone.keys("DOWN", "SELECT", "SELECT"); // e/, Photos/: red.jpg selected
        Phone.keys("SOFT1", "DOWN", "SELECT"); // its menu: send
        PeerClient.Transfer offer = TransferTest.op(bob, 1);
        assertEquals("red.jpg", offer.name());
        assertEquals(3, offer.kind());
        bob.transfer(2, 10001, offer.tid(), 3, 12, "red.jpg", 0, new byte[0]);
        assertTrue(bob.await(5000, () -> bob.transfers.stream().anyMatch(t -> t.op() == 5)));
        assertArrayEquals(Files.readAllBytes(new File(photos, "red.jpg").toPath()), bob.transfers.get(0).data());
        assertTrue(Phone.waitFor(3000, () -> TransferTest.lastState() == 6));
    }

    @Test
    public void b_fileSavedWhereTheDialogSays() throws Exception {
        bob.transfer(1, 10001, 7, 0, 5000, "notes.txt", 0, new byte[0]);
        assertTrue(Phone.waitFor(3000, () -> Tabs.get(app.conversationScreen, "selectedFile") != null));
        Phone.keys("UP", "SELECT"); // the bar: accept, which asks where
        assertTrue(Phone.waitFor(3000, () -> app.display.getScreen() instanceof FileBrowser));
        Phone.keys("SOFT1"); // save in e/Photos/, the folder shown
        TransferTest.op(bob, 2);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < 5000; i++) data.write(i);
        byte[] bytes = data.toByteArray();
        bob.transfer(5, 10001, 7, 0, 5000, "notes.txt", 0, java.util.Arrays.copyOf(bytes, 4096));
        bob.transfer(5, 10001, 7, 0, 5000, "notes.txt", 4096, java.util.Arrays.copyOfRange(bytes, 4096, 5000));
        assertTrue(Phone.waitFor(5000, () -> TransferTest.lastState() == 31));
        assertArrayEquals(bytes, Files.readAllBytes(new File(photos, "notes.txt").toPath()));
    }

    @Test
    public void c_laterPictureKeptUnderANewName() throws Exception {
        bob.transfer(1, 10001, 8, 3, 3, "red.jpg", 0, new byte[0]);
        TransferTest.op(bob, 2); // taken at once into the save folder
        bob.transfer(5, 10001, 8, 3, 3, "red.jpg", 0, new byte[] {7, 7, 7});
        String[][] names = new String[1][];
        assertTrue(Phone.waitFor(5000, () -> (names[0] = photos.list((d, n) -> n.startsWith("red_")
            && n.endsWith(".jpg") && new File(d, n).length() == 3)).length == 1));
        assertArrayEquals(new byte[] {7, 7, 7}, Files.readAllBytes(new File(photos, names[0][0]).toPath()));
        assertEquals(12, new File(photos, "red.jpg").length());
    }
}
