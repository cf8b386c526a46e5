package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J1: the MIDlet starts, shows the splash, then the home grid. */
public class StartTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
    }

    @Test
    public void startsToTheHomeGrid() {
        assertTrue("startup finished", Phone.waitFor(10000, () -> app.active));
        assertTrue("home grid shown", Phone.waitFor(5000, () -> app.display.getScreen() == app.mainView));
    }
}
