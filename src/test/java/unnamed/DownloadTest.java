package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Web.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J30: a file the browser does not show is downloaded into a chosen folder, resumed after a break. */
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

    /** Follows the link, confirms, and waits for the done notice; returns the file saved. */
    private static File download(String link, String... folderKeys) throws Exception {
        focus(link);
        Emu.press("SELECT");
        assertTrue(Phone.waitFor(5000, () -> screen().download != null && NoticeBar.isActive()));
        Emu.press("SOFT1");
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
}
