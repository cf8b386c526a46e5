/*
 * Stand-in server for the app's runs and tests (not part of the MIDlet): its state. Accounts, friend
 * groups, friendships, blocks, open friend requests, chat groups, post categories, service notices and
 * the URL tables, seeded from the data file (stubs/server-data.txt) and changed by the requests.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class World {

  /** One account of the data file and its live state. */
  static final class Account {
    final long uin;
    String password = "";
    String nick = "";
    long nickStamp;
    int face;
    /** Avatar version (the image id of reply 130), 0 = no custom avatar. */
    long avatar;
    String mobile = "";
    int gender;
    int age;
    int area;
    /** Add policy: 0 anyone, 1 verification, 2 no one. */
    int policy;
    String city = "";
    String province = "";
    String country = "";
    String school = "";
    String signature = "";
    /** Friend groups: slot -> name (slot 0 always there). */
    final TreeMap<Integer, String> slots = new TreeMap<>();
    /** Friends: uin -> this account's side of the friendship. */
    final Map<Long, Link> friends = new LinkedHashMap<>();
    final Set<Long> blocked = new HashSet<>();
    /** Open friend requests to this account: asker uin -> reason. */
    final Map<Long, String> incoming = new LinkedHashMap<>();
    /** Packets kept for the next login (messages and events sent while offline). */
    final List<Gateway.Push> pending = new ArrayList<>();
    /** The live session, null when offline. */
    Gateway.Session session;
    int status = 20;
    int mode;
    int options;

    Account(long uin) {
      this.uin = uin;
      slots.put(0, "");
    }

    /** Extra flag bits of the data file (0x80 video chat, bit 14 space). */
    long extraFlags;

    /** Flags: avatar bit 12, mobile bound 0x20, voice and photo bits 16 and 17 always. */
    long flags() {
      return extraFlags | (avatar > 0 ? 1L << 12 : 0L) | (mobile.isEmpty() ? 0L : 0x20L) | (1L << 16) | (1L << 17);
    }

    /** Status and mode as friends see them: offline and invisible look the same. */
    int seenStatus() {
      return session == null || status == 40 ? 20 : status;
    }

    int seenMode() {
      return seenStatus() == 20 ? 0 : mode;
    }

    /** The profile text of reply 90 action 3 (UserProfile.toString's form). */
    String details() {
      return "=" + nick.length() + "=" + nick + "=" + age + "=" + "=" + city.length() + "=" + city
          + "=" + province.length() + "=" + province + "=" + country.length() + "=" + country
          + "=" + school.length() + "=" + school;
    }
  }

  /** One side of a friendship: the friend group it is in and the name given to the friend. */
  static final class Link {
    int slot;
    String remark = "";

    Link(int slot, String remark) {
      this.slot = slot;
      this.remark = remark;
    }
  }

  /** A chat group. */
  static final class Group {
    final long id;
    final String name;
    final long creator;
    final Set<Long> members = new LinkedHashSet<>();
    long version = 1;

    Group(long id, String name, long creator) {
      this.id = id;
      this.name = name;
      this.creator = creator;
    }
  }

  /** A service notice (push 41, types 9-15) sent at login; uin 0 = to everyone. */
  record Notice(long uin, int service, int type, String body) {}

  final Map<Long, Account> accounts = new LinkedHashMap<>();
  final Map<Long, Group> groups = new LinkedHashMap<>();
  final List<String> categories = new ArrayList<>();
  final List<Notice> notices = new ArrayList<>();
  /** URL table lines (as ServerClient.parseTables reads them) with ${base} still in them. */
  final List<String> tables = new ArrayList<>();

  Account account(long uin) {
    return accounts.get(uin);
  }

  boolean friends(Account a, Account b) {
    return a.friends.containsKey(b.uin);
  }

  /** Both become friends (slot 0 on both sides unless already there); open requests between them end. */
  void makeFriends(Account a, Account b) {
    a.friends.putIfAbsent(b.uin, new Link(0, ""));
    b.friends.putIfAbsent(a.uin, new Link(0, ""));
    a.incoming.remove(b.uin);
    b.incoming.remove(a.uin);
  }

  /** Ends a friendship on both sides; true when there was one. */
  boolean unfriend(Account a, Account b) {
    boolean was = a.friends.remove(b.uin) != null;
    was |= b.friends.remove(a.uin) != null;
    return was;
  }

  /**
   * Reads the data file: TAB-separated lines, '#' lines and blank lines ignored.
   * <pre>
   * account  uin=.. password=.. nick=.. face=.. avatar=.. flags=.. mobile=.. gender=.. age=.. area=..
   *          policy=.. city=.. province=.. country=.. school=.. signature=..   (fields key=value, any order)
   * slot     owner  slot  name              a friend group of owner
   * friend   owner  uin  slot  [remark]     owner's side; the other side is added in slot 0 if missing
   * block    owner  uin
   * group    id  name  creator  uin,uin,..  a chat group and its members
   * category name                           a picture-post category
   * notice   uin(0 = all)  service  type  body   a service notice pushed at login
   * U/L/N/Q/E ...                           URL table lines as ServerClient.parseTables reads them ("${base}" = server URL)
   * </pre>
   */
  static World load(Path file) throws IOException {
    World w = new World();
    List<String[]> friendLines = new ArrayList<>();
    int lineNo = 0;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      lineNo++;
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] f = line.split("\t", -1);
      try {
        switch (f[0]) {
          case "account" -> w.addAccount(f);
          case "slot" -> w.need(Long.parseLong(f[1])).slots.put(Integer.parseInt(f[2]), f.length > 3 ? f[3] : "");
          case "friend", "block" -> friendLines.add(f);
          case "group" -> {
            Group g = new Group(Long.parseLong(f[1]), f[2], Long.parseLong(f[3]));
            for (String m : f[4].split(",")) {
              g.members.add(w.need(Long.parseLong(m.trim())).uin);
            }
            w.groups.put(g.id, g);
          }
          case "category" -> w.categories.add(f[1]);
          case "notice" -> w.notices.add(new Notice(Long.parseLong(f[1]), Integer.parseInt(f[2]),
              Integer.parseInt(f[3]), f[4]));
          case "U", "L", "N", "Q", "E" -> w.tables.add(line);
          default -> throw new IllegalArgumentException("unknown line kind " + f[0]);
        }
      } catch (RuntimeException e) {
        throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
      }
    }
    for (String[] f : friendLines) {
      Account owner = w.need(Long.parseLong(f[1]));
      Account other = w.need(Long.parseLong(f[2]));
      if (f[0].equals("block")) {
        owner.blocked.add(other.uin);
        continue;
      }
      int slot = f.length > 3 ? Integer.parseInt(f[3]) : 0;
      owner.slots.putIfAbsent(slot, "");
      owner.friends.put(other.uin, new Link(slot, f.length > 4 ? f[4] : ""));
    }
    for (String[] f : friendLines) {
      if (f[0].equals("friend")) {
        w.need(Long.parseLong(f[2])).friends.putIfAbsent(Long.parseLong(f[1]), new Link(0, ""));
      }
    }
    return w;
  }

  private Account need(long uin) {
    Account a = accounts.get(uin);
    if (a == null) {
      throw new IllegalArgumentException("no account " + uin);
    }
    return a;
  }

  private void addAccount(String[] f) {
    Map<String, String> v = new LinkedHashMap<>();
    for (int i = 1; i < f.length; i++) {
      int eq = f[i].indexOf('=');
      v.put(f[i].substring(0, eq), f[i].substring(eq + 1));
    }
    Account a = new Account(Long.parseLong(v.get("uin")));
    a.password = v.getOrDefault("password", "");
    a.nick = v.getOrDefault("nick", "");
    a.face = Integer.parseInt(v.getOrDefault("face", "0"));
    a.avatar = Long.parseLong(v.getOrDefault("avatar", "0"));
    a.extraFlags = Long.decode(v.getOrDefault("flags", "0"));
    a.mobile = v.getOrDefault("mobile", "");
    a.gender = Integer.parseInt(v.getOrDefault("gender", "0"));
    a.age = Integer.parseInt(v.getOrDefault("age", "0"));
    a.area = Integer.parseInt(v.getOrDefault("area", "0"));
    a.policy = Integer.parseInt(v.getOrDefault("policy", "0"));
    a.city = v.getOrDefault("city", "");
    a.province = v.getOrDefault("province", "");
    a.country = v.getOrDefault("country", "");
    a.school = v.getOrDefault("school", "");
    a.signature = v.getOrDefault("signature", "");
    accounts.put(a.uin, a);
  }
}
