/*
 * Stand-in for the bundled moon-i2p router (libmoon_i2p_router.so), which can't be had here.
 * It is not an I2P router: it joins no network. It takes RouterService's command line, serves
 * the torrent API that the app and its pages call, and runs an HTTP proxy that sends .i2p names
 * to sites on this machine, listed in hosts.txt in its working dir (lines name.i2p=127.0.0.1:PORT).
 * JDK only, so that it runs wherever the build does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInRouter {

  private static final long STARTED = System.currentTimeMillis();
  /**
   * Added torrents are kept only in this in-memory map for the life of the process and are never
   * downloaded or seeded. Unlike a working torrent client, the stub contacts no peer or tracker,
   * so each entry carries only hash, name, source and download dir, with no size, progress or
   * state.
   */
  private static final Map<String, Map<String, String>> TORRENTS = new LinkedHashMap<>();
  private static final Map<String, String> ARGS = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("--") && i + 1 < args.length && !args[i + 1].startsWith("--"))
        ARGS.put(args[i], args[++i]);
    }
    HttpServer api = HttpServer.create(address(ARGS.get("--torrent-api")), 16);
    api.createContext("/", StandInRouter::serveApi);
    api.start();
    HttpServer proxy = HttpServer.create(address(ARGS.get("--http-proxy")), 16);
    proxy.createContext("/", StandInRouter::serveProxy);
    proxy.start();
    log("stand-in router up: torrent-api " + ARGS.get("--torrent-api") + ", http-proxy "
        + ARGS.get("--http-proxy") + ", sam " + ARGS.get("--sam") + " (not served), su3 "
        + ARGS.getOrDefault("--su3", "none"));
  }

  private static InetSocketAddress address(String hostPort) {
    int colon = hostPort.lastIndexOf(':');
    return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
  }

  private static synchronized void log(String line) {
    System.out.println(line);
    System.out.flush();
  }

  // ── Torrent API ──────────────────────────────────────────────────────

  private static void serveApi(HttpExchange ex) throws java.io.IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    log("API " + method + " " + path);
    int code = 200;
    String body;
    try {
      synchronized (TORRENTS) {
        if ("GET".equals(method) && "/api/status".equals(path)) {
          body = "{\"ok\":true,\"router\":\"stand-in\",\"uptime_s\":" + (System.currentTimeMillis() - STARTED) / 1000
              + ",\"http_proxy\":" + quote(ARGS.get("--http-proxy")) + ",\"torrent_api\":" + quote(ARGS.get("--torrent-api"))
              + ",\"sam\":" + quote(ARGS.get("--sam")) + ",\"torrents\":" + TORRENTS.size() + ",\"dht_nodes\":0}";
        } else if ("GET".equals(method) && "/api/torrents".equals(path)) {
          List<String> items = new ArrayList<>();
          for (Map<String, String> t : TORRENTS.values()) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<String, String> f : t.entrySet())
              fields.add(quote(f.getKey()) + ":" + quote(f.getValue()));
            items.add("{" + String.join(",", fields) + "}");
          }
          body = "{\"torrents\":[" + String.join(",", items) + "]}";
        } else if ("GET".equals(method) && "/api/dht/nodes".equals(path)) {
          // No DHT is ever joined, so this list is always empty and the status reply always gives
          // dht_nodes as 0. A running client's DHT would fill with nodes.
          body = "{\"count\":0,\"nodes\":[]}";
        } else if ("POST".equals(method) && "/api/torrents/magnet".equals(path)) {
          String hash = addMagnet(jsonString(readAll(ex.getRequestBody()), "uri"));
          body = "{\"ok\":true,\"info_hash\":" + quote(hash) + "}";
        } else if ("POST".equals(method) && "/api/torrents/add".equals(path)) {
          String b64 = jsonString(readAll(ex.getRequestBody()), "torrent_b64");
          String[] added = addTorrent(Base64.getDecoder().decode(b64 == null ? "" : b64));
          body = "{\"ok\":true,\"info_hash\":" + quote(added[0]) + ",\"name\":" + quote(added[1]) + "}";
        } else {
          code = 404;
          body = "{\"ok\":false,\"error\":\"not found\"}";
        }
      }
    } catch (Exception e) {
      code = 400;
      body = "{\"ok\":false,\"error\":" + quote(e.getMessage()) + "}";
    }
    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private static String addMagnet(String uri) throws Exception {
    if (uri == null || !uri.toLowerCase(Locale.ROOT).startsWith("magnet:?"))
      throw new IllegalArgumentException("not a magnet URI");
    String hash = null;
    String name = null;
    for (String param : uri.substring("magnet:?".length()).split("&")) {
      int eq = param.indexOf('=');
      String key = eq < 0 ? param : param.substring(0, eq);
      String value = eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
      if ("xt".equals(key) && value.toLowerCase(Locale.ROOT).startsWith("urn:btih:"))
        hash = btihToHex(value.substring("urn:btih:".length()));
      else if ("dn".equals(key))
        name = value;
    }
    if (hash == null)
      throw new IllegalArgumentException("magnet has no usable btih");
    remember(hash, name != null ? name : hash, "magnet");
    return hash;
  }

  private static String btihToHex(String btih) {
    if (btih.matches("[0-9a-fA-F]{40}"))
      return btih.toLowerCase(Locale.ROOT);
    if (!btih.matches("[A-Za-z2-7]{32}"))
      return null;
    StringBuilder hex = new StringBuilder();
    long buffer = 0;
    int bits = 0;
    for (char c : btih.toUpperCase(Locale.ROOT).toCharArray()) {
      buffer = (buffer << 5) | (c >= 'A' ? c - 'A' : c - '2' + 26);
      bits += 5;
      while (bits >= 8) {
        bits -= 8;
        hex.append(String.format("%02x", (buffer >> bits) & 0xff));
      }
    }
    return hex.toString();
  }

  private static String[] addTorrent(byte[] data) throws Exception {
    Bdecoder d = new Bdecoder(data);
    Object root = d.value();
    if (!(root instanceof Map) || d.infoEnd < 0)
      throw new IllegalArgumentException("not a torrent: no info dictionary");
    Object info = ((Map<?, ?>) root).get("info");
    Object name = info instanceof Map ? ((Map<?, ?>) info).get("name") : null;
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(data, d.infoStart, d.infoEnd - d.infoStart);
    StringBuilder hex = new StringBuilder();
    for (byte b : sha1.digest())
      hex.append(String.format("%02x", b));
    String n = name instanceof byte[] ? new String((byte[]) name, StandardCharsets.UTF_8) : hex.toString();
    remember(hex.toString(), n, "file");
    return new String[] {hex.toString(), n};
  }

  private static void remember(String hash, String name, String source) {
    Map<String, String> t = new LinkedHashMap<>();
    t.put("info_hash", hash);
    t.put("name", name);
    t.put("source", source);
    t.put("download_dir", ARGS.getOrDefault("--download-dir", ""));
    TORRENTS.putIfAbsent(hash, t);
  }

  /** Bencode reader; notes where the top-level "info" value starts and ends. */
  private static final class Bdecoder {
    private final byte[] b;
    private int pos;
    private int depth;
    int infoStart = -1;
    int infoEnd = -1;

    Bdecoder(byte[] b) {
      this.b = b;
    }

    Object value() {
      if (pos >= b.length)
        throw new IllegalArgumentException("not a torrent: truncated");
      byte c = b[pos];
      if (c == 'i') {
        int end = indexOf('e', ++pos);
        long v = Long.parseLong(new String(b, pos, end - pos, StandardCharsets.US_ASCII));
        pos = end + 1;
        return v;
      }
      if (c == 'l' || c == 'd') {
        pos++;
        depth++;
        List<Object> list = new ArrayList<>();
        Map<String, Object> dict = new LinkedHashMap<>();
        while (pos < b.length && b[pos] != 'e') {
          if (c == 'l') {
            list.add(value());
            continue;
          }
          String key = new String((byte[]) value(), StandardCharsets.UTF_8);
          int start = pos;
          dict.put(key, value());
          if (depth == 1 && "info".equals(key)) {
            infoStart = start;
            infoEnd = pos;
          }
        }
        if (pos >= b.length)
          throw new IllegalArgumentException("not a torrent: truncated");
        pos++;
        depth--;
        return c == 'l' ? list : dict;
      }
      if (c >= '0' && c <= '9') {
        int colon = indexOf(':', pos);
        int len = Integer.parseInt(new String(b, pos, colon - pos, StandardCharsets.US_ASCII));
        if (len < 0 || colon + 1 + len > b.length)
          throw new IllegalArgumentException("not a torrent: truncated");
        pos = colon + 1 + len;
        return java.util.Arrays.copyOfRange(b, colon + 1, pos);
      }
      throw new IllegalArgumentException("not a torrent: bad bencode at byte " + pos);
    }

    private int indexOf(char ch, int from) {
      for (int i = from; i < b.length; i++)
        if (b[i] == ch)
          return i;
      throw new IllegalArgumentException("not a torrent: truncated");
    }
  }

  // ── HTTP proxy ───────────────────────────────────────────────────────

  private static void serveProxy(HttpExchange ex) throws java.io.IOException {
    URI uri = ex.getRequestURI();
    String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT)
        : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
    String target = lookUp(host);
    log("PROXY " + ex.getRequestMethod() + " " + uri + " -> " + (target != null ? target : "unknown"));
    if (target == null) {
      sendPage(ex, 404, "Unknown I2P host: " + host);
      return;
    }
    byte[] reqBody = readAll(ex.getRequestBody());
    HttpURLConnection c;
    int code;
    try {
      c = (HttpURLConnection) new URL("http://" + target + uri.getRawPath()
          + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(ex.getRequestMethod());
      for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
        if (!h.getKey().equalsIgnoreCase("Host") && !h.getKey().toLowerCase(Locale.ROOT).startsWith("proxy-"))
          c.setRequestProperty(h.getKey(), String.join(", ", h.getValue()));
      }
      if (reqBody.length > 0) {
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
          os.write(reqBody);
        }
      }
      code = c.getResponseCode();
    } catch (Exception e) {
      sendPage(ex, 502, "I2P host " + host + " does not answer: " + e.getMessage());
      return;
    }
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    byte[] body = in == null ? new byte[0] : readAll(in);
    for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
      String k = h.getKey();
      if (k != null && !k.equalsIgnoreCase("Transfer-Encoding") && !k.equalsIgnoreCase("Content-Length")
          && !k.equalsIgnoreCase("Connection"))
        ex.getResponseHeaders().put(k, h.getValue());
    }
    ex.sendResponseHeaders(code, code == 204 || code == 304 || body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  private static String lookUp(String host) {
    try {
      for (String line : Files.readAllLines(new File("hosts.txt").toPath(), StandardCharsets.UTF_8)) {
        int eq = line.indexOf('=');
        if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(host))
          return line.substring(eq + 1).trim();
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  private static void sendPage(HttpExchange ex, int code, String message) throws java.io.IOException {
    String safe = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    byte[] out = ("<!doctype html><html><body><h1>" + code + "</h1><p>" + safe + "</p></body></html>")
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  // ── JSON and streams ─────────────────────────────────────────────────

  private static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  private static String quote(String s) {
    if (s == null)
      return "null";
    StringBuilder sb = new StringBuilder("\"");
    for (char ch : s.toCharArray()) {
      if (ch == '"' || ch == '\\')
        sb.append('\\').append(ch);
      else if (ch < 0x20)
        sb.append(String.format("\\u%04x", (int) ch));
      else
        sb.append(ch);
    }
    return sb.append('"').toString();
  }

  /** The string value of a key in a flat JSON object, with its escapes undone; null when absent. */
  private static String jsonString(byte[] json, String key) {
    String s = new String(json, StandardCharsets.UTF_8);
    int at = s.indexOf(quote(key));
    if (at < 0)
      return null;
    int i = s.indexOf('"', s.indexOf(':', at + key.length() + 2) + 1);
    if (i < 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
      char ch = s.charAt(i);
      if (ch == '\\') {
        char e = s.charAt(++i);
        switch (e) {
          case 'n': sb.append('\n'); break;
          case 't': sb.append('\t'); break;
          case 'r': sb.append('\r'); break;
          case 'b': sb.append('\b'); break;
          case 'f': sb.append('\f'); break;
          case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
          default: sb.append(e);
        }
      } else {
        sb.append(ch);
      }
    }
    return sb.toString();
  }
}
