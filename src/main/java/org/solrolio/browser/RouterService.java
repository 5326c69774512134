/*
 * Runs a native router executable as a child process under a foreground service, and publishes its
 * ports, readiness and status through static volatile fields that other components read.
 * onStartCommand starts one worker thread. That thread resolves directories, makes sure a reseed
 * file exists, picks loopback ports, and launches the process with its output sent to a log file.
 * It then polls the local API until it answers and blocks until the process exits. stopRouter,
 * called from the Stop action or from onDestroy, sets a shutdown flag that the worker checks
 * between steps, then kills the child. A locked in-memory ring of event lines, mirrored to a file,
 * feeds a text diagnostics report together with tail reads of both logs and live API responses.
 */
package org.solrolio.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Foreground service that keeps the moon-i2p router process alive.
 *
 * On start it:
 *   1. Downloads an I2P reseed .su3 (with fallbacks) unless a recent one is cached.
 *   2. Picks local TCP ports for the SAM bridge, HTTP proxy and torrent API,
 *      preferring the default ports.
 *   3. Launches libmoon_i2p_router.so from the nativeLibraryDir with
 *        --public --debug [--su3 <reseed.su3>] --sam 127.0.0.1:<port>
 *        --http-proxy 127.0.0.1:<port> --torrent-api 127.0.0.1:<port>
 *        --download-dir <dir>
 */
public class RouterService extends Service {

    /**
     * The channel id must match between createNotificationChannel and buildNotification on Android
     * O and later. NOTIF_ID is shared by startForeground and notify, so each status update
     * replaces the same notification instead of adding a new one.
     */
    private static final String CHANNEL_ID = "moon_i2p_router";
    private static final int    NOTIF_ID   = 1001;
    /**
     * Carried by the notification's Stop button intent; onStartCommand compares the incoming
     * action against it to stop rather than start.
     */
    public  static final String ACTION_STOP = "org.solrolio.browser.ACTION_STOP";

    /**
     * ensureReseedSu3 tries these in order. The first one that returns HTTP 200 with at least 1024
     * bytes and renames into place wins, and later entries are not contacted.
     */
    private static final String[] RESEED_URLS = {
        "https://reseed.i2pgit.org/i2pseeds.su3",
        "https://reseed.diva.exchange/i2pseeds.su3",
        "https://i2p.novg.net/i2pseeds.su3",
        "https://reseed2.i2p.net/i2pseeds.su3",
        "https://reseed.onion.im/i2pseeds.su3",
    };

    // ── Public state ─────────────────────────────────────────────────────
    private static volatile int     sProxyPort    = 0;
    /**
     * Ports stay 0 until runRouterLoop picks them, and readers such as fetchLocalApiJson treat a
     * value of 0 or less as not bound. They are not reset when the router stops, so they keep the
     * last picked values.
     */
    private static volatile int     sApiPort      = 0;
    private static volatile int     sSamPort      = 0;
    private static volatile boolean sRunning      = false;
    /**
     * Set to true only after /api/status has answered 200 during the startup probe. It is cleared
     * in the worker's finally block and in stopRouter, and fetchLocalApiJsonOrNull refuses to
     * connect while it is false.
     */
    private static volatile boolean sApiReady     = false;
    /**
     * Written by updateNotification, so it always mirrors the text last shown in the notification.
     */
    private static volatile String  sStatusText   = "Starting I2P router...";

    // Download dir & native log-file path
    private static volatile String  sDownloadDir  = "";
    /**
     * Empty until runRouterLoop assigns it; readFileTail returns "" for an empty path, so the
     * report then prints "(empty)".
     */
    private static volatile String  sLogFilePath  = "";

    // Diagnostics
    private static volatile String  sAndroidLogPath = "";
    /**
     * Assigned on every ensureReseedSu3 call, even when the download fails, so the report can
     * print MISSING with the expected path.
     */
    private static volatile String  sSu3Path        = "";
    private static volatile long    sStartedAtMs    = 0;
    /**
     * Bounded queue of formatted event lines, touched only while holding sLogLock, and kept at no
     * more than MAX_LOG_RING entries.
     */
    private static final ArrayDeque<String> sEventRing = new ArrayDeque<>();
    private static final int         MAX_LOG_RING   = 250;
    private static final Object      sLogLock       = new Object();

