/*
 * Stand-in server for the app's runs and tests (not part of the MIDlet; a plain Java 17 program on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1 only). It plays the messaging gateway (Gateway),
 * serves the URL tables, the WML pages of stubs/www and the dynamic pages and endpoints the app and
 * pages use, GetFile avatars (also on port 80), picture posts, SMS, log upload and
 * statistics, and answers as the carrier proxy (X-Online-Host naming 127.0.0.1). State lives in memory,
 * seeded from the data file; what was recorded (SMS, statistics, logs, posts...) is readable by tests.
 *
 * Start:  mvn -q test-compile && java -cp target/test-classes standin.Server [port [filePort [dataFile [wwwDir]]]]
 *         (defaults 8080, 80, stubs/server-data.txt, stubs/www; filePort -1 = do not listen on a second port)
 * Tests:  Server s = Server.start(8080, -1, new File("stubs/server-data.txt"), new File("stubs/www")); ... s.stop();
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Server {

  /** An SMS the server accepted: by command 30 (from = sender uin, type = send type) or by the phone (from "device", type 0). */
  public record Sms(String number, String text, String from, int type, long time) {}

  /** One statistics line: kind (view, click, item, show, open, service, home, friends) and value, from the first line's uin. */
  public record Stat(long uin, String kind, String value, long time) {}

  /** A log upload: the app's log key and the log text. */
  public record LogUpload(String key, String text, long time) {}

  /** A picture uploaded by U 9, served at url. */
  public record Picture(int id, long uin, byte[] data, String url, long time) {}

  /** A picture post made by U 11. */
  public record Post(int id, long uin, String title, String content, String type, String category, long time) {}

  /** A message relayed: kind 0 friend, 1 group (to = group id), 2 temporary session. */
  public record Message(int kind, long from, long to, String text, long time) {}

  /** A transfer packet relayed (op 1 offer .. 5 data; length = data bytes). */
  public record Transfer(int op, long from, long to, int tid, int kind, long size, String name, int offset,
      int length, long time) {}

  private static final String WML = "text/vnd.wap.wml; charset=utf-8";
  private static final String TEXT = "text/plain; charset=utf-8";

  private final World world;
  private final Gateway gateway;
  private final Path www;
  private final HttpServer http;
  private HttpServer fileHttp;
  private final ExecutorService pool;
  private final ScheduledExecutorService sweeper;
  private volatile boolean quiet;

  private final List<Sms> sms = new CopyOnWriteArrayList<>();
  private final List<Stat> stats = new CopyOnWriteArrayList<>();
  private final List<LogUpload> logs = new CopyOnWriteArrayList<>();
  private final List<Picture> pictures = new CopyOnWriteArrayList<>();
  private final List<Post> posts = new CopyOnWriteArrayList<>();
  private final List<Message> messages = new CopyOnWriteArrayList<>();
  private final List<Transfer> transfers = new CopyOnWriteArrayList<>();

  private Server(World world, Path www, int port, int filePort) throws IOException {
    this.world = world;
    this.gateway = new Gateway(world, this);
    this.www = www.toAbsolutePath().normalize();
    this.pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "standin-http");
      t.setDaemon(true);
      return t;
    });
    InetAddress local = InetAddress.getByName("127.0.0.1");
    http = HttpServer.create(new InetSocketAddress(local, port), 50);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    if (filePort >= 0 && filePort != port) {
      try {
        fileHttp = HttpServer.create(new InetSocketAddress(local, filePort), 50);
        fileHttp.createContext("/", this::handle);
        fileHttp.setExecutor(pool);
      } catch (BindException e) {
        System.out.println("[standin] cannot listen on 127.0.0.1:" + filePort + " (" + e.getMessage()
            + "); GetFile avatars are served on port " + http.getAddress().getPort() + " only");
        fileHttp = null;
      }
    }
    sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "standin-sweep");
      t.setDaemon(true);
      return t;
    });
    sweeper.scheduleWithFixedDelay(() -> gateway.sweep(System.currentTimeMillis()), 1, 1, TimeUnit.SECONDS);
    http.start();
    if (fileHttp != null) {
      fileHttp.start();
    }
  }

  /**
   * Starts the server on 127.0.0.1:port (0 = any free port) and, when filePort >= 0 and it can be bound,
   * also on filePort (the GetFile port, 80 for the app); state seeded from dataFile, pages from wwwDir.
   */
  public static Server start(int port, int filePort, File dataFile, File wwwDir) throws IOException {
    return new Server(World.load(dataFile.toPath()), wwwDir.toPath(), port, filePort);
  }

  /** As above with the tree's data file and pages (paths relative to the project root). */
  public static Server start(int port, int filePort) throws IOException {
    return start(port, filePort, new File("stubs/server-data.txt"), new File("stubs/www"));
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    int filePort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
    File data = new File(args.length > 2 ? args[2] : "stubs/server-data.txt");
    File dir = new File(args.length > 3 ? args[3] : "stubs/www");
    Server s = start(port, filePort, data, dir);
    System.out.println("[standin] stand-in server at " + s.baseUrl()
        + (s.filePort() > 0 ? " and 127.0.0.1:" + s.filePort() : "") + " (Ctrl-C stops it)");
  }

  /** Stops listening and ends the server's threads. */
  public void stop() {
    sweeper.shutdownNow();
    http.stop(0);
    if (fileHttp != null) {
      fileHttp.stop(0);
    }
    pool.shutdownNow();
  }

  // ---------------------------------------------------------------- read access for tests

  public int port() {
    return http.getAddress().getPort();
  }

  /** The second port (GetFile), -1 when not listening on one. */
  public int filePort() {
    return fileHttp == null ? -1 : fileHttp.getAddress().getPort();
  }

  /** http://127.0.0.1:port/ (the Server-Url; the gateway is baseUrl() + "gw"). */
  public String baseUrl() {
    return "http://127.0.0.1:" + port() + "/";
  }

  public List<Sms> sms() {
    return List.copyOf(sms);
  }

  public List<Stat> stats() {
    return List.copyOf(stats);
  }

  /**
   * Statistics added up: "kind\tvalue" -> times posted; for the counters "home" and "friends" (their value
   * is a count), "home" / "friends" -> the sum of the values.
   */
  public Map<String, Integer> statTotals() {
    Map<String, Integer> totals = new LinkedHashMap<>();
    for (Stat s : stats) {
      if (s.kind().equals("home") || s.kind().equals("friends")) {
        totals.merge(s.kind(), (int) parseLong(s.value(), 0), Integer::sum);
      } else {
        totals.merge(s.kind() + "\t" + s.value(), 1, Integer::sum);
      }
    }
    return totals;
  }

  public List<LogUpload> logs() {
    return List.copyOf(logs);
  }

  public List<Picture> pictures() {
    return List.copyOf(pictures);
  }

  public List<Post> posts() {
    return List.copyOf(posts);
  }

  public List<Message> messages() {
    return List.copyOf(messages);
  }

  public List<Transfer> transfers() {
    return List.copyOf(transfers);
  }

  /** Whether the account has a live session. */
  public boolean online(long uin) {
    synchronized (world) {
      World.Account a = world.account(uin);
      return a != null && a.session != null;
    }
  }

  /** The status friends see (10 online, 20 offline, 30 away; invisible shows as 20). */
  public int status(long uin) {
    synchronized (world) {
      World.Account a = world.account(uin);
      return a == null ? 20 : a.seenStatus();
    }
  }

  /** Whether a and b are friends now. */
  public boolean friends(long a, long b) {
    synchronized (world) {
      World.Account x = world.account(a);
      return x != null && x.friends.containsKey(b);
    }
  }

  /** Sessions not posting for this long are ended (default 60 s). */
  public void setSessionTimeout(long ms) {
    gateway.timeoutMs = ms;
  }

  /** No log lines on standard output. */
  public void setQuiet(boolean quiet) {
    this.quiet = quiet;
  }

  // ---------------------------------------------------------------- recording (called by Gateway)

  void log(String line) {
    if (!quiet) {
      System.out.println("[standin] " + line);
    }
  }

  void recordSms(String number, String text, String from, int type, long time) {
    sms.add(new Sms(number, text, from, type, time));
  }

  void recordMessage(int kind, long from, long to, String text, long time) {
    messages.add(new Message(kind, from, to, text, time));
  }

  void recordTransfer(int op, long from, long to, int tid, int kind, long size, String name, int offset,
      int length, long time) {
    transfers.add(new Transfer(op, from, to, tid, kind, size, name, offset, length, time));
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange ex) {
    try {
      URI uri = ex.getRequestURI();
      String path = uri.getPath();
      String proxied = ex.getRequestHeaders().getFirst("X-Online-Host");
      if (!isLocal(proxied) || (uri.getHost() != null && !isLocal(uri.getHost()))) {
        reply(ex, 502, TEXT, utf8("the stand-in proxy answers only for 127.0.0.1"));
        return;
      }
      Map<String, String> q = form(uri.getRawQuery());
      String method = ex.getRequestMethod();
      byte[] body = ex.getRequestBody().readAllBytes();
      if (!path.equals("/gw")) {
        log(method + " " + uri + (proxied != null ? " (proxy, X-Online-Host " + proxied + ")" : ""));
      }
      if (path.startsWith("/www/")) {
        serveFile(ex, path.substring(5), q);
      } else if (path.startsWith("/pic/")) {
        picture(ex, path.substring(5));
      } else {
        switch (path) {
          case "/gw" -> gatewayPost(ex, method, body);
          case "/tables" -> reply(ex, 200, TEXT, utf8(tables()));
          case "/stat" -> stat(ex, method, body);
          case "/log" -> logUpload(ex, body);
          case "/sms" -> phoneSms(ex, q, body);
          case "/GetFile" -> getFile(ex, body);
          case "/echo" -> echo(ex, method, q, body);
          case "/redirect" -> redirect(ex, q);
          case "/cookie" -> cookie(ex);
          case "/login" -> portalLogin(ex, q, body);
          case "/upload" -> upload(ex, q, body);
          case "/post" -> post(ex, q, body);
          case "/postview" -> postView(ex, q);
          case "/pick" -> pick(ex, q);
          case "/categories" -> categories(ex);
          case "/search" -> search(ex, q);
          case "/icon" -> reply(ex, 200, "image/png", Png.icon(clamp(q.get("w"), 24), clamp(q.get("h"), 24),
              clamp(q.get("c"), 1)));
          case "/" -> {
            ex.getResponseHeaders().set("Location", "/www/index.wml");
            reply(ex, 302, TEXT, utf8("/www/index.wml"));
          }
          default -> reply(ex, 404, TEXT, utf8("not found: " + path));
        }
      }
    } catch (IllegalArgumentException e) {
      quietReply(ex, 400, "bad request: " + e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      quietReply(ex, 500, "server error: " + e);
    } finally {
      ex.close();
    }
  }

  private static boolean isLocal(String host) {
    if (host == null) {
      return true;
    }
    String h = host.trim().toLowerCase(Locale.ROOT);
    int colon = h.lastIndexOf(':');
    if (colon >= 0) {
      h = h.substring(0, colon);
    }
    return h.equals("127.0.0.1") || h.equals("localhost");
  }

  private void gatewayPost(HttpExchange ex, String method, byte[] body) throws IOException {
    if (!method.equals("POST")) {
      reply(ex, 405, TEXT, utf8("the gateway takes POST"));
      return;
    }
    byte[] out = gateway.post(body);
    if (out == null) {
      reply(ex, 400, TEXT, utf8("no frame in the body"));
    } else {
      reply(ex, 200, "application/octet-stream", out);
    }
  }

  private String tables() {
    StringBuilder sb = new StringBuilder("# URL tables of the stand-in server (read by ServerClient.parseTables)\n");
    for (String line : world.tables) {
      sb.append(line.replace("${base}", baseUrl())).append('\n');
    }
    return sb.toString();
  }

  private void stat(HttpExchange ex, String method, byte[] body) throws IOException {
    if (method.equals("POST")) {
      long uin = 0;
      long now = System.currentTimeMillis();
      boolean first = true;
      for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
        if (line.isEmpty()) {
          continue;
        }
        int tab = line.indexOf('\t');
        String kind = tab < 0 ? line : line.substring(0, tab);
        String value = tab < 0 ? "" : line.substring(tab + 1);
        if (first && kind.equals("uin")) {
          uin = parseLong(value, 0);
        } else {
          stats.add(new Stat(uin, kind, value, now));
        }
        first = false;
      }
    }
    StringBuilder sb = new StringBuilder();
    statTotals().forEach((k, n) -> sb.append(k).append('\t').append(n).append('\n'));
    reply(ex, 200, TEXT, utf8(sb.toString()));
  }

  private void logUpload(HttpExchange ex, byte[] body) throws IOException {
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String b64 = null;
    for (String field : text.split("&")) {
      if (field.startsWith("LOG=")) {
        b64 = field.substring(4).trim();
      }
    }
    if (b64 == null) {
      reply(ex, 400, TEXT, utf8("no LOG field"));
      return;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
      String key = in.readUTF();
      int n = in.readInt();
      if (n < 0 || n > in.available()) {
        throw new IOException("bad length " + n);
      }
      byte[] log = new byte[n];
      in.readFully(log);
      logs.add(new LogUpload(key, new String(log, StandardCharsets.UTF_8), System.currentTimeMillis()));
      reply(ex, 200, TEXT, utf8("ok " + n));
    } catch (IOException | IllegalArgumentException e) {
      reply(ex, 400, TEXT, utf8("bad log: " + e.getMessage()));
    }
  }

  private void phoneSms(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
    String to = q.getOrDefault("to", "");
    String text = new String(body, StandardCharsets.UTF_8);
    if (to.isEmpty() || text.isEmpty()) {
      reply(ex, 400, TEXT, utf8("number and text needed"));
      return;
    }
    recordSms(to, text, "device", 0, System.currentTimeMillis());
    reply(ex, 200, TEXT, utf8("recorded"));
  }

  private void getFile(HttpExchange ex, byte[] body) throws IOException {
    Map<String, String> f = form(new String(body, StandardCharsets.ISO_8859_1));
    long src = parseLong(f.get("SRCUIN"), -1);
    long dst = parseLong(f.get("DSTUIN"), -1);
    int code;
    long avatarOf = 0;
    if (src < 0 || dst < 0) {
      code = 10000;
    } else if (gateway.signatureOwner(f.getOrDefault("SIGNSTRING", "")) != src) {
      code = 10001;
    } else {
      synchronized (world) {
        World.Account a = world.account(dst);
        code = a == null ? 10002 : a.avatar == 0 ? 10003 : 0;
        avatarOf = dst;
      }
    }
    if (code == 0) {
      reply(ex, 200, "image/png", Png.avatar(avatarOf));
    } else {
      reply(ex, 200, "application/octet-stream",
          new byte[] {(byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code});
    }
  }

  // ---------------------------------------------------------------- static files (stubs/www)

  private void serveFile(HttpExchange ex, String rel, Map<String, String> q) throws IOException {
    Path p = www.resolve(rel).normalize();
    if (!p.startsWith(www) || !Files.isRegularFile(p)) {
      reply(ex, 404, TEXT, utf8("no such file: " + rel));
      return;
    }
    byte[] data = Files.readAllBytes(p);
    String type = contentType(p.getFileName().toString());
    int len = data.length;
    int start = 0;
    int end = len;
    int code = 200;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (range != null && !"1".equals(q.get("norange"))) {
      String r = range.trim().toLowerCase(Locale.ROOT);
      int dash = r.indexOf('-');
      // A suffix range such as bytes=-500 has its dash right after "bytes=", so it fails this test
      // and the whole file goes out with 200. An HTTP server following the range standard would
      // send the last 500 bytes with 206 instead.
      if (r.startsWith("bytes=") && dash > 6) {
        long from = parseLong(r.substring(6, dash).trim(), -1);
        long to = r.substring(dash + 1).trim().isEmpty() ? len - 1 : parseLong(r.substring(dash + 1).trim(), -1);
        if (from >= len) {
          ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
          reply(ex, 416, TEXT, utf8("range not satisfiable"));
          return;
        }
        if (from >= 0 && to >= from) {
          start = (int) from;
          end = (int) Math.min(to + 1, len);
          code = 206;
          ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + len);
        }
      }
    }
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    int cut = q.containsKey("cut") ? (int) parseLong(q.get("cut"), -1) : -1;
    send(ex, code, type, data, start, end, cut);
  }

  private static String contentType(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.endsWith(".wml")) {
      return WML;
    } else if (n.endsWith(".png")) {
      return "image/png";
    } else if (n.endsWith(".txt")) {
      return TEXT;
    } else if (n.endsWith(".html") || n.endsWith(".htm")) {
      return "text/html";
    } else if (n.endsWith(".jar")) {
      return "application/java-archive";
    } else if (n.endsWith(".jad")) {
      return "text/vnd.sun.j2me.app-descriptor";
    } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
      return "image/jpeg";
    } else if (n.endsWith(".gif")) {
      return "image/gif";
    }
    return "application/octet-stream";
  }

  // ---------------------------------------------------------------- pages and endpoints the WML pages use

  private void echo(HttpExchange ex, String method, Map<String, String> q, byte[] body) throws IOException {
    StringBuilder p = new StringBuilder();
    p.append("Method: ").append(method).append("<br/>\n");
    List<String[]> params = pairs(ex.getRequestURI().getRawQuery());
    String ct = ex.getRequestHeaders().getFirst("Content-Type");
    if (body.length > 0) {
      if (ct == null || ct.toLowerCase(Locale.ROOT).contains("form-urlencoded")) {
        params.addAll(pairs(new String(body, StandardCharsets.ISO_8859_1)));
      } else {
        p.append("Body: ").append(body.length).append(" bytes of ").append(esc(ct)).append("<br/>\n");
      }
    }
    for (String[] kv : params) {
      p.append(esc(kv[0])).append('=').append(esc(kv[1])).append("<br/>\n");
    }
    Headers h = ex.getRequestHeaders();
    if (h.getFirst("Referer") != null) {
      p.append("Referer: ").append(esc(h.getFirst("Referer"))).append("<br/>\n");
    }
    if (h.getFirst("Cookie") != null) {
      p.append("Cookie: ").append(esc(h.getFirst("Cookie"))).append("<br/>\n");
    }
    p.append("<a href=\"/www/index.wml\">Start page</a>");
    if (q.containsKey("maxage")) {
      ex.getResponseHeaders().set("Cache-Control", "max-age=" + q.get("maxage"));
    }
    reply(ex, 200, WML, utf8(wml("echo", "Echo", p.toString())));
  }

  private void redirect(HttpExchange ex, Map<String, String> q) throws IOException {
    String to = q.getOrDefault("to", "");
    if (!to.startsWith("/") || to.startsWith("//")) {
      reply(ex, 400, TEXT, utf8("to must be a path on this server"));
      return;
    }
    ex.getResponseHeaders().set("Location", to);
    reply(ex, 302, TEXT, utf8("moved to " + to));
  }

  private void cookie(HttpExchange ex) throws IOException {
    String sent = ex.getRequestHeaders().getFirst("Cookie");
    ex.getResponseHeaders().add("Set-Cookie", "visit=1; path=/");
    String p = "A cookie visit=1 is set.<br/>\n"
        + (sent == null ? "No cookie came with this request." : "Cookie sent: " + esc(sent)) + "<br/>\n"
        + "<a href=\"/echo?from=cookie\">Show it in echo</a><br/>\n<a href=\"/www/index.wml\">Start page</a>";
    reply(ex, 200, WML, utf8(wml("cookie", "Cookie", p)));
  }

  private void portalLogin(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
    Map<String, String> f = new LinkedHashMap<>(q);
    f.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
    String uin = f.getOrDefault("uin", "");
    String pwd = f.getOrDefault("pwd", "");
    String result;
    synchronized (world) {
      World.Account a = world.account(parseLong(uin, -1));
      if (a == null) {
        result = "No account has the number " + esc(uin) + ".";
      } else if (!a.password.equals(pwd)) {
        result = "The password of " + a.uin + " does not match.";
      } else {
        result = "Number " + a.uin + " and password match: welcome, " + esc(a.nick) + ".";
      }
    }
    reply(ex, 200, WML, utf8(wml("login", "Login", result + "<br/>\n<a href=\"/www/index.wml\">Start page</a>")));
  }

  private void upload(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
    if (body.length == 0) {
      reply(ex, 200, TEXT, utf8("0|empty picture"));
      return;
    }
    synchronized (pictures) {
      int id = pictures.size() + 1;
      String url = baseUrl() + "pic/" + id;
      pictures.add(new Picture(id, parseLong(q.get("B_UID"), 0), body, url, System.currentTimeMillis()));
      reply(ex, 200, TEXT, utf8("1|" + url));
    }
  }

  private void picture(HttpExchange ex, String id) throws IOException {
    int n = (int) parseLong(id, -1);
    if (n < 1 || n > pictures.size()) {
      reply(ex, 404, TEXT, utf8("no such picture"));
      return;
    }
    byte[] data = pictures.get(n - 1).data();
    boolean png = data.length > 4 && data[0] == (byte) 0x89 && data[1] == 'P';
    reply(ex, 200, png ? "image/png" : "image/jpeg", data);
  }

  private void post(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
    Map<String, String> f = form(new String(body, StandardCharsets.ISO_8859_1));
    long uin = parseLong(q.get("B_UID"), -1);
    String title = f.getOrDefault("title", "").trim();
    String content = f.getOrDefault("content", "").trim();
    int result;
    synchronized (posts) {
      if (world.account(uin) == null) {
        result = -1101;
      } else if (title.isEmpty()) {
        result = -10;
      } else if (content.isEmpty()) {
        result = -11;
      } else {
        result = posts.size() + 1;
        posts.add(new Post(result, uin, title, content, f.getOrDefault("type", ""), f.getOrDefault("category", ""),
            System.currentTimeMillis()));
      }
    }
    reply(ex, 200, TEXT, utf8("<result>" + result + "</result>"));
  }

  private void postView(HttpExchange ex, Map<String, String> q) throws IOException {
    int id = (int) parseLong(q.get("bId"), -1);
    if (id < 1 || id > posts.size()) {
      reply(ex, 200, WML, utf8(wml("post", "Post", "There is no post " + esc(q.getOrDefault("bId", ""))
          + ".<br/>\n<anchor>Back<prev/></anchor>")));
      return;
    }
    Post p = posts.get(id - 1);
    String by;
    synchronized (world) {
      World.Account a = world.account(p.uin());
      by = a == null ? String.valueOf(p.uin()) : a.nick;
    }
    String page = "<b>" + esc(p.title()) + "</b><br/>\nCategory: " + esc(p.category()) + "<br/>\nBy: " + esc(by)
        + "<br/>\n" + render(p.content()) + "<br/>\n<anchor>Back<prev/></anchor>";
    reply(ex, 200, WML, utf8(wml("post", "Post " + id, page)));
  }

  /** A post's content as WML: [img]url[/img] a picture, [br/] a line break, [em]eN[/em] an emoticon mark. */
  private static String render(String content) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < content.length()) {
      if (content.startsWith("[img]", i) && content.indexOf("[/img]", i) > 0) {
        int end = content.indexOf("[/img]", i);
        sb.append("<img src=\"").append(esc(content.substring(i + 5, end))).append("\" alt=\"picture\"/>");
        i = end + 6;
      } else if (content.startsWith("[br/]", i)) {
        sb.append("<br/>\n");
        i += 5;
      } else if (content.startsWith("[em]", i) && content.indexOf("[/em]", i) > 0) {
        int end = content.indexOf("[/em]", i);
        sb.append('(').append(esc(content.substring(i + 4, end))).append(')');
        i = end + 5;
      } else {
        sb.append(esc(content.substring(i, i + 1)));
        i++;
      }
    }
    return sb.toString();
  }

  private void pick(HttpExchange ex, Map<String, String> q) throws IOException {
    String uin = q.getOrDefault("B_UID", "");
    String img = q.getOrDefault("img", "");
    StringBuilder p = new StringBuilder();
    if (!img.isEmpty()) {
      p.append("Picked:<br/>\n<img src=\"").append(esc(img)).append("\" alt=\"picture\"/><br/>\n")
          .append(esc(img)).append("<br/>\n");
    } else {
      // the pictures this user uploaded (U 9), then the sample pictures of stubs/www/img
      long owner = parseLong(uin, -1);
      List<String[]> choices = new ArrayList<>();
      for (Picture pic : pictures) {
        if (pic.uin() == owner) {
          choices.add(new String[] {"Your picture " + pic.id(), pic.url()});
        }
      }
      if (choices.isEmpty()) {
        p.append("No picture uploaded by ").append(esc(uin)).append(" yet.<br/>\n");
      }
      try (var files = Files.list(www.resolve("img"))) {
        files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".png")).sorted()
            .forEach(f -> choices.add(new String[] {"Sample " + f, baseUrl() + "www/img/" + f}));
      } catch (IOException e) {
        // no sample pictures
      }
      for (String[] c : choices) {
        p.append("<img src=\"").append(esc(c[1])).append("\" alt=\"").append(esc(c[0])).append("\"/><br/>\n<a href=\"")
            .append(esc("/pick?p=12&B_UID=" + enc(uin) + "&img=" + enc(c[1]))).append("\">Pick ").append(esc(c[0]))
            .append("</a><br/>\n");
      }
    }
    p.append("<anchor>Back<prev/></anchor>");
    reply(ex, 200, WML, utf8(wml("pick", "Pictures", p.toString())));
  }

  private void categories(HttpExchange ex) throws IOException {
    StringBuilder sb = new StringBuilder("0|").append(world.categories.size());
    for (String c : world.categories) {
      sb.append('|').append(c);
    }
    reply(ex, 200, TEXT, utf8(sb.toString()));
  }

  private void search(HttpExchange ex, Map<String, String> q) throws IOException {
    String key = q.getOrDefault("key", "").trim();
    StringBuilder p = new StringBuilder();
    if (key.isEmpty()) {
      p.append("Type a word to search.<br/>\n");
    } else {
      p.append("Results for ").append(esc(key)).append(":<br/>\n");
      int n = 0;
      synchronized (world) {
        for (World.Account a : world.accounts.values()) {
          if (a.nick.toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) {
            n++;
            p.append("<a href=\"").append(esc("/www/contact.wml?p=Q0&uin=" + a.uin)).append("\">")
                .append(esc(a.nick)).append(" (").append(a.uin).append(")</a><br/>\n");
          }
        }
      }
      if (n == 0) {
        p.append("Nothing found.<br/>\n");
      }
    }
    p.append("<a href=\"/www/index.wml\">Start page</a>");
    reply(ex, 200, WML, utf8(wml("search", "Search", p.toString())));
  }

  // ---------------------------------------------------------------- helpers

  private static String wml(String id, String title, String content) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
        + "<wml>\n<card id=\"" + id + "\" title=\"" + esc(title) + "\">\n<p>" + content + "\n</p>\n</card>\n</wml>\n";
  }

  /** XML escape, and $ doubled (WML variables). */
  private static String esc(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&' -> sb.append("&amp;");
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&apos;");
        case '$' -> sb.append("$$");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String enc(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Name/value pairs of a form-encoded string (UTF-8, '+' = space), in order. */
  private static List<String[]> pairs(String raw) {
    List<String[]> out = new ArrayList<>();
    if (raw == null || raw.isEmpty()) {
      return out;
    }
    for (String field : raw.split("&")) {
      if (field.isEmpty()) {
        continue;
      }
      int eq = field.indexOf('=');
      String k = eq < 0 ? field : field.substring(0, eq);
      String v = eq < 0 ? "" : field.substring(eq + 1);
      out.add(new String[] {URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
    }
    return out;
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> m = new LinkedHashMap<>();
    for (String[] kv : pairs(raw)) {
      m.put(kv[0], kv[1]);
    }
    return m;
  }

  private static long parseLong(String s, long dflt) {
    try {
      return s == null ? dflt : Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  private static int clamp(String s, int dflt) {
    return (int) Math.max(1, Math.min(256, parseLong(s, dflt)));
  }

  private void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    send(ex, code, type, body, 0, body.length, -1);
  }

  /** Sends body[start, end); with cut >= 0 only that many bytes go out before the connection closes. */
  private static void send(HttpExchange ex, int code, String type, byte[] body, int start, int end, int cut)
      throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    int n = end - start;
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
      ex.sendResponseHeaders(code, -1);
      return;
    }
    ex.sendResponseHeaders(code, n == 0 ? -1 : n);
    if (n == 0) {
      return;
    }
    OutputStream out = ex.getResponseBody();
    try {
      if (cut >= 0 && cut < n) {
        // fewer bytes than announced: closing the exchange then drops the connection
        out.write(body, start, cut);
        out.flush();
        ex.close();
        return;
      }
      out.write(body, start, n);
      out.close();
    } catch (IOException e) {
      // the client went away
    }
  }

  private void quietReply(HttpExchange ex, int code, String text) {
    try {
      reply(ex, code, TEXT, utf8(text));
    } catch (IOException | RuntimeException ignored) {
      // headers already sent
    }
  }
}
