package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A second party for tests: a plain client of the stand-in server's gateway (standin.Gateway) over
 * HTTP. Every call posts its frame and files the pushes that come back (messages, friend events, transfers,
 * statuses); await() polls until a condition holds.
 */
final class PeerClient {
    static final String GATEWAY = "http://127.0.0.1:8080/gw";

    /** One frame as read from a reply body. */
    record Frame(int cmd, int seq, int session, int status, int error, byte[] body) {
        DataInputStream in() { return new DataInputStream(new ByteArrayInputStream(body)); }
    }
    /** Push 11: kind 0 friend, 1 group, 2 temporary session. */
    record Msg(int kind, long from, long group, String name, String text) { }
    /** Push 41: type 0 refused, 1 accepted, 6 asks to add, 7 added; body = reason or text. */
    record Event(int type, long from, String name, String body) { }
    /** Push 40 (peer = the sender). */
    record Transfer(int op, long peer, int tid, int kind, long size, String name, int offset, byte[] data) { }

    interface Body { void write(DataOutputStream out) throws IOException; }

    final long uin;
    int session;
    private int seq;
    boolean kicked;
    final List<Msg> messages = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Transfer> transfers = new ArrayList<>();
    final List<Frame> pushes = new ArrayList<>();
    /** Last status seen per uin (push 90 action 1, push 5). */
    final Map<Long, Integer> statuses = new HashMap<>();

    PeerClient(long uin) { this.uin = uin; }

    /** LOGIN with status 10; returns the result byte (0 ok, 1 wrong password, 2 no such account). */
    int login(String password) throws IOException {
        Frame r = call(1, o -> { o.writeLong(uin); o.writeUTF(password); o.writeShort(10); o.writeShort(0); });
        DataInputStream in = r.in();
        int result = in.readByte();
        session = in.readInt();
        return result;
    }

    void logout() throws IOException { call(2, o -> { }); session = 0; }

    /** POLL: files the pushes and returns them. */
    List<Frame> poll() throws IOException { return post(frame(3, 0, session, o -> { })); }

    int setStatus(int status) throws IOException { return call(4, o -> o.writeShort(status)).in().readShort(); }

    /** 10 to a friend; the result byte (0 ok, 4 not a friend). */
    int sendMessage(long to, String text) throws IOException { return send(10, to, text); }

    /** 12 to a chat group. */
    int sendGroup(long group, String text) throws IOException { return send(12, group, text); }

    /** 13 temporary session (0 delivered, 8 timed out). */
    int sendTemp(long to, String text) throws IOException { return send(13, to, text); }

    private int send(int cmd, long to, String text) throws IOException {
        return call(cmd, o -> { o.writeLong(to); o.writeUTF(text); }).in().readByte();
    }

    /** 92: 0 added, 1 needs verification, 2 refused, 3 no such user. */
    int addFriend(long to) throws IOException { return call(92, o -> o.writeLong(to)).in().readByte(); }

    /** 93 action 2: asks to be added, with a reason. Returns the reply frame (status 1 when refused). */
    Frame askFriend(long to, String reason) throws IOException { return answer(to, 2, reason); }

    Frame accept(long from) throws IOException { return answer(from, 0, ""); }

    /** Accepts, then adds the asker back (92). */
    int acceptAndAdd(long from) throws IOException { accept(from); return addFriend(from); }

    Frame refuse(long from, String reason) throws IOException { return answer(from, 1, reason); }

    private Frame answer(long other, int action, String text) throws IOException {
        return call(93, o -> { o.writeLong(other); o.writeShort(action); o.writeUTF(text); });
    }

    /** 40: op 1 offer, 2 accept, 3 refuse (offset = reason), 4 cancel, 5 data; 0 relayed, 8 peer offline. */
    int transfer(int op, long peer, int tid, int kind, long size, String name, int offset, byte[] data)
            throws IOException {
        return call(40, o -> { o.writeByte(op); o.writeLong(peer); o.writeInt(tid); o.writeByte(kind);
            o.writeLong(size); o.writeUTF(name); o.writeInt(offset); o.writeInt(data.length); o.write(data);
        }).in().readByte();
    }

    /** Polls every 200 ms until the condition holds or ms pass. */
    boolean await(long ms, BooleanSupplier condition) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            poll();
            try { Thread.sleep(200); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** The text of the last message received from a uin, or null. */
    String lastFrom(long from) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).from() == from) return messages.get(i).text();
        }
        return null;
    }

    /** Posts one request frame; returns its reply frame (the pushes are filed). */
    Frame call(int cmd, Body body) throws IOException {
        int s = ++seq;
        for (Frame f : post(frame(cmd, s, session, body))) {
            if (f.seq() == s) return f;
        }
        throw new IOException("no reply to command " + cmd);
    }

    /** Encodes one frame (as ServerClient writes it). */
    static byte[] frame(int cmd, int seq, int session, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(f);
        o.writeByte(0x51); o.writeInt(16 + b.size()); o.writeShort(cmd); o.writeShort(seq); o.writeInt(session);
        o.writeByte(0); o.writeShort(0); b.writeTo(o);
        return f.toByteArray();
    }

    /** Posts raw bytes to the gateway; returns every frame of the reply (pushes filed as well). */
    List<Frame> post(byte[] bytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(GATEWAY).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream o = c.getOutputStream()) { o.write(bytes); }
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        byte[] all;
        try (InputStream in = c.getInputStream()) { all = in.readAllBytes(); }
        List<Frame> frames = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(all));
        while (in.available() > 0) {
            if (in.readByte() != 0x51) throw new IOException("bad magic");
            int len = in.readInt();
            Frame f = new Frame(in.readShort(), in.readShort(), in.readInt(), in.readByte(), in.readShort(),
                in.readNBytes(len - 16));
            frames.add(f);
            if (f.seq() == 0) file(f);
        }
        return frames;
    }

    private void file(Frame f) throws IOException {
        pushes.add(f);
        DataInputStream in = f.in();
        switch (f.cmd()) {
            case 2 -> kicked = true;
            case 11 -> { int kind = in.readByte(); long from = in.readLong(); long group = in.readLong();
                in.readLong(); messages.add(new Msg(kind, from, group, in.readUTF(), in.readUTF())); }
            case 41 -> { int type = in.readByte(); long from = in.readLong(); in.readLong();
                events.add(new Event(type, from, in.readUTF(), in.readUTF())); }
            case 40 -> transfers.add(new Transfer(in.readByte(), in.readLong(), in.readInt(), in.readByte(),
                in.readLong(), in.readUTF(), in.readInt(), in.readNBytes(in.readInt())));
            case 90 -> { in.readByte(); long who = in.readLong(); statuses.put(who, (int) in.readShort()); }
            case 5 -> { for (int n = in.readInt(); n > 0; n--) { long who = in.readLong(); in.readUTF(); in.readUTF();
                in.readUTF(); in.readShort(); in.readByte(); statuses.put(who, (int) in.readShort());
                in.readShort(); in.readLong(); in.readUTF(); } }
            default -> { }
        }
    }
}
