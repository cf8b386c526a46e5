package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Web.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The portal pages of the browser menu (11001-11050) and the camera upload (11009). */
public class PortalTest {
    @BeforeClass
    public static void boot() throws Exception {
        start();
        openStartPage();
    }

    /** Opens the browser menu's portal submenu and picks its item n (0 = 11001). */
    private static void portal(int n) {
        Phone.keys("SOFT1", "DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        // Item n sits n DOWNs below the submenu's first entry; portal(5) presses DOWN five times.
        for (int i = 0; i < n; i++) Emu.press("DOWN");
        Emu.press("SELECT");
    }

    @Test
    public void portalPagesAndCameraUpload() {
        portal(0);
        shows("/www/portal.wml?p=14&from=4&B_UID=");
        portal(1);
        shows("/www/portal.wml?p=17&from=4");
        portal(5);
        shows("/www/portal.wml?p=15&from=4&B_UID=");
        portal(7);
        assertTrue(notice(), notice().contains("/www/portal.wml?p=15&from=4&B_UID="));
        Emu.press("SOFT1");
        portal(4);
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof BlankCanvas));
        Emu.press("SOFT2");
        // The wait checks the upload and the notice together; on failure the current notice text
        // becomes the assertion's message.
        assertTrue(notice(), Phone.waitFor(8000, () -> Phone.server.pictures().size() == 1 && NoticeBar.isActive()
            && "#277".equals(notice())));
        Emu.press("SOFT1");
        shows("/www/portal.wml?p=16&from=4&B_UID=");
    }
}
