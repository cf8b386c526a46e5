/*
 * Stand-in server for the app's runs and tests (not part of the MIDlet): the messaging gateway.
 * Reads the frames of a POST body, runs each command against the World and writes the replies followed
 * by the packets queued for the session (pushes), in the frames the app's ServerClient reads and writes. All frame and
 * field encoding of the server is here (big-endian, as java.io.Data streams write it).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Gateway {

  /** A packet waiting in a session's queue (or an offline account's): command and body. */
  record Push(int cmd, byte[] body) {}

  /** A logged-in client. */
  static final class Session {
    final int id;
    final World.Account account;
    final List<Push> queue = new ArrayList<>();
    long lastSeen;
    /** Ended (logout, timeout or kicked): answers no request, is dropped after its queue is sent. */
    boolean dead;

    Session(int id, World.Account account, long now) {
      this.id = id;
      this.account = account;
      this.lastSeen = now;
    }
  }

  /** A refused request: reply status 1 with this error code (ServerClient.readFrames logs it). */
  private static final class Fail extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    Fail(int code) {
      super(null, null, false, false);
      this.code = code;
    }
  }

  static final int MAGIC = 0x51;
  static final int HEADER = 16;

  private final World world;
  private final Server server;
  private final Map<Integer, Session> sessions = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** GetFile signatures handed out in reply 130: signature -> uin it was given to. */
  private final Map<String, Long> signatures = new HashMap<>();
  long timeoutMs = 60_000;

  Gateway(World world, Server server) {
    this.world = world;
    this.server = server;
  }

  // ---------------------------------------------------------------- one POST

  /** Runs the frames of a POST body; returns the reply body, or null when the body holds no frame. */
  byte[] post(byte[] in) throws IOException {
    synchronized (world) {
      long now = System.currentTimeMillis();
      sweep(now);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Session current = null;
      int off = 0;
      int frames = 0;
      while (in.length - off >= HEADER && (in[off] & 0xFF) == MAGIC) {
        int len = readInt(in, off + 1);
        if (len < HEADER || len > in.length - off) {
          break;
        }
        int cmd = (short) readShort(in, off + 5);
        int seq = (short) readShort(in, off + 7);
        int sid = readInt(in, off + 9);
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(in, off + HEADER, len - HEADER));
        off += len;
        frames++;
        if (cmd == 1) {
          current = login(body, seq, out, now);
          continue;
        }
        Session s = sessions.get(sid);
        if (s == null || s.dead) {
          if (s != null) {
            current = s;
          }
          frame(out, cmd, seq, 0, 1, 1, null);
          continue;
        }
        s.lastSeen = now;
        current = s;
        if (cmd == 3) {
          continue;
        }
        try {
          byte[] reply = command(s, cmd, body, now);
          frame(out, cmd, seq, s.id, 0, 0, reply);
          server.log("gw " + s.account.uin + " cmd " + cmd + " ok");
        } catch (Fail f) {
          frame(out, cmd, seq, s.id, 1, f.code, null);
          server.log("gw " + s.account.uin + " cmd " + cmd + " error " + f.code);
        } catch (IOException e) {
          frame(out, cmd, seq, s.id, 1, 2, null);
          server.log("gw " + s.account.uin + " cmd " + cmd + " error 2 (short body)");
        }
      }
      if (frames == 0) {
        return null;
      }
      if (current != null) {
        for (Push p : current.queue) {
          frame(out, p.cmd, 0, current.id, 0, 0, p.body);
        }
        current.queue.clear();
        if (current.dead) {
          sessions.remove(current.id);
        }
      }
      return out.toByteArray();
    }
  }

  /** Ends the sessions that have not posted within the timeout; drops old dead ones. */
  void sweep(long now) {
    synchronized (world) {
      for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
        Session s = it.next();
        if (now - s.lastSeen > timeoutMs) {
          if (!s.dead) {
            server.log("gw " + s.account.uin + " session timed out");
            end(s);
          }
          it.remove();
        }
      }
    }
  }

  // ---------------------------------------------------------------- commands

  private Session login(DataInputStream in, int seq, ByteArrayOutputStream out, long now) throws IOException {
    long uin;
    String password;
    int status;
    int options;
    try {
      uin = in.readLong();
      password = in.readUTF();
      status = in.readShort();
      options = in.readShort();
    } catch (IOException e) {
      frame(out, 1, seq, 0, 1, 2, null);
      return null;
    }
    World.Account a = world.account(uin);
    int result = a == null ? 2 : a.password.equals(password) ? 0 : 1;
    if (result != 0) {
      Body b = new Body();
      b.out.writeByte(result);
      b.out.writeInt(0);
      b.out.writeUTF("");
      b.out.writeShort(0);
      b.out.writeByte(0);
      b.out.writeLong(0);
      b.out.writeUTF("");
      frame(out, 1, seq, 0, 0, 0, b.bytes());
      server.log("gw login " + uin + " refused (" + (result == 1 ? "wrong password" : "no such account") + ")");
      return null;
    }
    int seenBefore = a.seenStatus();
    int modeBefore = a.seenMode();
    if (a.session != null) {
      Session old = a.session;
      old.dead = true;
      old.queue.clear();
      Body k = new Body();
      k.out.writeByte(1);
      old.queue.add(new Push(2, k.bytes()));
      a.session = null;
      server.log("gw " + uin + " old session " + old.id + " kicked");
    }
    int id;
    do {
      id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
    } while (sessions.containsKey(id));
    Session s = new Session(id, a, now);
    sessions.put(id, s);
    a.session = s;
    a.status = status == 30 || status == 40 ? status : 10;
    a.mode = 1;
    a.options = options;
    Body b = new Body();
    b.out.writeByte(0);
    b.out.writeInt(id);
    b.out.writeUTF(a.nick);
    b.out.writeShort(a.face);
    b.out.writeByte(a.gender == 2 ? 1 : 0);
    b.out.writeLong(a.flags());
    b.out.writeUTF(a.mobile);
    frame(out, 1, seq, id, 0, 0, b.bytes());
    server.log("gw login " + uin + " session " + id + " status " + a.status);
    presence(a, seenBefore, modeBefore);
    s.queue.addAll(a.pending);
    a.pending.clear();
    for (World.Notice n : world.notices) {
      if (n.uin() == 0 || n.uin() == uin) {
        s.queue.add(event(n.type(), 0, now, "", n.body(), n.service()));
      }
    }
    return s;
  }

  /** Ends a live session (logout, timeout): friends see the user go offline. */
  private void end(Session s) {
    World.Account a = s.account;
    s.dead = true;
    if (a.session == s) {
      int seen = a.seenStatus();
      int mode = a.seenMode();
      a.session = null;
      a.status = 20;
      a.mode = 0;
      presence(a, seen, mode);
    }
  }

  private byte[] command(Session s, int cmd, DataInputStream in, long now) throws IOException, Fail {
    World.Account me = s.account;
    Body b = new Body();
    DataOutputStream out = b.out;
    switch (cmd) {
      case 2 -> { // LOGOUT
        end(s);
        server.log("gw " + me.uin + " logged out");
      }
      case 4 -> { // STATUS
        int status = in.readShort();
        if (status != 10 && status != 30 && status != 40) {
          throw new Fail(2);
        }
        int seen = me.seenStatus();
        int mode = me.seenMode();
        me.status = status;
        out.writeShort(status);
        presence(me, seen, mode);
      }
      case 5 -> { // FRIEND LIST
        return friendList(me);
      }
      case 6 -> { // CHAT GROUPS
        List<World.Group> mine = new ArrayList<>();
        for (World.Group g : world.groups.values()) {
          if (g.members.contains(me.uin)) {
            mine.add(g);
          }
        }
        out.writeInt(mine.size());
        for (World.Group g : mine) {
          out.writeLong(g.id);
          out.writeByte(g.creator == me.uin ? 1 : 0);
          out.writeUTF(g.name);
          out.writeShort(0);
          out.writeLong(g.version);
          out.writeInt(g.members.size());
        }
      }
      case 7 -> { // GROUP MEMBERS
        World.Group g = group(in.readLong(), me);
        out.writeLong(g.id);
        out.writeInt(g.members.size());
        for (long uin : g.members) {
          World.Account m = world.account(uin);
          out.writeLong(m.uin);
          out.writeUTF(m.nick);
          out.writeShort(m.face);
          out.writeShort(m.seenStatus());
        }
      }
      case 10 -> { // MESSAGE TO A FRIEND
        World.Account to = world.account(in.readLong());
        String text = in.readUTF();
        if (to == null || !world.friends(me, to) || to.blocked.contains(me.uin)) {
          out.writeByte(4);
        } else {
          deliver(to, message(0, me, 0, now, text));
          server.recordMessage(0, me.uin, to.uin, text, now);
          out.writeByte(0);
        }
      }
      case 12 -> { // MESSAGE TO A CHAT GROUP
        World.Group g = world.groups.get(in.readLong());
        String text = in.readUTF();
        if (g == null || !g.members.contains(me.uin)) {
          out.writeByte(4);
        } else {
          Push p = message(1, me, g.id, now, text);
          for (long uin : g.members) {
            if (uin != me.uin) {
              deliver(world.account(uin), p);
            }
          }
          server.recordMessage(1, me.uin, g.id, text, now);
          out.writeByte(0);
        }
      }
      case 13 -> { // TEMPORARY SESSION MESSAGE
        World.Account to = world.account(in.readLong());
        String text = in.readUTF();
        if (to == null || to.session == null) {
          out.writeByte(8);
        } else if (to.blocked.contains(me.uin)) {
          out.writeByte(4);
        } else {
          to.session.queue.add(message(2, me, 0, now, text));
          server.recordMessage(2, me.uin, to.uin, text, now);
          out.writeByte(0);
        }
      }
      case 30 -> { // SMS BY THE SERVER
        String number = in.readUTF();
        long uin = in.readLong();
        String text = in.readUTF();
        int type = in.readInt();
        World.Account owner = world.account(uin);
        if (number.isEmpty() && owner != null) {
          number = owner.mobile;
        }
        boolean ok = !number.isEmpty() && !text.isEmpty() && number.chars().allMatch(c -> c >= '0' && c <= '9');
        if (ok) {
          server.recordSms(number, text, String.valueOf(me.uin), type, now);
        }
        out.writeByte(ok ? 0 : 1);
      }
      case 40 -> { // TRANSFER
        int op = in.readByte();
        long peer = in.readLong();
        int tid = in.readInt();
        int kind = in.readByte();
        long size = in.readLong();
        String name = in.readUTF();
        int offset = in.readInt();
        byte[] data = readBytes(in);
        if (data.length > 4096) {
          throw new Fail(2);
        }
        World.Account to = world.account(peer);
        if (to == null || to.session == null) {
          out.writeByte(8);
        } else {
          Body p = new Body();
          p.out.writeByte(op);
          p.out.writeLong(me.uin);
          p.out.writeInt(tid);
          p.out.writeByte(kind);
          p.out.writeLong(size);
          p.out.writeUTF(name);
          p.out.writeInt(offset);
          p.out.writeInt(data.length);
          p.out.write(data);
          to.session.queue.add(new Push(40, p.bytes()));
          server.recordTransfer(op, me.uin, to.uin, tid, kind, size, name, offset, data.length, now);
          out.writeByte(0);
        }
      }
      case 90 -> { // INFO / KEEP-ALIVE
        long uin = in.readLong();
        int kind = in.readShort();
        World.Account who = known(uin);
        int action = kind == 2 ? 2 : 3;
        out.writeByte(action);
        out.writeLong(uin);
        out.writeShort(who == me ? me.status : who.seenStatus());
        out.writeShort(who == me ? me.mode : who.seenMode());
        out.writeUTF(action == 2 ? "" : who.details());
      }
      case 91 -> { // SEARCH BY NICKNAME
        String text = in.readUTF().toLowerCase(Locale.ROOT);
        users(out, me, a -> a.nick.toLowerCase(Locale.ROOT).contains(text));
      }
      case 120 -> { // SEARCH BY CONDITION
        int gender = in.readShort();
        int age = in.readShort();
        int area = in.readShort();
        users(out, me, a -> matches(a, gender, age, area));
      }
      case 111 -> { // SEARCH BY CONDITION, ONLINE ONLY
        in.readByte();
        int age = in.readByte() - 1;
        int gender = in.readByte() - 1;
        int area = in.readByte() - 2;
        users(out, me, a -> (a.seenStatus() == 10 || a.seenStatus() == 30) && matches(a, gender, age, area));
      }
      case 92 -> { // ADD FRIEND
        World.Account to = world.account(in.readLong());
        int result;
        if (to == null) {
          result = 3;
        } else if (to == me || to.blocked.contains(me.uin)) {
          result = 2;
        } else if (world.friends(me, to)) {
          result = 0;
        } else {
          result = to.policy == 0 ? 0 : to.policy == 1 ? 1 : 2;
          if (result == 0) {
            me.blocked.remove(to.uin);
            world.makeFriends(me, to);
            deliver(to, event(7, me.uin, now, me.nick, "", 0));
            friendsChanged(me, to);
          }
        }
        out.writeByte(result);
      }
      case 93 -> { // FRIEND REQUEST ACTION
        World.Account other = known(in.readLong());
        int action = in.readShort();
        String text = in.readUTF();
        switch (action) {
          case 2 -> {
            if (other == me || other.blocked.contains(me.uin) || other.policy == 2) {
              throw new Fail(4);
            }
            if (!world.friends(me, other)) {
              me.blocked.remove(other.uin);
              other.incoming.put(me.uin, text);
              deliver(other, event(6, me.uin, now, me.nick, text, 0));
            }
          }
          case 0 -> {
            if (me.incoming.remove(other.uin) == null) {
              throw new Fail(4);
            }
            me.blocked.remove(other.uin);
            world.makeFriends(me, other);
            deliver(other, event(1, me.uin, now, me.nick, "", 0));
            friendsChanged(me, other);
          }
          case 1 -> {
            if (me.incoming.remove(other.uin) == null) {
              throw new Fail(4);
            }
            deliver(other, event(0, me.uin, now, me.nick, text, 0));
          }
          default -> throw new Fail(2);
        }
      }
      case 95 -> { // REMOVE / BLOCK FRIEND
        World.Account other = known(in.readLong());
        boolean block = in.readByte() != 0;
        boolean was = world.unfriend(me, other);
        if (block) {
          me.blocked.add(other.uin);
          me.incoming.remove(other.uin);
        }
        if (was) {
          friendsChanged(me, other);
        }
        out.writeByte(0);
      }
      case 106 -> { // NICKNAMES
        int action = in.readByte();
        out.writeByte(action);
        if (action == 1) {
          String nick = in.readUTF();
          boolean ok = !nick.isEmpty() && nick.length() <= 12;
          if (ok) {
            me.nick = nick;
            me.nickStamp = now;
            for (long uin : me.friends.keySet()) {
              World.Account f = world.account(uin);
              if (f.session != null) {
                f.session.queue.add(new Push(5, friendList(f)));
              }
            }
          }
          out.writeByte(ok ? 0 : 1);
          out.writeInt(0);
        } else if (action == 3) {
          List<World.Account> found = new ArrayList<>();
          for (long id : readLongs(in)) {
            World.Account a = world.account(id);
            if (a != null) {
              found.add(a);
            }
          }
          out.writeByte(0);
          out.writeInt(found.size());
          for (World.Account a : found) {
            out.writeLong(a.uin);
            out.writeLong(a.nickStamp);
            out.writeUTF(a.nick);
            out.writeShort(a == me ? me.status : a.seenStatus());
            out.writeShort(a == me ? me.mode : a.seenMode());
          }
        } else {
          throw new Fail(2);
        }
      }
      case 107 -> { // STATUS UPDATES
        int action = in.readByte();
        List<World.Account> found = new ArrayList<>();
        if (action == 1) {
          known(in.readLong());
        } else if (action == 3) {
          long[] ids = readLongs(in);
          readLongs(in);
          for (long id : ids) {
            World.Account a = world.account(id);
            if (a != null) {
              found.add(a);
            }
          }
        } else {
          throw new Fail(2);
        }
        out.writeByte(action);
        out.writeInt(found.size());
        for (World.Account a : found) {
          out.writeLong(a.uin);
        }
        out.writeInt(found.size());
        for (World.Account a : found) {
          out.writeShort(a.seenStatus());
        }
      }
      case 108 -> { // SLOT NAMES
        in.readByte();
        in.readByte();
        in.readLong();
        out.writeInt(me.slots.size());
        for (int slot : me.slots.keySet()) {
          out.writeByte(slot);
        }
        out.writeInt(me.slots.size());
        for (String name : me.slots.values()) {
          out.writeUTF(name);
        }
      }
      case 109 -> { // REMARK
        in.readByte();
        World.Link link = me.friends.get(in.readLong());
        String remark = in.readUTF();
        if (link == null) {
          throw new Fail(4);
        }
        link.remark = remark;
      }
      case 114 -> { // ACCOUNT CHECK
        readLongs(in);
        readLongs(in);
        out.writeByte(2);
        out.writeLong(me.flags());
      }
      case 130 -> { // AVATAR INFO
        readBytes(in);
        readLongs(in);
        readBytes(in);
        if (me.avatar > 0) {
          String sig = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
          signatures.put(sig, me.uin);
          out.writeByte(0);
          out.writeInt(1);
          out.writeLong(me.avatar);
          out.writeLong(me.uin);
          out.writeByte(2); // PNG
          out.writeInt(0x7F000001);
          out.writeInt(0);
          out.writeUTF(sig);
        } else {
          out.writeByte(1);
          out.writeInt(0);
          out.writeInt(0);
          out.writeInt(0);
          out.writeUTF("");
        }
      }
      case 131 -> { // VERSION
        in.readByte();
        in.readShort();
        in.readLong();
        out.writeInt(1);
        out.writeLong(me.uin);
      }
      default -> throw new Fail(2);
    }
    return b.bytes();
  }

  // ---------------------------------------------------------------- helpers over the state

  /** The GetFile check: the uin a signature of reply 130 was given to, or 0. */
  long signatureOwner(String sig) {
    synchronized (world) {
      Long uin = signatures.get(sig);
      return uin == null ? 0 : uin;
    }
  }

  private World.Account known(long uin) throws Fail {
    World.Account a = world.account(uin);
    if (a == null) {
      throw new Fail(3);
    }
    return a;
  }

  private World.Group group(long id, World.Account me) throws Fail {
    World.Group g = world.groups.get(id);
    if (g == null) {
      throw new Fail(3);
    }
    if (!g.members.contains(me.uin)) {
      throw new Fail(4);
    }
    return g;
  }

  /** To an online account's session, else kept for its next login. */
  private static void deliver(World.Account to, Push p) {
    if (to.session != null) {
      to.session.queue.add(p);
    } else {
      to.pending.add(p);
    }
  }

  /** Push 90 action 1 to the online friends when what they see of a changed. */
  private void presence(World.Account a, int seenBefore, int modeBefore) {
    if (a.seenStatus() == seenBefore && a.seenMode() == modeBefore) {
      return;
    }
    Body b = new Body();
    try {
      b.out.writeByte(1);
      b.out.writeLong(a.uin);
      b.out.writeShort(a.seenStatus());
      b.out.writeShort(a.seenMode());
      b.out.writeUTF("");
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    Push p = new Push(90, b.bytes());
    for (long uin : a.friends.keySet()) {
      World.Account f = world.account(uin);
      if (f.session != null) {
        f.session.queue.add(p);
      }
    }
  }

  /** A fresh push 5 to each of the two when online. */
  private void friendsChanged(World.Account a, World.Account b) throws IOException {
    for (World.Account x : new World.Account[] {a, b}) {
      if (x.session != null) {
        x.session.queue.add(new Push(5, friendList(x)));
      }
    }
  }

  private byte[] friendList(World.Account me) throws IOException {
    Body b = new Body();
    b.out.writeInt(me.friends.size());
    for (Map.Entry<Long, World.Link> e : me.friends.entrySet()) {
      World.Account f = world.account(e.getKey());
      b.out.writeLong(f.uin);
      b.out.writeUTF(f.nick);
      b.out.writeUTF(e.getValue().remark);
      b.out.writeUTF(f.signature);
      b.out.writeShort(f.face);
      b.out.writeByte(e.getValue().slot);
      b.out.writeShort(f.seenStatus());
      b.out.writeShort(f.seenMode());
      b.out.writeLong(f.flags());
      b.out.writeUTF(f.mobile);
    }
    return b.bytes();
  }

  private static boolean matches(World.Account a, int gender, int age, int area) {
    if (gender != 0 && a.gender != gender) {
      return false;
    }
    if (area != 0 && a.area != area) {
      return false;
    }
    return switch (age) {
      case 1 -> a.age <= 17;
      case 2 -> a.age >= 18 && a.age <= 25;
      case 3 -> a.age >= 26 && a.age <= 35;
      case 4 -> a.age >= 36;
      default -> true;
    };
  }

  /** The User[] of a search reply: at most 30, never the searcher. */
  private void users(DataOutputStream out, World.Account me, java.util.function.Predicate<World.Account> test)
      throws IOException {
    List<World.Account> found = new ArrayList<>();
    for (World.Account a : world.accounts.values()) {
      if (a != me && test.test(a) && found.size() < 30) {
        found.add(a);
      }
    }
    out.writeInt(found.size());
    for (World.Account a : found) {
      out.writeLong(a.uin);
      out.writeShort(a.face);
      out.writeUTF(a.nick);
    }
  }

  private static Push message(int kind, World.Account from, long groupId, long time, String text) throws IOException {
    Body b = new Body();
    b.out.writeByte(kind);
    b.out.writeLong(from.uin);
    b.out.writeLong(groupId);
    b.out.writeLong(time);
    b.out.writeUTF(from.nick);
    b.out.writeUTF(text);
    return new Push(11, b.bytes());
  }

  private static Push event(int type, long from, long time, String fromName, String body, int service)
      throws IOException {
    Body b = new Body();
    b.out.writeByte(type);
    b.out.writeLong(from);
    b.out.writeLong(time);
    b.out.writeUTF(fromName);
    b.out.writeUTF(body);
    b.out.writeByte(service);
    return new Push(41, b.bytes());
  }

  // ---------------------------------------------------------------- encoding

  /** A body being written. */
  private static final class Body {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    byte[] bytes() {
      return bytes.toByteArray();
    }
  }

  /** Writes one frame: magic, length, command, seq, session, status, error, body. */
  static void frame(ByteArrayOutputStream to, int cmd, int seq, int session, int status, int error, byte[] body)
      throws IOException {
    int n = body == null ? 0 : body.length;
    DataOutputStream out = new DataOutputStream(to);
    out.writeByte(MAGIC);
    out.writeInt(HEADER + n);
    out.writeShort(cmd);
    out.writeShort(seq);
    out.writeInt(session);
    out.writeByte(status);
    out.writeShort(error);
    if (n > 0) {
      out.write(body);
    }
    out.flush();
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0 || n > in.available()) {
      throw new IOException("bad length");
    }
    byte[] b = new byte[n];
    in.readFully(b);
    return b;
  }

  private static long[] readLongs(DataInputStream in) throws IOException {
    int n = in.readInt();
    if (n < 0 || n > in.available() / 8) {
      throw new IOException("bad length");
    }
    long[] a = new long[n];
    for (int i = 0; i < n; i++) {
      a[i] = in.readLong();
    }
    return a;
  }

  private static int readInt(byte[] b, int i) {
    return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16) | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
  }

  private static int readShort(byte[] b, int i) {
    return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
  }
}