    public static int     getProxyPort()     { return sProxyPort; }
    public static int     getApiPort()       { return sApiPort; }
    public static int     getSamPort()       { return sSamPort; }
    public static boolean isRunning()        { return sRunning; }
    public static boolean isApiReady()       { return sApiReady; }
    public static String  getStatusText()    { return sStatusText; }
    public static String  getDownloadDir()   { return sDownloadDir; }
    public static String  getLogFilePath()   { return sLogFilePath; }

    /** Use literal 127.0.0.1 (not localhost) for IPv4. */
    public static java.net.InetAddress ipv4Loopback() {
        try {
            // Building the address from explicit bytes avoids any name lookup; the host string
            // only labels the address. If that throws, the platform loopback address is used
            // instead.
            return java.net.InetAddress.getByAddress("127.0.0.1", new byte[]{127, 0, 0, 1});
        } catch (Exception e) {
            return java.net.InetAddress.getLoopbackAddress();
        }
    }

    /** Append a single event line. Persists to android_debug.log file and in-memory ring. */
    public static void logEvent(String tag, String msg) {
        // One lock covers both the ring and the file append, so lines from concurrent threads
        // appear in the same order in both places.
        synchronized (sLogLock) {
            String stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            String line = "[" + stamp + "] [" + tag + "] " + msg;
            // Evicts the oldest line when the ring is full. With 250 lines stored, adding the
            // 251st removes the first, keeping the size at 250.
            if (sEventRing.size() >= MAX_LOG_RING) sEventRing.removeFirst();
            sEventRing.addLast(line);
            // Mirror to file
            String p = sAndroidLogPath;
            // Before onCreate sets the path, events go only to the ring. Write failures on the
            // file are swallowed, and the line still stays in the ring.
            if (p != null && !p.isEmpty()) {
                try (FileWriter fw = new FileWriter(p, true)) {
                    fw.write(line);
                    fw.write('\n');
                } catch (Exception ignored) {}
            }
        }
    }

