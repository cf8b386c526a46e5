package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import standin.Server.Sms;

/**
 * SMS (SmsComposer through MessageRouter), Alice logged in: to a friend's mobile in segments, to
 * a typed number (country code dropped; a refused number), and a chat text forwarded from the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    static GameContext app;

    @BeforeClass
    public static void boot() throws Exception {
        app = Phone.start();
        Tabs.login(app, "10001", "alice1");
        Phone.keys("DOWN", "SELECT", "DOWN"); // open the group of Bob, select Bob
    }

    /** The text of the current form, or "" when a form is not shown. */
    static String formText() {
        Displayable d = Emu.current();
        if (!(d instanceof Form)) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((Form) d).size(); i++) {
            if (((Form) d).get(i) instanceof StringItem s) sb.append(s.getText());
        }
        return sb.toString();
    }

    static Sms awaitSms(int count) {
        assertTrue("SMS recorded", Phone.waitFor(5000, () -> Phone.server.sms().size() >= count));
        return Phone.server.sms().get(count - 1);
    }

    @Test
    public void a_toFriendsMobileInSegments() throws Exception {
        Phone.keys("SOFT1", "DOWN", "SELECT", "SELECT"); // menu, SMS, to the friend's mobile
        String text = "the walk starts at the north gate of the lake park at nine, bring water and a hat, back by three pm";
        Emu.type(text);
        Phone.keys("SOFT2");
        assertTrue("length notice: 99 characters, 3 messages", formText().contains("99") && formText().contains("\u5206\u4e3a3"));
        Phone.keys("SOFT2");
        awaitSms(3);
        List<Sms> sms = Phone.server.sms();
        int payload = 70 - ("10001".length() + 16);
        StringBuilder joined = new StringBuilder();
        for (Sms s : sms) {
            assertEquals("13800000002", s.number());
            assertEquals("10001", s.from());
            assertEquals(100, s.type());
            joined.append(s.text());
        }
        assertEquals(payload, sms.get(0).text().length());
        assertEquals(text, joined.toString());
        Phone.settled(); // one result per segment
        assertEquals("#437", formText());
        Phone.keys("SOFT2", "SOFT1"); // result OK, back to the list
    }

    @Test
    public void b_toTypedNumber() {
        Phone.keys("SOFT1", "DOWN", "SELECT", "DOWN", "SELECT"); // menu, SMS, to a number
        Emu.type("+8613900000009");
        Phone.keys("DOWN");
        Emu.type("meet at noon");
        Phone.keys("SOFT2");
        Sms s = awaitSms(4);
        assertEquals("13900000009", s.number());
        assertEquals("meet at noon", s.text());
        assertEquals(101, s.type());
        assertTrue(Phone.waitFor(5000, () -> formText().equals("#437")));
        // a number the server refuses (the body was cleared with the result): the refusal is shown
        Phone.keys("SOFT2", "UP");
        Emu.type("*1");
        Phone.keys("DOWN");
        Emu.type("again");
        Phone.keys("SOFT2");
        assertTrue(Phone.waitFor(5000, () -> formText().equals("#438")));
        assertEquals(4, Phone.server.sms().size());
        Phone.keys("SOFT1", "SOFT1");
    }

    @Test
    public void c_forwardChatTextFromThePhone() throws Exception {
        PeerClient bob = new PeerClient(10002);
        assertEquals(0, bob.login("bob2"));
        String text = "the bus leaves from the east station at seven fifteen, the tickets are with me";
        bob.sendMessage(10001, text);
        MessageList b = AccountStore.getFriend(10002);
        assertTrue(Phone.waitFor(5000, () -> b.getLastMessage() != null));
        Phone.keys("SELECT", "UP", "SOFT1", "DOWN", "DOWN", "SELECT"); // open the chat, the message, forward as SMS
        Emu.type("13700000007");
        Phone.keys("SOFT2");
        Sms s = awaitSms(5);
        assertEquals("device", s.from());
        assertEquals("13700000007", s.number());
        assertEquals(text.substring(0, 70), s.text());
        assertTrue(Phone.waitFor(5000, () -> formText().equals("#441")));
    }

    @Test
    public void d_reEditAReceivedSms() {
        // a mobile contact's last SMS opens read-only, as FIRE on the contact opens it; re-edit keeps its text
        Tabs.ui(() -> app.messageRouter.route(1, AccountStore.createFriend(10002, "Bob", "13800000002", (short) 9, 100), 100, "see you at six"));
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof Form f && "#430".equals(f.getTitle())));
        Phone.keys("SOFT2"); // re-edit
        assertTrue(Phone.waitFor(3000, () -> Emu.current() instanceof Form f && "#223".equals(f.getTitle())));
        Form f = (Form) Emu.current();
        String body = null;
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof TextField t) body = t.getString();
        assertEquals("see you at six", body);
    }
}
