package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Web.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A file the browser does not show is downloaded into a chosen folder, resumed after a break; the folder
 * choice on a phone with no root and with a long name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    static final byte[] SAMPLE = new byte[60000];
    static File folder;

    @BeforeClass
    public static void boot() throws Exception {
        for (int i = 0; i < SAMPLE.length; i++) SAMPLE[i] = (byte) (i % 251);
        start();
        folder = new File(Phone.home, ".microemulator/filesystem/e");
        openStartPage();
    }

    /** Follows the link and confirms the download. */
    private static void confirm(String link) throws Exception {
        focus(link);
        Emu.press("SELECT");
        assertTrue(Phone.waitFor(5000, () -> screen().download != null && NoticeBar.isActive()));
        Emu.press("SOFT1");
    }

    /** Follows the link, confirms, and waits for the done notice; returns the file saved. */
    private static File download(String link, String... folderKeys) throws Exception {
        confirm(link);
        if (folderKeys.length > 0) assertTrue("folder choice", Phone.waitFor(5000, () -> app.display.getScreen() instanceof FileBrowser));
        Phone.keys(folderKeys);
        assertTrue(Phone.waitFor(10000, () -> NoticeBar.isActive() && notice().startsWith("#650e/")));
        File f = new File(folder, notice().substring(notice().indexOf("e/") + 2));
        Emu.press("SOFT1");
        shows("/www/index.wml");
        return f;
    }

    @Test
    public void a_downloadIntoTheChosenFolder() throws Exception {
        File f = download("6 Download a file", "DOWN", "SELECT", "SOFT1");
        assertTrue(f.getName(), f.getName().equals("sample.bin"));
        assertArrayEquals(SAMPLE, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void b_resumeAfterTheReplyBreaksOffAndRename() throws Exception {
        File f = download("6a Download a file that breaks off (resumed)");
        assertTrue(f.getName(), f.getName().matches("sample_\\d+\\.bin"));
        assertArrayEquals(SAMPLE, Files.readAllBytes(f.toPath()));
        assertTrue(!new File(folder, "temp.tc").exists());
    }

    /** The saved folder's root (e/) gone: the download asks for a folder again, here on a phone with no root. */
    @Test
    public void c_folderChoiceWithNoRoot() throws Exception {
        File away = new File(Phone.home, "e.away");
        assertTrue(folder.renameTo(away));
        try {
            confirm("6 Download a file");
            assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof FileBrowser));
            Phone.keys("SOFT1", "SELECT", "SOFT2"); // nothing to save in or enter: only the cancel acts
            shows("/www/index.wml");
        } finally {
            assertTrue(away.renameTo(folder));
        }
    }

    /** A name too long for its row, reached by the end key once the marquee has run past its length. */
    @Test
    public void d_folderChoiceWithALongName() throws Exception {
        File away = new File(Phone.home, "e.away"), root = new File(folder.getParentFile(), "f");
        String name = "W";
        while (TextRenderer.normalFont.stringWidth(name) < 240) name += "W";
        File file = new File(root, name);
        assertTrue(folder.renameTo(away) && root.mkdir() && file.createNewFile());
        try {
            confirm("6 Download a file");
            assertTrue(Phone.waitFor(5000, () -> app.display.getScreen() instanceof FileBrowser));
            Phone.keys("SELECT", "3"); // into f/, then home: ".." selected while the marquee runs on
            int length = name.length();
            assertTrue(Phone.waitFor(30000, () -> (Integer) Tabs.get(app.getFileBrowser(), "marqueeOffset") > length));
            int bar = StartTest.pixel(120, 310); // the soft-key bar, drawn last
            Emu.press("6"); // end: the long name
            assertEquals("the list drawn whole", bar, StartTest.pixel(120, 310));
            Emu.press("SOFT2");
            shows("/www/index.wml");
        } finally {
            assertTrue(file.delete() && root.delete() && away.renameTo(folder));
        }
    }
}