    /** Read the in-memory ringbuffer (oldest first). */
    public static String getAndroidLogText() {
        StringBuilder sb = new StringBuilder();
        // Copying under the lock gives a consistent snapshot while logEvent may be appending on
        // another thread.
        synchronized (sLogLock) {
            for (String line : sEventRing) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** Read up to {@code maxBytes} of a file from the END. Used to include both
     *  Android + native router logs in the diagnostics report. */
    public static String readFileTail(String path, int maxBytes) {
        if (path == null || path.isEmpty()) return "";
        File f = new File(path);
        if (!f.isFile()) return "";
        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
            // For a 40000-byte file and maxBytes 32768, skip is 7232 and the last 32768 bytes are
            // read. For a smaller file, skip is 0 and no truncation header is added.
            long skip = Math.max(0, f.length() - maxBytes);
            long remaining = skip;
            // skip may move past fewer bytes than requested, so it loops; a result of 0 or less
            // ends the loop rather than spinning at end of file.
            while (remaining > 0) {
                long s = fis.skip(remaining);
                if (s <= 0) break;
                remaining -= s;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int r;
            // Each read is capped to the remaining budget, so at most maxBytes are collected even
            // if the file grew after length() was taken.
            while (total < maxBytes && (r = fis.read(buf, 0, Math.min(buf.length, maxBytes - total))) > 0) {
                bos.write(buf, 0, r);
                total += r;
            }
            String head = skip > 0 ? "...(truncated " + skip + " earlier bytes)...\n" : "";
            // Starting at a byte offset can split a multi-byte UTF-8 character; the decoder turns
            // those partial bytes into replacement characters.
            return head + new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Errors are returned as text so the diagnostics report still builds.
            return "Failed reading " + path + ": " + e.getMessage();
        }
    }

    /** Fetch a JSON endpoint from the local router HTTP API. Returns the
     *  response body string, "HTTP <code>" when there is no body, or
     *  "ERROR: <type>: <msg>" on failure. */
    private static String fetchLocalApiJson(int port, String path) {
        // Returns a placeholder instead of connecting while no API port has been chosen.
        if (port <= 0) return "(apiPort not bound yet)";
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://127.0.0.1:" + port + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1500);
            int code = conn.getResponseCode();
            // For status 400 and above, the body is read from the error stream so the report shows
            // the router's error text.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) return "HTTP " + code;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            // The size check comes before each read, so a body can overshoot 65536 bytes by up to
            // one 4096-byte buffer.
            while (total < 65536 && (n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                total += n;
            }
            return new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Like {@link #fetchLocalApiJson} but explicitly refuses to return any
     * {@code "ERROR: ..."} placeholder. Returns {@code null} instead so
     * callers know they should keep their current/cached value. Also
     * returns {@code null} without connecting when the API is not ready,
     * and when the body is not a JSON object.
     */
    public static String fetchLocalApiJsonOrNull(String path) {
        // The volatile port is read once, so the check and the URL use the same value.
        int port = sApiPort;
        if (!sApiReady || port <= 0) return null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://127.0.0.1:" + port + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1500);
            int code = conn.getResponseCode();
            // Any status other than 200, including redirects and errors, yields null.
            if (code != 200) return null;
            InputStream is = conn.getInputStream();
            if (is == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            // Same read loop as fetchLocalApiJson, with a 131072-byte limit that can also be
            // exceeded by up to one buffer.
            while (total < 131072 && (n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                total += n;
            }
            String s = new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).trim();
            // Only bodies that look like a JSON object pass; for example "[1,2]" or plain text
            // both return null.
            return s.startsWith("{") ? s : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Build a self-contained multi-section debug report (Android-side). */
    public static String buildDiagnosticsReport(android.content.Context ctx) {
        StringBuilder sb = new StringBuilder();
        // These defaults remain in the report when the package lookup throws.
        String ver = "?";
        int vc = 0;
        try {
            android.content.pm.PackageInfo pi =
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName;
            vc = pi.versionCode;
        } catch (Exception ignored) {}

        sb.append("=== Moon I2P Browser Diagnostics ===\n");
        sb.append("App Version: ").append(ver).append(" (code=").append(vc).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(" ")
          .append(Build.MODEL).append(" · Android ")
          .append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("ABIs: ").append(java.util.Arrays.toString(Build.SUPPORTED_ABIS)).append("\n");
        sb.append("Running: ").append(sRunning).append(" · API Ready: ").append(sApiReady)
          .append(" · Status: ").append(sStatusText).append("\n");
        // Uptime is shown only once a worker has started. sStartedAtMs is never cleared, so the
        // value counts from the most recent start, and Math.max keeps it from going negative if
        // the clock moves back.
        if (sStartedAtMs > 0) {
            long upSec = Math.max(0, (System.currentTimeMillis() - sStartedAtMs) / 1000);
            sb.append("Uptime: ").append(upSec).append("s\n");
        }
        sb.append("Loopback IP: ").append(ipv4Loopback().getHostAddress())
          .append(" · Proxy: ").append(sProxyPort)
          .append(" · Torrent API: ").append(sApiPort)
          .append(" · SAMv3: ").append(sSamPort).append("\n");
        sb.append("Download Dir: ").append(sDownloadDir).append("\n");
        if (sSu3Path != null && !sSu3Path.isEmpty()) {
            File su3 = new File(sSu3Path);
            if (su3.isFile()) {
                // A 600000-byte file modified 90 seconds ago prints as "(600000 bytes, age=90s)".
                long ageSec = Math.max(0, (System.currentTimeMillis() - su3.lastModified()) / 1000);
                sb.append("Reseed SU3: ").append(su3.getAbsolutePath())
                  .append(" (").append(su3.length()).append(" bytes, age=").append(ageSec).append("s)\n");
            } else {
                sb.append("Reseed SU3: MISSING (").append(sSu3Path).append(")\n");
            }
        }
        // Each section makes its own blocking request with a 1000 ms connect and 1500 ms read
        // timeout, so an unresponsive router can add several seconds to building the report.
        sb.append("\n=== Router API /api/status ===\n")
          .append(fetchLocalApiJson(sApiPort, "/api/status")).append("\n");
        sb.append("\n=== Router API /api/dht/nodes ===\n")
          .append(fetchLocalApiJson(sApiPort, "/api/dht/nodes")).append("\n");
        sb.append("\n=== Router API /api/torrents ===\n")
          .append(fetchLocalApiJson(sApiPort, "/api/torrents")).append("\n");
        sb.append("\n=== Android Service & Proxy Log ===\n");
        String android = getAndroidLogText();
        // When the ring is empty, the report falls back to the last 16 KiB of the on-disk event
        // file.
        if (android.isEmpty()) android = readFileTail(sAndroidLogPath, 16384);
        sb.append(android.isEmpty() ? "(empty)\n" : android);
        sb.append("\n=== Native moon-i2p Router Log (--debug, tail 32 KiB) ===\n");
        String nativeLog = readFileTail(sLogFilePath, 32768);
        sb.append(nativeLog.isEmpty() ? "(empty)\n" : nativeLog);
        return sb.toString();
    }

    /**
     * Volatile because stopRouter writes it on the service's calling thread while the worker
     * thread reads it.
     */
    private volatile boolean mShuttingDown = false;
    /**
     * Assigned by the worker when the child starts and cleared by stopRouter.
     */
    private Process          mRouterProc   = null;
    private Thread           mWorker       = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Drop the on-disk log once it grows past 512 KiB (and keep the
        // path available to diagnostics).
        File androidLog = new File(getFilesDir(), "android_debug.log");
        try {
            // 512 * 1024 is 524288 bytes. The check runs only when the service is created, so the
            // file can grow past that during a single run.
            if (androidLog.exists() && androidLog.length() > 512 * 1024) {
                androidLog.delete();
            }
        } catch (Exception ignored) {}
        // The path is kept even after a delete, because logEvent appends with FileWriter, which
        // creates the file again.
        sAndroidLogPath = androidLog.getAbsolutePath();

        logEvent("SVC", "RouterService.onCreate device=" + Build.MANUFACTURER + " " + Build.MODEL +
                 " API=" + Build.VERSION.SDK_INT + " ABIs=" + java.util.Arrays.toString(Build.SUPPORTED_ABIS));
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop intent is handled before startForegroundCompat, so tapping Stop does not
        // re-post the notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            logEvent("SVC", "ACTION_STOP received");
            stopRouter();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Promotes the service to the foreground before any network work. Repeated start commands
        // re-post the notification with the bootstrapping text.
        startForegroundCompat("Bootstrapping I2P network...");

        // Synchronizing the check-then-start means two quick start commands cannot create two
        // workers. When a worker is still alive, it is kept and the shutdown flag is left as it
        // is.
        synchronized (this) {
            if (mWorker == null || !mWorker.isAlive()) {
                mShuttingDown = false;
                mWorker = new Thread(this::runRouterLoop, "moon-i2p-router");
                mWorker.start();
            }
        }
        // START_STICKY lets the system recreate the service after killing it. The redelivered call
        // then has a null intent, which takes the start path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        logEvent("SVC", "RouterService.onDestroy");
        stopRouter();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ── Notification helpers ────────────────────────────────────────────

    private void startForegroundCompat(String text) {
        Notification n = buildNotification(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29, the overload that declares a foreground service type is used.
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Moon I2P Router",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Runs moon-i2p public router, proxy, and BitTorrent/DHT");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT, and the distinct request codes 0
        // and 1 keep the open and stop PendingIntents from replacing each other.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, RouterService.class);
        stop.setAction(ACTION_STOP);
        // Delivers ACTION_STOP back to onStartCommand of this service.
        PendingIntent stopPi = PendingIntent.getService(
                this, 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        return b.setContentTitle("Moon I2P Browser")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setContentIntent(pi)
                .addAction(android.R.drawable.ic_media_pause, "Stop", stopPi)
                .build();
    }

    private void updateNotification(String text) {
        // Called from the worker thread; it updates the shared status, logs it, and re-posts the
        // notification under the same id.
        sStatusText = text;
        logEvent("STATUS", text);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
    }

    // ── Port picker & reseed ────────────────────────────────────────────

    private static int pickPort(int preferred) {
        java.net.InetAddress lo = ipv4Loopback();
        // Binds briefly on loopback with backlog 1 to test the port, then closes the socket and
        // returns the number. If the preferred port is busy, port 0 lets the system choose a free
        // one. If both attempts fail, the preferred port is returned anyway.
        try (ServerSocket s = new ServerSocket(preferred, 1, lo)) {
            return s.getLocalPort();
        } catch (Exception ignored) {}
        try (ServerSocket s = new ServerSocket(0, 1, lo)) {
            return s.getLocalPort();
        } catch (Exception e) {
            return preferred;
        }
    }

    private File ensureReseedSu3() {
        File dst = new File(getFilesDir(), "i2pseeds.su3");
        sSu3Path = dst.getAbsolutePath();
        // The cached file is reused when it has at least 4096 bytes and is less than 6 hours
        // (21600000 ms) old. For example, a 5-hour-old file is reused, while a 7-hour-old one is
        // fetched again.
        if (dst.isFile() && dst.length() >= 4096
                && (System.currentTimeMillis() - dst.lastModified()) < 6 * 3600_000L) {
            logEvent("RESEED", "Using cached " + dst.getAbsolutePath() + " (" + dst.length() + " bytes)");
            return dst;
        }

        updateNotification("Fetching I2P network reseed...");
        for (String src : RESEED_URLS) {
            // Checked before each URL, so a stop during reseeding returns null and the worker
            // exits without launching.
            if (mShuttingDown) return null;
            // Every attempt reuses the same temp name, and the finally block deletes any leftover,
            // so a failed attempt never carries into the next.
            File tmp = new File(getFilesDir(), "i2pseeds.su3.tmp");
            HttpURLConnection conn = null;
            try {
                URL url = new URL(src);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", "Wget/1.11.4");
                // A fixed User-Agent header is sent, with a 10 s connect timeout, a 20 s read
                // timeout, and redirects followed.
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(20_000);
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                if (code != 200) {
                    logEvent("RESEED", src + " -> HTTP " + code);
                    continue;
                }
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    int total = 0;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        total += n;
                        // Reading stops once the total exceeds 2 MiB (2097152 bytes); the last
                        // chunk written can take the file up to 16 KiB past that.
                        if (total > 2 * 1024 * 1024) break; // 2 MiB safety cap
                    }
                }
                logEvent("RESEED", src + " -> HTTP 200 (" + tmp.length() + " bytes)");
                // Fewer than 1024 bytes counts as a failure. The continue still runs the finally
                // block, which disconnects and deletes the temp file.
                if (tmp.length() < 1024) continue;
                // The old cache is removed before the rename. If the rename fails, the next URL is
                // tried and the old file is already gone.
                if (dst.exists()) dst.delete();
                if (tmp.renameTo(dst)) return dst;
            } catch (Exception e) {
                logEvent("RESEED_ERR", src + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
                if (tmp.exists()) tmp.delete();
            }
        }
        // When every URL fails, an older file is still accepted if it has at least 1024 bytes. For
        // example, a 3000-byte file 10 hours old is returned here even though the cache check
        // above rejected it.
        return (dst.isFile() && dst.length() >= 1024) ? dst : null;
    }

    // ── Router process worker ───────────────────────────────────────────

    private void runRouterLoop() {
        // Shared state is reset at the start of each worker run.
        sRunning    = true;
        sApiReady   = false;
        sStartedAtMs = System.currentTimeMillis();
        try {
            // Resolve (and create) the download dir BEFORE launching the router.
            File externalDl = getExternalFilesDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            // Prefers the app-specific external Downloads directory. getExternalFilesDir returns
            // null when external storage is unavailable, and then internal storage is used.
            File dlDir = (externalDl != null)
                    ? new File(externalDl, "moon-i2p")
                    : new File(getFilesDir(), "downloads");
            //noinspection ResultOfMethodCallIgnored
            dlDir.mkdirs();
            sDownloadDir = dlDir.getAbsolutePath();

            // Native binary writes its full --debug log here.
            File nativeLog = new File(getFilesDir(), "router.log");
            sLogFilePath = nativeLog.getAbsolutePath();

            File routerBin = new File(getApplicationInfo().nativeLibraryDir,
                                      "libmoon_i2p_router.so");
            logEvent("ROUTER", "nativeLibraryDir=" + getApplicationInfo().nativeLibraryDir +
                     " exists=" + routerBin.isFile() +
                     " size=" + routerBin.length());
            // With the binary missing, the notification shows the error and finally clears the
            // flags; the service stays in the foreground with no router running.
            if (!routerBin.isFile()) {
                updateNotification("Error: router binary missing in nativeLibraryDir");
                return;
            }
            //noinspection ResultOfMethodCallIgnored
            routerBin.setExecutable(true, false);

            File su3 = ensureReseedSu3();
            // A stop that came before or during the reseed step launches no router.
            if (mShuttingDown) return;

            // Ports are picked only after reseeding, each one separately, starting from the
            // defaults 4444, 4445 and 7656.
            sProxyPort = pickPort(4444);
            sApiPort   = pickPort(4445);
            sSamPort   = pickPort(7656);

            List<String> argv = new ArrayList<>();
            argv.add(routerBin.getAbsolutePath());
            argv.add("--public");
            argv.add("--debug");
            // Without a reseed file, --su3 and its path are left out of the arguments entirely.
            if (su3 != null) {
                argv.add("--su3");
                argv.add(su3.getAbsolutePath());
            } else {
                logEvent("RESEED_WARN", "No local .su3 fetched; router will try built-in reseed fallback");
            }
            argv.add("--sam");
            argv.add("127.0.0.1:" + sSamPort);
            argv.add("--http-proxy");
            argv.add("127.0.0.1:" + sProxyPort);
            argv.add("--torrent-api");
            argv.add("127.0.0.1:" + sApiPort);
            argv.add("--download-dir");
            argv.add(sDownloadDir);
            logEvent("ROUTER", "Launching: " + String.join(" ", argv));

            ProcessBuilder pb = new ProcessBuilder(argv);
            // The working directory and HOME both point at the internal files directory, so
            // relative paths used by the router resolve there.
            pb.directory(getFilesDir());
            pb.environment().put("HOME", getFilesDir().getAbsolutePath());
            // stderr is merged into stdout, and Redirect.to truncates router.log on each launch.
            // Because the output goes to a file, there is no pipe that needs draining for waitFor
            // to return.
            pb.redirectErrorStream(true);
            // Send everything (including --debug logs) into router.log.
            pb.redirectOutput(ProcessBuilder.Redirect.to(nativeLog));

            updateNotification("Connecting to public I2P peers...");
            mRouterProc = pb.start();

            // Probe the local API port — when it answers we know the HTTP
            // listener is actually bound, not just the PID alive.
            long deadline = System.currentTimeMillis() + 8000;
            while (!mShuttingDown && System.currentTimeMillis() < deadline) {
                try {
                    URL u = new URL("http://127.0.0.1:" + sApiPort + "/api/status");
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(400);
                    c.setReadTimeout(400);
                    int rc = c.getResponseCode();
                    c.disconnect();
                    if (rc == 200) { sApiReady = true; break; }
                } catch (Exception ignored) {}
                // An interrupt during sleep throws InterruptedException, which the outer catch
                // logs and reports as a stop.
                Thread.sleep(200);
            }
            // Online is shown only once the API answered, and not after a stop.
            if (sApiReady && !mShuttingDown)
                updateNotification("Online · Proxy :" + sProxyPort + " · Torrent API :" + sApiPort);

            // Copied to a local first because stopRouter may null the field concurrently. waitFor
            // then blocks until the child exits, whether on its own or after being destroyed.
            Process proc = mRouterProc;
            if (proc != null) {
                int exitCode = proc.waitFor();
                logEvent("ROUTER", "Router process exited with code=" + exitCode);
            }
        } catch (Exception e) {
            // Launch failures such as pb.start throwing end up here, and their message is shown in
            // the notification.
            logEvent("ROUTER_ERR", e.getClass().getSimpleName() + ": " + e.getMessage());
            updateNotification("Router stopped: " + e.getMessage());
        } finally {
            // Runs on every exit from the worker, including the early returns above.
            sRunning    = false;
            sApiReady   = false;
        }
    }

    private void stopRouter() {
        // The flag is set first so the worker's reseed and probe loops see the stop.
        mShuttingDown = true;
        sRunning      = false;
        sApiReady     = false;
        Process p = mRouterProc;
        // Clearing the field before destroying means a second call, such as Stop followed by
        // onDestroy, finds null and skips the kill.
        mRouterProc = null;
        if (p != null) {
            logEvent("ROUTER", "Stopping router child process");
            // Asks the child to end, waits 250 ms, then on API 26 and later force-kills it if it
            // is still alive.
            p.destroy();
            try { Thread.sleep(250); } catch (InterruptedException ignored) {}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && p.isAlive()) {
                p.destroyForcibly();
            }
        }
    }
}
