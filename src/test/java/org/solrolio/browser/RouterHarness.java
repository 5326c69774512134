/*
 * Shared base for the Robolectric tests. It swaps a shell launcher in for the router binary,
 * serves a local HTTP site under an .i2p name and starts RouterService from the intent the app
 * queued. It also pumps the main looper while background work finishes. Tests that use
 * installStandIn and startSite call them before startRouter, since the launcher and hosts.txt must
 * be in place when the router starts. Helpers reach private fields and bridge methods by
 * reflection, so renaming one in the app breaks every test that names it.
 */
package org.solrolio.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Puts the stand-in router where the app runs its router, and starts RouterService as Android does.
 * A test that extends it begins and ends with RouterService's statics reset and its service stopped.
 */
abstract class RouterHarness {

  /**
   * The sandbox application, used by both the app code and these helpers.
   */
  protected final Application mApp = RuntimeEnvironment.getApplication();
  /**
   * Set by tests that start a service; stopRouter destroys it, and a test that destroys it itself
   * sets it to null to skip that.
   */
  protected ServiceController<RouterService> mService;
  /**
   * The local site, stopped after each test with no grace period.
   */
  protected HttpServer mSite;

  @Before
  public void resetRouter() throws Exception {
    reset();
  }

  @After
  public void stopRouter() throws Exception {
    if (mService != null)
      mService.destroy();
    if (mSite != null)
      mSite.stop(0);
    // Reset again after teardown so ports or readiness flags left behind cannot reach the next
    // test.
    reset();
  }

