/*
 * Stand-in for the recognition service, for tests and local runs: a small HTTP server (JDK
 * com.sun.net.httpserver) that answers the app's four requests (config, upload, result, cover art) as the client sends
 * them. It keeps every uploaded sample, matches it against a plain-text catalogue
 * (catalogue.properties and its sample files) and logs one line per request to stdout.
 *
 *   java -cp STUBS_CLASSES standin.RecognitionServer [--port N] [--catalogue DIR] [options]
 *
 * Routing is by body, not path: a GET is D (cover art, /art/ID.png), a multipart POST is B
 * (upload), a POST whose body contains "requestId=" is C (result), any other POST is A (config).
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RecognitionServer implements HttpHandler {

   /** Root element that the app's ResponseParser requires. */
   public static final String ROOT = "shazamResponse";
   /** Config keys that options can add to the config reply. */
   static final String[] CONFIG_KEYS = { "messageok", "messageko", "upgrade", "proxyhost", "proxyheader" };
   /**
    * Match rule: a sample matches an entry when it is at least MIN_MATCH bytes long (the 6-byte
    * "#!AMR\n" header and about two frames; every catalogue file differs from byte 7 on) and equals
    * the first sample.length bytes of the entry's file, so a recording cut short by the recording
    * time matches, and so does the whole file. Entries are tried in catalogue order.
    */
   static final int MIN_MATCH = 64;
   static final Charset LATIN1 = Charset.forName("ISO-8859-1");
   static final Charset UTF8 = Charset.forName("UTF-8");

   static final class Entry {
      String key, title, subtitle, cover;
      long id;
      byte[] audio;
      List<String[]> artists = new ArrayList<String[]>(); // {id, name}
      List<String[]> addOns = new ArrayList<String[]>();  // {typeId, typeName, type, content}
   }

   private static volatile RecognitionServer current;

   private final HttpServer http;
   private final List<Entry> entries = new ArrayList<Entry>();
   private final Map<Long, byte[]> samples = new ConcurrentHashMap<Long, byte[]>();
   private final AtomicLong nextRequestId = new AtomicLong(1001);
   private final Map<String, String> configExtras = new LinkedHashMap<String, String>();
   private final Map<String, String> failures = new HashMap<String, String>();
   private final Map<String, Integer> failureCounts = new HashMap<String, Integer>();
   private volatile String service = null;       // null: echo the request's service field
   private volatile int sampleSeconds = 8;       // 0: leave the key out

   public RecognitionServer(int port, File catalogueDir) throws IOException {
      loadCatalogue(catalogueDir);
      // Binds to the loopback address only, so unlike the network recognition service it answers
      // only clients on this machine.
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/", this);
   }

   /** Creates and starts a server; port 0 takes an ephemeral port (see getPort). */
   public static RecognitionServer start(int port, File catalogueDir) throws IOException {
      return new RecognitionServer(port, catalogueDir).listen();
   }

   /** Starts answering (the port is bound by the constructor). */
   public RecognitionServer listen() {
      http.start();
      current = this;
      log("listening on " + getHost() + ", " + entries.size() + " catalogue entries");
      return this;
   }

   /** The server started last in this JVM, for in-process tests. */
   public static RecognitionServer current() { return current; }

   public int getPort() { return http.getAddress().getPort(); }
   public String getHost() { return "127.0.0.1:" + getPort(); }
   public void stop() { http.stop(0); }

   /** Fixed service name for config replies; null echoes the request's service field. */
   public void setService(String s) { service = s; }
   /** sampleseconds in config replies; 0 leaves it out. */
   public void setSampleSeconds(int n) { sampleSeconds = n; }

   /** Adds (value non-null) or removes a config key: messageok, messageko, upgrade, proxyhost, proxyheader. */
   public synchronized void setConfigValue(String key, String value) {
      if (!Arrays.asList(CONFIG_KEYS).contains(key)) throw new IllegalArgumentException("config key " + key);
      if (value == null) configExtras.remove(key); else configExtras.put(key, value);
   }

   /**
    * Scripted failure for kind config|upload|result|art. what: an HTTP status (100-599; 302 sends
    * Location = the upgrade URL when set), or an XML error code (1304 carries the upgrade URL as
    * detail); null clears. times: how many requests fail, -1 = all.
    */
   public synchronized void setFailure(String kind, String what, int times) {
      if (what == null) { failures.remove(kind); failureCounts.remove(kind); return; }
      Integer.parseInt(what);
      failures.put(kind, what);
      failureCounts.put(kind, Integer.valueOf(times));
   }

   // ---- catalogue

   private void loadCatalogue(File dir) throws IOException {
      Properties p = new Properties();
      InputStream in = new FileInputStream(new File(dir, "catalogue.properties"));
      try { p.load(new InputStreamReader(in, UTF8)); } finally { in.close(); }
      for (String key : p.getProperty("entries", "").split(",")) {
         key = key.trim();
         if (key.length() == 0) continue;
         Entry e = new Entry();
         e.key = key;
         e.audio = readAll(new FileInputStream(new File(dir, p.getProperty(key + ".file", key + ".amr"))));
         e.id = Long.parseLong(p.getProperty(key + ".id").trim());
         e.title = p.getProperty(key + ".title");
         e.subtitle = p.getProperty(key + ".subtitle");
         e.cover = p.getProperty(key + ".cover", "none").trim();
         for (String a : p.getProperty(key + ".artists", "").split("\\|")) {
            int c = a.indexOf(':');
            if (c > 0) e.artists.add(new String[] { a.substring(0, c).trim(), a.substring(c + 1).trim() });
         }
         for (int i = 1; p.getProperty(key + ".addon." + i) != null; i++) {
            String[] f = p.getProperty(key + ".addon." + i).split("\\|", 4);
            if (f.length != 4) throw new IOException("bad " + key + ".addon." + i);
            e.addOns.add(f);
         }
         if (e.title == null || e.artists.isEmpty()) throw new IOException("entry " + key + " needs title and artists");
         entries.add(e);
      }
   }

   /** See MIN_MATCH for the rule. */
   Entry match(byte[] sample) {
      // Matches only a byte-for-byte prefix of a catalogue file, where a recognition service
      // identifies audio by its sound, so any other recording of the same track gives no match
      // here.
      if (sample == null || sample.length < MIN_MATCH) return null;
      for (Entry e : entries) {
         if (sample.length <= e.audio.length
               && Arrays.equals(sample, Arrays.copyOf(e.audio, sample.length))) return e;
      }
      return null;
   }

   private Entry byId(long id) {
      for (Entry e : entries) if (e.id == id) return e;
      return null;
   }

   // ---- HTTP

   public void handle(HttpExchange ex) throws IOException {
      try {
         byte[] body = readAll(ex.getRequestBody());
         String ctype = ex.getRequestHeaders().getFirst("Content-Type");
         String text = new String(body, LATIN1);
         if ("GET".equals(ex.getRequestMethod())) art(ex);
         else if ((ctype != null && ctype.startsWith("multipart/")) || text.startsWith("--")) upload(ex, body, ctype);
         else if (text.indexOf("requestId=") >= 0) result(ex, form(text));
         else config(ex, form(text));
      } catch (Throwable t) {
         log("? " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 500 " + t);
         try { send(ex, 500, "text/plain", t.toString().getBytes(UTF8), null); } catch (IOException ignored) {}
      } finally {
         ex.close();
      }
   }

   /** A: config. */
   private void config(HttpExchange ex, Map<String, String> f) throws IOException {
      String head = "A config " + ex.getRequestURI() + " deviceId=" + f.get("deviceId") + " service=" + f.get("service")
            + " language=" + f.get("language") + " deviceModel=" + f.get("deviceModel")
            + " applicationIdentifier=" + f.get("applicationIdentifier");
      if (failed("config", ex, head)) return;
      String deviceId = f.get("deviceId");
      String svc = service != null ? service : f.get("service");
      if (deviceId == null || deviceId.length() == 0 || svc == null || svc.length() == 0) {
         error(ex, head, 2003, "Bad request", "config needs deviceId and service");
         return;
      }
      svc = svc.replaceAll("[^A-Za-z0-9._-]", "_");
      StringBuilder b = new StringBuilder("<requestConfig1 a=\"1\" b=\"2\"><elements>");
      StringBuilder said = new StringBuilder();
      Map<String, String> keys = new LinkedHashMap<String, String>();
      keys.put("service", svc);
      keys.put("guid", UUID.nameUUIDFromBytes(deviceId.getBytes(UTF8)).toString());
      if (sampleSeconds != 0) keys.put("sampleseconds", String.valueOf(sampleSeconds));
      synchronized (this) { keys.putAll(configExtras); }
      for (Map.Entry<String, String> k : keys.entrySet()) {
         b.append("<config key=\"").append(esc(k.getKey())).append("\" value=\"").append(esc(k.getValue())).append("\"/>");
         said.append(' ').append(k.getKey()).append('=').append(k.getValue());
      }
      b.append("</elements></requestConfig1>");
      reply(ex, b.toString());
      log(head + " -> 200 config" + said);
   }

   /** B: upload. */
   private void upload(HttpExchange ex, byte[] body, String ctype) throws IOException {
      Map<String, byte[]> parts = multipart(body, ctype);
      String head = "B upload " + ex.getRequestURI() + " deviceId=" + str(parts.get("deviceId")) + " service="
            + str(parts.get("service")) + " tagDate=" + str(parts.get("tagDate"))
            + " sample=" + (parts.get("sample") == null ? "none" : parts.get("sample").length + "B")
            + " sampleBytes=" + str(parts.get("sampleBytes")) + proxyHeader(ex);
      if (failed("upload", ex, head)) return;
      if (parts.get("sample") == null) {
         error(ex, head, 2003, "Bad request", "upload needs a multipart body with a sample part");
         return;
      }
      long id = nextRequestId.getAndIncrement();
      samples.put(Long.valueOf(id), parts.get("sample"));
      reply(ex, "<doRecognition1 a=\"1\" b=\"2\"><requestId id=\"" + id + "\"/></doRecognition1>");
      log(head + " -> 200 requestId=" + id);
   }

   /** C: result. */
   private void result(HttpExchange ex, Map<String, String> f) throws IOException {
      String head = "C result " + ex.getRequestURI() + " deviceId=" + f.get("deviceId") + " requestId=" + f.get("requestId")
            + " coverartSize=" + f.get("coverartSize") + proxyHeader(ex);
      if (failed("result", ex, head)) return;
      long id;
      try {
         id = Long.parseLong(f.get("requestId"));
      } catch (NumberFormatException e) {
         error(ex, head, 2003, "Bad request", "requestId is not a number");
         return;
      }
      byte[] sample = samples.get(Long.valueOf(id));
      if (sample == null) {
         error(ex, head, 2002, "Unknown request", "requestId " + id);
         return;
      }
      int size = 96;
      try { size = Math.max(16, Math.min(240, Integer.parseInt(f.get("coverartSize")))); } catch (Exception e) {}
      Entry e = match(sample);
      StringBuilder b = new StringBuilder("<requestResults1 a=\"1\" b=\"2\"><request requestId=\"" + id + "\">");
      if (e == null) b.append("<track/>"); else track(b, e, size);
      b.append("</request></requestResults1>");
      reply(ex, b.toString());
      log(head + " sample=" + sample.length + "B -> 200 "
            + (e == null ? "no match <track/>" : "track " + e.id + " (entry " + e.key + ") \"" + e.title + "\" cover=" + e.cover
            + " addOns=" + e.addOns.size()));
   }

   private void track(StringBuilder b, Entry e, int size) throws IOException {
      // Elements only, no whitespace: stray text inside <track> gives the app error 1163.
      b.append("<track id=\"").append(e.id).append("\"><ttitle>").append(esc(e.title)).append("</ttitle>");
      if (e.subtitle != null) b.append("<tsubtitle>").append(esc(e.subtitle)).append("</tsubtitle>");
      b.append("<tartists>");
      for (String[] a : e.artists) b.append("<tartist id=\"").append(a[0]).append("\">").append(esc(a[1])).append("</tartist>");
      b.append("</tartists>");
      if (e.cover.equals("url") || e.cover.equals("default")) {
         b.append("<tcoverart>http://").append(getHost()).append("/art/").append(e.id).append(".png?size=").append(size).append("</tcoverart>");
      } else if (e.cover.equals("base64")) {
         b.append("<tcoverart encoding=\"base64\">").append(Base64.getEncoder().encodeToString(png(e.id, size, false))).append("</tcoverart>");
      }
      if (!e.addOns.isEmpty()) {
         b.append("<addOns>");
         for (int i = 0; i < e.addOns.size(); i++) {
            String[] a = e.addOns.get(i);
            b.append("<addOn addOnId=\"").append(e.id).append('-').append(i + 1).append("\" typeId=\"").append(esc(a[0]))
                  .append("\" typeName=\"").append(esc(a[1])).append("\"><content type=\"").append(esc(a[2])).append("\">")
                  .append(esc(a[3].replace("{host}", getHost()))).append("</content></addOn>");
         }
         b.append("</addOns>");
      }
      b.append("</track>");
   }

   /** D: cover art. */
   private void art(HttpExchange ex) throws IOException {
      String path = ex.getRequestURI().getPath();
      String query = ex.getRequestURI().getQuery();
      String head = "D art " + ex.getRequestURI();
      if (failed("art", ex, head)) return;
      Entry e = null;
      if (path.startsWith("/art/") && path.endsWith(".png")) {
         try { e = byId(Long.parseLong(path.substring(5, path.length() - 4))); } catch (NumberFormatException ignored) {}
      }
      if (e == null || !(e.cover.equals("url") || e.cover.equals("default"))) {
         send(ex, 404, "text/plain", "no such image".getBytes(UTF8), null);
         log(head + " -> 404");
         return;
      }
      int size = 96;
      if (query != null && query.startsWith("size=")) {
         try { size = Math.max(16, Math.min(240, Integer.parseInt(query.substring(5)))); } catch (NumberFormatException ignored) {}
      }
      boolean isDefault = e.cover.equals("default");
      byte[] png = png(e.id, size, isDefault);
      send(ex, 200, "image/png", png, isDefault ? "Is-Default" : null);
      log(head + " -> 200 image/png " + size + "x" + size + " " + png.length + "B" + (isDefault ? " Is-Default: true" : ""));
   }

   /** A coloured square with the track id; the default image is grey with "?". */
   static byte[] png(long id, int size, boolean isDefault) throws IOException {
      BufferedImage im = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = im.createGraphics();
      g.setColor(isDefault ? Color.GRAY : Color.getHSBColor((id * 0.618034f) % 1f, 0.6f, 0.85f));
      g.fillRect(0, 0, size, size);
      g.setColor(Color.WHITE);
      g.drawRect(2, 2, size - 5, size - 5);
      g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / 4)));
      String s = isDefault ? "?" : String.valueOf(id);
      FontMetrics m = g.getFontMetrics();
      g.drawString(s, (size - m.stringWidth(s)) / 2, (size + m.getAscent() - m.getDescent()) / 2);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(im, "png", out);
      return out.toByteArray();
   }

   // ---- scripted failures, replies

   private boolean failed(String kind, HttpExchange ex, String head) throws IOException {
      String what;
      synchronized (this) {
         what = failures.get(kind);
         if (what == null) return false;
         int left = failureCounts.get(kind).intValue();
         if (left == 0) return false;
         if (left > 0) failureCounts.put(kind, Integer.valueOf(left - 1));
      }
      int n = Integer.parseInt(what);
      String upgrade;
      synchronized (this) { upgrade = configExtras.get("upgrade"); }
      if (n == 302) {
         if (upgrade != null) ex.getResponseHeaders().set("Location", upgrade);
         send(ex, 302, "text/plain", new byte[0], null);
         log(head + " -> scripted 302" + (upgrade != null ? " Location: " + upgrade : " without Location"));
      } else if (n >= 100 && n <= 599) {
         send(ex, n, "text/plain", ("scripted status " + n).getBytes(UTF8), null);
         log(head + " -> scripted " + n);
      } else {
         error(ex, head + " (scripted)", n, n == 2001 ? "Unknown device" : n == 1304 ? "Upgrade required" : "Scripted error",
               n == 1304 ? upgrade : "scripted failure");
      }
      return true;
   }

   private void error(HttpExchange ex, String head, int code, String message, String detail) throws IOException {
      reply(ex, "<error code=\"" + code + "\" message=\"" + esc(message) + "\">" + (detail == null ? "" : esc(detail)) + "</error>");
      log(head + " -> 200 error " + code + " " + message + (detail == null ? "" : ": " + detail));
   }

   private void reply(HttpExchange ex, String inner) throws IOException {
      // charset last: the app takes everything after "charset=".
      send(ex, 200, "text/xml; charset=UTF-8", ("<" + ROOT + ">" + inner + "</" + ROOT + ">").getBytes(UTF8), null);
   }

   private static void send(HttpExchange ex, int status, String type, byte[] body, String trueHeader) throws IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      if (trueHeader != null) ex.getResponseHeaders().set(trueHeader, "true");
      ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
   }

   private String proxyHeader(HttpExchange ex) {
      String name;
      synchronized (this) { name = configExtras.get("proxyheader"); }
      return name == null ? "" : " " + name + ":" + ex.getRequestHeaders().getFirst(name);
   }

   // ---- parsing helpers

   /** Form body: split on & and the first =; values are not percent-decoded (the app sends them raw). */
   static Map<String, String> form(String body) {
      Map<String, String> m = new LinkedHashMap<String, String>();
      for (String pair : body.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
      return m;
   }

   /** Multipart body: part name -> raw bytes. Boundary from Content-Type, else from the first line. */
   static Map<String, byte[]> multipart(byte[] body, String ctype) {
      Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
      String s = new String(body, LATIN1);
      String boundary = null;
      int bi = ctype == null ? -1 : ctype.indexOf("boundary=");
      if (bi >= 0) boundary = ctype.substring(bi + 9).replace("\"", "").split(";")[0].trim();
      else if (s.startsWith("--") && s.indexOf("\r\n") > 2) boundary = s.substring(2, s.indexOf("\r\n"));
      if (boundary == null) return parts;
      String delim = "--" + boundary;
      int pos = s.indexOf(delim);
      while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
         int start = pos + delim.length() + 2;                 // after the CRLF
         int next = s.indexOf("\r\n" + delim, start);
         int hdrEnd = s.indexOf("\r\n\r\n", start);
         if (next < 0 || hdrEnd < 0 || hdrEnd > next) break;
         String headers = s.substring(start, hdrEnd);
         int ni = headers.indexOf("name=\"");
         if (ni >= 0) {
            String name = headers.substring(ni + 6, headers.indexOf('"', ni + 6));
            parts.put(name, Arrays.copyOfRange(body, hdrEnd + 4, next));
         }
         pos = next + 2;
      }
      return parts;
   }

   static byte[] readAll(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[4096];
         for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
         return out.toByteArray();
      } finally {
         in.close();
      }
   }

   private static String str(byte[] b) { return b == null ? null : new String(b, UTF8); }

   static String esc(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   static void log(String line) {
      System.out.println("[recognition-server] " + line);
   }

   // ---- command line

   public static void main(String[] args) throws Exception {
      if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
      int port = 18080;
      File dir = new File("stubs/catalogue");
      List<String[]> fails = new ArrayList<String[]>();
      Map<String, String> extras = new LinkedHashMap<String, String>();
      String svc = null;
      int seconds = 8;
      for (int i = 0; i < args.length; i++) {
         String a = args[i];
         String v = i + 1 < args.length ? args[i + 1] : null;
         if (a.equals("--help") || v == null) { usage(); return; }
         i++;
         if (a.equals("--port")) port = Integer.parseInt(v);
         else if (a.equals("--catalogue")) dir = new File(v);
         else if (a.equals("--service")) svc = v;
         else if (a.equals("--sampleseconds")) seconds = Integer.parseInt(v);
         else if (a.equals("--fail") && v.split(":").length >= 2) fails.add(v.split(":"));
         else if (a.startsWith("--") && Arrays.asList(CONFIG_KEYS).contains(a.substring(2))) extras.put(a.substring(2), v);
         else { usage(); return; }
      }
      RecognitionServer s = new RecognitionServer(port, dir);
      log("catalogue " + dir.getAbsolutePath());
      s.setService(svc);
      s.setSampleSeconds(seconds);
      for (Map.Entry<String, String> x : extras.entrySet()) s.setConfigValue(x.getKey(), x.getValue());
      for (String[] f : fails) {
         s.setFailure(f[0], f[1], f.length > 2 ? Integer.parseInt(f[2]) : -1);
         log("scripted failure: " + f[0] + " -> " + f[1] + (f.length > 2 ? " x" + f[2] : " always"));
      }
      if (!extras.isEmpty()) log("config extras " + extras);
      s.listen();
   }

   private static void usage() {
      System.out.println("usage: standin.RecognitionServer [--port N (18080; 0 = any)] [--catalogue DIR (stubs/catalogue)]\n"
            + "  [--service NAME (default: echo the request's)] [--sampleseconds N (8; 0 = leave out)]\n"
            + "  [--messageok TEXT] [--messageko TEXT] [--upgrade URL] [--proxyhost HOST] [--proxyheader NAME]\n"
            + "  [--fail KIND:WHAT[:TIMES]]...  KIND config|upload|result|art; WHAT an HTTP status (302 sends\n"
            + "  Location: the --upgrade URL) or an XML error code (1304 carries the --upgrade URL as detail)");
   }
}
