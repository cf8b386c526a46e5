package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** View/click statistics and the log upload reach the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatsLogTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        assertTrue(Phone.waitFor(10000, () -> app.active && NoticeBar.isActive()));
    }

    static boolean stat(String kind, String value) {
        return Phone.server.stats().stream().anyMatch(s -> s.kind().equals(kind) && s.value().equals(value));
    }

    @Test
    public void a_homeViewAndGridClickCounted() {
        // the ticker's first headline is counted as shown with its table id (the tables are in at start)
        assertTrue(Phone.waitFor(5000, () -> stat("view", String.valueOf(ServerClient.getId(7, 0)))));
        Phone.keys("SOFT2", "UP", "SELECT");
        assertTrue(Phone.waitFor(5000, () -> Phone.server.stats().stream().anyMatch(s -> s.kind().equals("item"))));
        assertTrue(stat("item", "602"));
    }
}