  /** nativeLibraryDir/libmoon_i2p_router.so runs stubs/StandInRouter; a fresh cached reseed file spares the mirrors. */
  static void installStandIn(Application app) throws Exception {
    // The lib directory beside filesDir takes the place of nativeLibraryDir, which is pointed at
    // it below.
    File libDir = new File(app.getFilesDir().getParentFile(), "lib");
    libDir.mkdirs();
    File launcher = new File(libDir, "libmoon_i2p_router.so");
    String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
    // A /bin/sh script under the library's file name execs this JVM on the compiled stubs
    // directory and passes on every argument the service gives the router.
    Files.write(launcher.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '"
        + new File("target/stubs").getAbsolutePath() + "' StandInRouter \"$@\"\n").getBytes(StandardCharsets.UTF_8));
    // Executable for all users, not just the owner, because the second argument is false.
    launcher.setExecutable(true, false);
    app.getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
    // Written now, so the file's modification time is fresh.
    Files.write(new File(app.getFilesDir(), "i2pseeds.su3").toPath(), new byte[4096]);
  }

  /** Starts the service from the intent that MainActivity handed to startForegroundService, then waits until it is online. */
  static ServiceController<RouterService> startRouter(Application app) {
    // getNextStartedService removes the intent from the queue, so each call needs its own
    // startForegroundService.
    Intent intent = shadowOf(app).getNextStartedService();
    // create, then startCommand with flags 0 and start id 1, as the first start would arrive.
    ServiceController<RouterService> svc = Robolectric.buildService(RouterService.class, intent).create()
        .startCommand(0, 1);
    waitFor(() -> RouterService.getStatusText().startsWith("Online"), 20000);
    return svc;
  }

  /** Runs the main looper, its clock included, until the condition holds. */
  static void waitFor(BooleanSupplier condition, long timeoutMs) {
    // Uses wall time because the looper clock is advanced by hand below and would not measure the
    // real wait.
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      // The condition is tested before the deadline, so one that already holds never fails, even
      // with a zero timeout.
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      // Each round moves the paused looper's clock by 100 ms so delayed posts run, then sleeps 50
      // ms of real time for other threads and the router process.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // A last idle runs whatever was posted meanwhile; waitFor(() -> true, 0) amounts to just this
    // step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A .torrent whose info dictionary is INFO. */
  static final String INFO = "d6:lengthi3e4:name5:a.txt12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae";
  /**
   * Wraps INFO with an announce key; each bencoded length prefix must match its text, e.g. 20 for
   * the announce URL.
   */
  static final byte[] TORRENT = ("d8:announce20:http://tracker.i2p/a4:info" + INFO + "e").getBytes(StandardCharsets.US_ASCII);
  /**
   * Counts every request the local site answers across tests, so callers compare before and after
   * values.
   */
  static final AtomicInteger SITE_HITS = new AtomicInteger();

  /** A site on this machine that the stand-in's address book names site.i2p. */
  static HttpServer startSite(Application app) throws Exception {
    // Port 0 lets the OS pick a free loopback port; the backlog is 8.
    HttpServer site = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 8);
    site.createContext("/", ex -> {
      SITE_HITS.incrementAndGet();
      String path = ex.getRequestURI().getPath();
      byte[] body = "<p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1);
      String type = "text/html; charset=iso-8859-1";
      int code = 200;
      // /old redirects to /new with no body, /new sets sid=abc, and /cookie echoes the Cookie
      // header, printing null when it is absent. Any path ending in .torrent serves TORRENT, and
      // everything else gets the ISO-8859-1 page.
      if (path.equals("/old")) {
        ex.getResponseHeaders().set("Location", "/new");
        code = 302;
      } else if (path.equals("/new")) {
        ex.getResponseHeaders().set("Set-Cookie", "sid=abc");
      } else if (path.equals("/cookie")) {
        body = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
      } else if (path.endsWith(".torrent")) {
        body = TORRENT;
        type = "application/x-bittorrent";
      }
      ex.getResponseHeaders().set("Content-Type", type);
      // A length of -1 tells HttpServer there is no body, matching the empty write for the 302.
      ex.sendResponseHeaders(code, code == 302 ? -1 : body.length);
      ex.getResponseBody().write(code == 302 ? new byte[0] : body);
      ex.close();
    });
    site.start();
    Files.write(new File(app.getFilesDir(), "hosts.txt").toPath(),
        ("site.i2p=127.0.0.1:" + site.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
    return site;
  }

  /** A GET as the WebView hands it to shouldInterceptRequest or shouldOverrideUrlLoading. */
  static WebResourceRequest request(String url) {
    // Always main frame, a GET with a user gesture and no headers, so only the URL varies.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  /** RouterService's statics outlive a test in Robolectric's sandbox. */
  static void reset() throws Exception {
    for (Field f : RouterService.class.getDeclaredFields()) {
      // Final statics are skipped; sEventRing is final too, so it is cleared in place below
      // instead.
      if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || java.lang.reflect.Modifier.isFinal(f.getModifiers()))
        continue;
      f.setAccessible(true);
      // int and long fields become zero, boolean fields false, and any other type the empty
      // string.
      Object blank = f.getType() == int.class ? 0 : f.getType() == long.class ? 0L
          : f.getType() == boolean.class ? false : "";
      f.set(null, blank);
    }
    Field ring = RouterService.class.getDeclaredField("sEventRing");
    ring.setAccessible(true);
    ((ArrayDeque<?>) ring.get(null)).clear();
  }

  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception {
    // Looks only at fields declared on the owner's own class, not inherited ones.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(owner);
  }

  /** Calls a bridge's method the way the page's script does. */
  static Object call(Object bridge, String method, Object... args) throws Exception {
    // Matches on name and argument count only, so among overloads of equal arity the first one
    // reflection lists is called; exceptions from the method arrive wrapped in
    // InvocationTargetException.
    for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** The first view under root that shows this text. */
  static <T extends TextView> T withText(View root, String text) {
    // Depth-first, checking a view before its children; returns null when nothing matches.
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
      return (T) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = withText(((ViewGroup) root).getChildAt(i), text);
        if (found != null)
          return found;
      }
    }
    return null;
  }
}
