/*
 * Runs a browser for .i2p sites and a local torrent manager as two WebViews stacked in one frame,
 * with a bottom tab bar that swaps which one is visible. onCreate starts RouterService, builds the
 * view tree, loads the bundled start page, handles any launching intent and starts a 1.5-second
 * status poll; the poll updates the badge and loads the manager page once an API port exists.
 * Requests to .i2p hosts are intercepted and fetched through the router's HTTP proxy on loopback.
 * Magnet links and .torrent responses are sent on background threads as JSON POSTs to the local
 * torrent API. Three JavaScript bridges expose small sets of actions to page scripts, and the two
 * bridges on the browser view check the current page URL before acting.
 */
package org.solrolio.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are touched from the UI thread, WebView request threads, JavaScript bridge threads and
 * plain worker threads. Only mRecentTorrentUrls is a concurrent map; view access from other
 * threads is routed through runOnUiThread.
 */
public class MainActivity extends Activity {

  /**
   * Passed to startActivityForResult by ManagerBridge.pickTorrentFile and matched again in
   * onActivityResult to tell the picker's result apart.
   */
  private static final int REQ_PICK_TORRENT = 2001;
  private static final int REQ_NOTIF_PERM = 2002;

  /**
   * Compared by exact string against WebView.getUrl() in several places: it clears the address
   * bar, and it decides whether StartPageBridge methods do anything at all.
   */
  private static final String HOMEPAGE = "file:///android_asset/start.html";

  /**
   * Each row is {label, url}; showBookmarksDialog displays "label (url)" and navigates with column
   * 1 of the chosen row.
   */
  private static final String[][] BOOKMARKS = {
      {"NotBob Directory", "http://notbob.i2p/"},
      {"Postman Tracker", "http://tracker2.postman.i2p/"},
      {"Insula Occulta", "http://insulaocculta.i2p/"},
      {"I2P Stats", "http://stats.i2p/"},
      {"zzz.i2p", "http://zzz.i2p/"},
  };

  /**
   * Bound to the main looper, so mStatusTick always runs on the UI thread and may touch views
   * directly.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Assigned once in buildUi; switchTab, navigateBrowser and the bridges assume buildUi has
   * already run.
   */
  private WebView mBrowserView;
  private WebView mManagerView;
  private EditText mUrlInput;
  private TextView mRouterBadge;
  private Button mTabBrowserBtn;
  private Button mTabTorrentsBtn;
  private LinearLayout mTopBar;

  /**
   * Maps a torrent URL to the time in milliseconds it was last accepted by markRecentTorrentUrl. A
   * concurrent map is used because callers include the UI thread, WebView request threads and
   * bridge threads.
   */
  private final ConcurrentHashMap<String, Long> mRecentTorrentUrls = new ConcurrentHashMap<>();

  /**
   * Set to true just before the manager page is handed to the WebView, so later calls from the
   * poll or tab switches do nothing. It stays false when loading throws, so a later call tries
   * again.
   */
  private boolean mManagerLoaded = false;
  /**
   * Drives onBackPressed: while true, Back returns to the browser tab instead of walking history.
   */
  private boolean mShowTorrentsTab = false;
  /**
   * Holds manager.html decoded as UTF-8 after the first asset read, so a retry after a failed load
   * does not reopen the asset.
   */
  private String mManagerHtmlCache = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // POST_NOTIFICATIONS only needs a runtime request on Android 13 and later. Startup does not
    // wait for the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF_PERM);
      }
    }

    // From Android 8, a service started while the app may be in the background must be launched
    // with startForegroundService.
    Intent serviceIntent = new Intent(this, RouterService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }

    // buildUi must run before navigateBrowser and handleIntent, because both use mUrlInput,
    // mBrowserView and the views that switchTab toggles. handleIntent runs after the start page
    // load, so a launching magnet leaves the browser on the start page and shows the torrents tab.
    buildUi();
    navigateBrowser(HOMEPAGE);
    handleIntent(getIntent());
    startStatusPoll();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onDestroy() {
    // mStatusTick reposts itself on every run. Removing it here stops the loop from touching views
    // after destroy and from keeping the activity referenced by the handler.
    mHandler.removeCallbacks(mStatusTick);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Browser history is tried first, then the torrents tab falls back to the browser tab, and
    // only then does the activity handle Back itself.
    if (!mShowTorrentsTab && mBrowserView.canGoBack()) {
      mBrowserView.goBack();
    } else if (mShowTorrentsTab) {
      switchTab(false);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Converts density-independent pixels to pixels, truncating toward zero. For example, 6 dp at
   * density 2.0 gives 12 px, and 7 dp at density 1.5 gives 10.5, truncated to 10.
   */
  private int dp(int x) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x,
        getResources().getDisplayMetrics());
  }

  /**
   * Both setMinWidth (TextView) and setMinimumWidth (View) are zeroed so that one- and two-letter
   * labels can shrink below the default button width.
   */
  private Button makeIconBtn(String label, View.OnClickListener clk) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(Color.parseColor("#E2E8F0"));
    b.setBackgroundColor(Color.parseColor("#1E293B"));
    b.setPadding(dp(7), dp(4), dp(7), dp(4));
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setOnClickListener(clk);
    return b;
  }

  /**
   * Builds three rows in a vertical layout: the top bar, a content frame holding both WebViews,
   * and the tab buttons. The content row has height 0 and weight 1, so it takes all space left by
   * the two bars.
   */
  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.parseColor("#0B1120"));
    root.setFitsSystemWindows(true);

    mTopBar = new LinearLayout(this);
    mTopBar.setOrientation(LinearLayout.HORIZONTAL);
    mTopBar.setGravity(Gravity.CENTER_VERTICAL);
    mTopBar.setBackgroundColor(Color.parseColor("#131C31"));
    mTopBar.setPadding(dp(6), dp(6), dp(6), dp(6));

    // Unlike onBackPressed, this button does nothing at the start of history.
    mTopBar.addView(makeIconBtn("<", v -> {
      if (mBrowserView.canGoBack())
        mBrowserView.goBack();
    }));
    mTopBar.addView(makeIconBtn("H", v -> navigateBrowser(HOMEPAGE)));
    mTopBar.addView(makeIconBtn("R", v -> mBrowserView.reload()));

    mUrlInput = new EditText(this);
    mUrlInput.setHint("Enter .i2p address or magnet: URI...");
    mUrlInput.setText("");
    mUrlInput.setTextColor(Color.parseColor("#F8FAFC"));
    mUrlInput.setHintTextColor(Color.parseColor("#94A3B8"));
    mUrlInput.setBackgroundColor(Color.parseColor("#0B1222"));
    mUrlInput.setSingleLine(true);
    mUrlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    mUrlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
    mUrlInput.setPadding(dp(8), dp(6), dp(8), dp(6));
    mUrlInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

    // IME actions arrive with a null event, so both the GO action and a hardware Enter key are
    // accepted. Returning true consumes the key.
    mUrlInput.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_GO || (event != null
          && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
        navigateBrowser(mUrlInput.getText().toString());
        return true;
      }
      return false;
    });

    // Width 0 with weight 1 lets the address field fill whatever width the buttons leave.
    LinearLayout.LayoutParams urlP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    urlP.setMargins(dp(4), 0, dp(4), 0);
    mTopBar.addView(mUrlInput, urlP);

    mTopBar.addView(makeIconBtn("BM", v -> showBookmarksDialog()));
    mTopBar.addView(makeIconBtn("DIAG", v -> showDiagnosticsDialog()));

    mRouterBadge = new TextView(this);
    mRouterBadge.setText("Boot...");
    mRouterBadge.setTextColor(Color.parseColor("#5EEAD4"));
    mRouterBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    mRouterBadge.setPadding(dp(6), dp(4), dp(4), dp(4));
    mRouterBadge.setOnClickListener(v -> showDiagnosticsDialog());
    mTopBar.addView(mRouterBadge);

    root.addView(mTopBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    FrameLayout content = new FrameLayout(this);

    mBrowserView = new WebView(this);
    configureWebView(mBrowserView);
    // Both objects are reachable by any page this view loads; their methods check the current page
    // URL before they act.
    mBrowserView.addJavascriptInterface(new BrowserLinkBridge(), "SolroLioPage");
    mBrowserView.addJavascriptInterface(new StartPageBridge(), "MoonI2pStart");
    mBrowserView.setWebViewClient(new I2pWebViewClient());
    mBrowserView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      if (url == null)
        return;
      String low = url.toLowerCase(Locale.ROOT);

      if (low.startsWith("magnet:")) {
        submitMagnetAsync(url);
        switchTab(true);
        return;
      }

      Uri uri = Uri.parse(url);
      String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
      // The same host rule is repeated throughout the class: "stats.i2p" and a bare "i2p" match,
      // "i2p.example" does not.
      boolean i2pHost = "i2p".equals(host) || host.endsWith(".i2p");
      boolean mimeBt = mimetype != null && mimetype.toLowerCase(Locale.ROOT).contains("bittorrent");
      boolean cd = contentDisposition != null && contentDisposition.toLowerCase(Locale.ROOT).contains(".torrent");
      boolean pathTorrent = uri.getPath() != null
          && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".torrent");

      if (i2pHost && (mimeBt || cd || pathTorrent || low.contains(".torrent"))) {
        fetchAndSubmitTorrentUrlAsync(url, uri.getLastPathSegment() != null ? uri.getLastPathSegment() : ".torrent");
        switchTab(true);
      } else {
        Toast.makeText(this, "Download not handled: " + (mimetype != null ? mimetype : url), Toast.LENGTH_SHORT)
            .show();
      }
    });

    content.addView(mBrowserView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Starts hidden with no content; ensureManagerLoaded fills it once the router API port is
    // known.
    mManagerView = new WebView(this);
    configureWebView(mManagerView);
    mManagerView.addJavascriptInterface(new ManagerBridge(), "MoonAndroid");
    mManagerView.setVisibility(View.GONE);

    content.addView(mManagerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout bot = new LinearLayout(this);
    bot.setOrientation(LinearLayout.HORIZONTAL);
    bot.setBackgroundColor(Color.parseColor("#131C31"));
    bot.setPadding(dp(6), dp(6), dp(6), dp(6));

    mTabBrowserBtn = new Button(this);
    mTabBrowserBtn.setText("Browser (.i2p)");
    mTabBrowserBtn.setOnClickListener(v -> switchTab(false));

    mTabTorrentsBtn = new Button(this);
    mTabTorrentsBtn.setText("Torrents & DHT");
    mTabTorrentsBtn.setOnClickListener(v -> switchTab(true));

    LinearLayout.LayoutParams tabP = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    tabP.setMargins(dp(4), 0, dp(4), 0);
    bot.addView(mTabBrowserBtn, tabP);
    bot.addView(mTabTorrentsBtn, tabP);
    root.addView(bot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    setContentView(root);
    // Sets the initial visibility and the tab button colours, which are only ever assigned by
    // switchTab.
    switchTab(false);
  }

  /**
   * Settings shared by both WebViews. The CookieManager is a process-wide singleton, and
   * shouldInterceptRequest reads and writes cookies through the same instance.
   */
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  private void configureWebView(WebView wv) {
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
  }

  /**
   * The top bar is hidden on the torrents tab, so the address field and DIAG button only appear in
   * the browser tab. Showing the torrents tab is one of the two triggers for loading the manager
   * page.
   */
  private void switchTab(boolean showTorrents) {
    mShowTorrentsTab = showTorrents;
    mBrowserView.setVisibility(showTorrents ? View.GONE : View.VISIBLE);
    mManagerView.setVisibility(showTorrents ? View.VISIBLE : View.GONE);
    mTopBar.setVisibility(showTorrents ? View.GONE : View.VISIBLE);
    mTabBrowserBtn.setBackgroundColor(Color.parseColor(showTorrents ? "#1E293B" : "#6D5DFC"));
    mTabBrowserBtn.setTextColor(Color.parseColor("#FFFFFF"));
    mTabTorrentsBtn.setBackgroundColor(Color.parseColor(showTorrents ? "#6D5DFC" : "#1E293B"));
    mTabTorrentsBtn.setTextColor(Color.parseColor("#FFFFFF"));
    if (showTorrents)
      ensureManagerLoaded();
  }

  private void ensureManagerLoaded() {
    int apiPort = RouterService.getApiPort();
    if (mManagerLoaded || apiPort <= 0)
      return;
    try {
      if (mManagerHtmlCache == null) {
        try (InputStream in = getAssets().open("manager.html")) {
          byte[] data = readAllBytes(in, 512 * 1024);
          mManagerHtmlCache = new String(data, StandardCharsets.UTF_8);
        }
      }
      mManagerLoaded = true;
      mManagerView.loadDataWithBaseURL("http://127.0.0.1:" + apiPort + "/", mManagerHtmlCache, "text/html", "utf-8",
          null);
    } catch (Exception e) {
      Toast.makeText(this, "Failed to load manager UI: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

  private void navigateBrowser(String raw) {
    String q = raw == null ? "" : raw.trim();
    if (q.isEmpty() || HOMEPAGE.equals(q)) {
      mUrlInput.setText("");
      switchTab(false);
      mBrowserView.loadUrl(HOMEPAGE);
      return;
    }
    if (!q.contains("://") && !q.toLowerCase(Locale.ROOT).startsWith("magnet:")) {
      if (q.contains(".") || q.contains("/") || q.contains(":") || q.contains(" "))
        q = "http://" + q;
      else
        q = "http://" + q + ".i2p/";
    }
    if (q.toLowerCase(Locale.ROOT).startsWith("magnet:")) {
      submitMagnetAsync(q);
      switchTab(true);
      return;
    }
    mUrlInput.setText(q);
    switchTab(false);
    mBrowserView.loadUrl(q);
  }

  /**
   * Builds the dialog rows from BOOKMARKS, and the chosen index maps straight back to the same
   * row's URL.
   */
  private void showBookmarksDialog() {
    String[] labels = new String[BOOKMARKS.length];
    for (int i = 0; i < BOOKMARKS.length; i++)
      labels[i] = BOOKMARKS[i][0] + " (" + BOOKMARKS[i][1] + ")";
    new AlertDialog.Builder(this).setTitle("I2P Bookmarks").setItems(labels, (d, which) -> {
      navigateBrowser(BOOKMARKS[which][1]);
    }).show();
  }

  /**
   * The toast is shown even when no clipboard service is returned, in which case nothing is
   * copied.
   */
  private void copyToClipboard(String text, String toastMsg) {
    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm != null) {
      cm.setPrimaryClip(ClipData.newPlainText("moon-i2p-diagnostics", text));
    }
    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows the report in a selectable monospace view and builds it on a worker thread, posting the
   * result back to the UI thread. The one-element array lets the refresh and copy lambdas share
   * the latest report. Copy uses the stored report, or builds a fresh one first if none has
   * arrived yet.
   */
  private void showDiagnosticsDialog() {
    ScrollView sv = new ScrollView(this);
    sv.setPadding(dp(12), dp(8), dp(12), dp(8));
    TextView tv = new TextView(this);
    tv.setText("Loading diagnostics...");
    tv.setTypeface(Typeface.MONOSPACE);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    tv.setTextColor(Color.parseColor("#E2E8F0"));
    tv.setTextIsSelectable(true);
    sv.addView(tv);

    final String[] cached = { "" };
    Runnable refresh = () -> {
      new Thread(() -> {
        String report = RouterService.buildDiagnosticsReport(this);
        runOnUiThread(() -> {
          cached[0] = report;
          tv.setText(report);
        });
      }).start();
    };

    AlertDialog dlg = new AlertDialog.Builder(this)
        .setTitle("Moon I2P Diagnostics")
        .setView(sv)
        .setPositiveButton("Copy Diagnostics", (d, w) -> {
          if (cached[0].isEmpty()) {
            new Thread(() -> {
              String r = RouterService.buildDiagnosticsReport(this);
              runOnUiThread(() -> copyToClipboard(r, "Copied diagnostics to clipboard"));
            }).start();
          } else {
            copyToClipboard(cached[0], "Copied diagnostics to clipboard");
          }
        })
        .setNeutralButton("Refresh", null)
        .setNegativeButton("Close", null)
        .create();

    // Override the neutral button so that Refresh does not dismiss the dialog
    dlg.setOnShowListener(d -> {
      // getButton only returns the button after the dialog is shown, so the listener is attached
      // in the show callback. Replacing its click listener also replaces the dialog's own dismiss
      // handling.
      Button refreshBtn = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
      if (refreshBtn != null) {
        refreshBtn.setOnClickListener(v -> refresh.run());
      }
    });

    dlg.show();
    // The first load starts immediately after showing; Refresh reruns the same runnable.
    refresh.run();
  }

  /**
   * Runs every 1500 ms from the first post until onDestroy removes it. The badge shows the proxy
   * port once the API reports ready. ensureManagerLoaded is called on each tick but does nothing
   * after its first success.
   */
  private final Runnable mStatusTick = new Runnable() {
    @Override
    public void run() {
      if (RouterService.isApiReady()) {
        mRouterBadge.setText("I2P:" + RouterService.getProxyPort());
        ensureManagerLoaded();
      } else {
        mRouterBadge.setText("Boot...");
      }
      mHandler.postDelayed(this, 1500);
    }
  };

  private void startStatusPoll() {
    // The first tick comes 400 ms after startup; each later one is scheduled by the tick itself.
    mHandler.postDelayed(mStatusTick, 400);
  }

  /**
   * Only magnet URIs and torrent content are acted on. A torrent is recognised by the x-bittorrent
   * MIME type or a ".torrent" suffix and is read through the ContentResolver. Any other data URI
   * is ignored and not opened in the browser.
   */
  private void handleIntent(Intent intent) {
    if (intent == null)
      return;
    Uri data = intent.getData();
    if (data == null)
      return;
    String s = data.toString();
    if (s.toLowerCase(Locale.ROOT).startsWith("magnet:")) {
      submitMagnetAsync(s);
      switchTab(true);
    } else if ("application/x-bittorrent".equals(intent.getType())
        || s.toLowerCase(Locale.ROOT).endsWith(".torrent")) {
      submitContentUriTorrentAsync(data);
      switchTab(true);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result of the document picker opened by ManagerBridge.pickTorrentFile; a cancelled pick has
    // no data and is skipped.
    if (requestCode == REQ_PICK_TORRENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
      submitContentUriTorrentAsync(data.getData());
    }
  }

  /**
   * Reads in 16 KiB chunks until end of stream or until the running total reaches maxLen. The last
   * chunk is kept whole, so up to maxLen + 16383 bytes can be returned. With maxLen 65536 and full
   * 16384-byte reads, the loop stops after exactly four reads.
   */
  private static byte[] readAllBytes(InputStream in, int maxLen) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    int n;
    int total = 0;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
      total += n;
      if (total >= maxLen)
        break;
    }
    return out.toByteArray();
  }

  /**
   * Sends a JSON body to the loopback torrent API with the X-Moon-I2P header and returns the
   * parsed reply. Status 400 and above is read from the error stream, so the API's JSON error
   * comes back instead of an exception. A missing stream becomes "{}", which callers read as
   * ok=false. Before an API port exists it throws IllegalStateException, and a non-JSON reply
   * throws from the JSONObject constructor.
   */
  private JSONObject postTorrentApi(String path, String jsonBody) throws Exception {
    int apiPort = RouterService.getApiPort();
    if (apiPort <= 0)
      throw new IllegalStateException("Router API not started yet");
    URL u = new URL("http://127.0.0.1:" + apiPort + path);
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setRequestMethod("POST");
    c.setRequestProperty("X-Moon-I2P", "1");
    c.setRequestProperty("Content-Type", "application/json");
    c.setConnectTimeout(4000);
    c.setReadTimeout(8000);
    c.setDoOutput(true);
    try (OutputStream os = c.getOutputStream()) {
      os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
    }
    String resp;
    try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
      resp = in == null ? "{}" : new String(readAllBytes(in, 65536), StandardCharsets.UTF_8);
    } finally {
      c.disconnect();
    }
    return new JSONObject(resp);
  }

  /**
   * Posts {"uri": magnet} from a worker thread and shows at most the first 12 characters of the
   * returned info_hash. A 40-character hash shows its first 12, and an empty one shows nothing
   * after the prefix. Any exception, including a router that is not started, produces the "Router
   * starting; retry" toast.
   */
  private void submitMagnetAsync(String magnet) {
    new Thread(() -> {
      try {
        JSONObject o = new JSONObject();
        o.put("uri", magnet);
        JSONObject r = postTorrentApi("/api/torrents/magnet", o.toString());
        final String msg = r.optBoolean("ok", false)
            ? "Added magnet " + r.optString("info_hash", "").substring(0, Math.min(12, r.optString("info_hash", "").length()))
            : "Magnet error: " + r.optString("error", "failed");
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
      } catch (Exception e) {
        final String m = e.getMessage();
        runOnUiThread(() -> Toast.makeText(this, "Router starting; retry: " + m, Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  /**
   * Sends the raw torrent file as Base64 without line breaks in the torrent_b64 field. The label
   * only appears in the success toast.
   */
  private void submitTorrentBytesAsync(byte[] data, String label) {
    new Thread(() -> {
      try {
        JSONObject o = new JSONObject();
        o.put("torrent_b64", Base64.encodeToString(data, Base64.NO_WRAP));
        JSONObject r = postTorrentApi("/api/torrents/add", o.toString());
        final String msg = r.optBoolean("ok", false) ? "Added torrent " + label
            : "Torrent error: " + r.optString("error", "failed");
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
      } catch (Exception e) {
        final String m = e.getMessage();
        runOnUiThread(() -> Toast.makeText(this, "Add failed: " + m, Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  /**
   * Reads the content URI on a worker thread, capped near 4 MiB, then hands the bytes to
   * submitTorrentBytesAsync, which starts its own thread for the POST. A null stream returns with
   * no message.
   */
  private void submitContentUriTorrentAsync(Uri uri) {
    new Thread(() -> {
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in == null)
          return;
        byte[] data = readAllBytes(in, 4 * 1024 * 1024);
        submitTorrentBytesAsync(data, uri.getLastPathSegment() != null ? uri.getLastPathSegment() : ".torrent");
      } catch (Exception e) {
        final String m = e.getMessage();
        runOnUiThread(() -> Toast.makeText(this, "Read failed: " + m, Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  /**
   * Suppresses repeat submissions of the same URL within 4000 ms. A rejected call does not refresh
   * the stored time: accepted at t=0, rejected at t=3000, accepted again at t=4500. Null or empty
   * URLs are always rejected.
   */
  private boolean markRecentTorrentUrl(String url) {
    if (url == null || url.isEmpty())
      return false;
    long now = System.currentTimeMillis();
    Long prev = mRecentTorrentUrls.get(url);
    if (prev != null && now - prev < 4000)
      return false;
    mRecentTorrentUrls.put(url, now);
    return true;
  }

  /**
   * Returns null while RouterService has no proxy port, so the caller drops the request quietly.
   * Otherwise it fetches through the HTTP proxy on the IPv4 loopback, with the body capped near 4
   * MiB. HttpURLConnection throws from getInputStream on error statuses, and that reaches the
   * caller's catch.
   */
  private byte[] fetchUrlViaI2pProxy(String url) throws Exception {
    int proxyPort = RouterService.getProxyPort();
    if (proxyPort <= 0)
      return null;
    Proxy proxy = new Proxy(Proxy.Type.HTTP,
        new InetSocketAddress(RouterService.ipv4Loopback(), proxyPort));
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
    c.setConnectTimeout(15000);
    c.setReadTimeout(25000);
    try (InputStream in = c.getInputStream()) {
      return readAllBytes(in, 4 * 1024 * 1024);
    } finally {
      c.disconnect();
    }
  }

  /**
   * The duplicate check runs on the calling thread before any work starts, so a URL that gets no
   * proxy response stays marked for 4 s. Fetch failures are recorded through
   * RouterService.logEvent and shown as a toast.
   */
  private void fetchAndSubmitTorrentUrlAsync(String url, String name) {
    if (!markRecentTorrentUrl(url))
      return;
    new Thread(() -> {
      try {
        byte[] data = fetchUrlViaI2pProxy(url);
        if (data != null && data.length > 0) {
          submitTorrentBytesAsync(data, name != null ? name : ".torrent");
        }
      } catch (Exception e) {
        RouterService.logEvent("TORRENT_ERR", url + " -> " + e.getMessage());
        final String m = e.getMessage();
        runOnUiThread(() -> Toast.makeText(this, "Torrent fetch failed: " + m, Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  /**
   * Handles address-bar sync, navigation filtering and proxying of every .i2p request for the
   * browser view.
   */
  private class I2pWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (HOMEPAGE.equals(url)) {
        mUrlInput.setText("");
        return;
      }
      if (url != null && !url.startsWith("about:")) {
        mUrlInput.setText(url);
        try {
          Uri u = Uri.parse(url);
          String host = u.getHost();
          if (host != null) {
            String h = host.toLowerCase(Locale.ROOT);
            if ("i2p".equals(h) || h.endsWith(".i2p")) {
              // Route magnet and .torrent link clicks on .i2p pages to the SolroLioPage bridge
              view.evaluateJavascript(
                  "(function(){if(window.__solroLioHooked)return;window.__solroLioHooked=true;"
                      + "document.addEventListener('click',function(ev){"
                      + "var a=ev.target&&ev.target.closest?ev.target.closest('a'):null;"
                      + "if(!a||!window.SolroLioPage)return;"
                      + "var dm=a.getAttribute('data-magnet')||'';"
                      + "var href=a.getAttribute('href')||'';"
                      + "var abs='';try{abs=new URL(href,window.location.href).href;}catch(e){abs=href;}"
                      + "var mag=dm.toLowerCase().indexOf('magnet:')===0?dm:(abs.toLowerCase().indexOf('magnet:')===0?abs:'');"
                      + "if(mag){ev.preventDefault();ev.stopPropagation();"
                      + "if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();"
                      + "window.SolroLioPage.addMagnet(mag);return false;}"
                      + "if(/\\.torrent([?#]|$)/i.test(abs)){"
                      + "ev.preventDefault();ev.stopPropagation();"
                      + "if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();"
                      + "window.SolroLioPage.addTorrentUrl(abs);return false;}"
                      + "},true);})();",
                  null);
            }
          }
        } catch (Exception ignored) {
        }
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      String raw = uri.toString();
      String low = raw.toLowerCase(Locale.ROOT);
      if (low.startsWith("file:"))
        return true;
      if (low.startsWith("magnet:")) {
        MainActivity.this.submitMagnetAsync(raw);
        MainActivity.this.switchTab(true);
        return true;
      }
      if (low.contains(".torrent") && uri.getHost() != null &&
          (uri.getHost().toLowerCase(Locale.ROOT).endsWith(".i2p") || (uri.getPath() != null
              && uri.getPath().toLowerCase(Locale.ROOT).endsWith(".torrent")))) {
        MainActivity.this.fetchAndSubmitTorrentUrlAsync(raw, uri.getLastPathSegment());
        MainActivity.this.switchTab(true);
        return true;
      }
      return false;
    }

    /**
     * Builds a synthetic HTML page whose meta refresh and Retry-After header both ask for a reload
     * after 3 seconds. The message and router status text are HTML-escaped; the code and status
     * text come from this class's own constant arguments.
     */
    private WebResourceResponse autoRefreshPage(int code, String statusText, String message) {
      String html = "<!doctype html><html><head><meta charset=\"utf-8\">"
          + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
          + "<meta http-equiv=\"refresh\" content=\"3\">"
          + "<title>" + code + " " + statusText + "</title>"
          + "<style>body{font-family:system-ui,sans-serif;background:#0b1120;color:#e2e8f0;padding:24px;}"
          + ".card{background:#131c31;border:1px solid #23304d;border-radius:12px;padding:16px;}</style></head>"
          + "<body><div class=\"card\"><h2>" + code + " " + statusText + "</h2>"
          + "<p>" + escapeSimple(message) + "</p>"
          + "<p><small>Refreshing automatically every 3s... "
          + escapeSimple(RouterService.getStatusText())
          + " \u00b7 Tap DIAG above to inspect/copy logs.</small></p></div></body></html>";
      Map<String, String> headers = new HashMap<>();
      headers.put("Retry-After", "3");
      return new WebResourceResponse(
          "text/html", "utf-8", code, statusText, headers,
          new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * "&" is replaced first so the entities produced for "<" and ">" are not escaped twice. Quotes
     * are left alone, so the result is only fit for element text, which is how autoRefreshPage
     * uses it.
     */
    private String escapeSimple(String s) {
      return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * WebView calls this on a background thread, so the blocking network calls below don't stall
     * the UI. Requests without a host or with a non-i2p host fall through to normal WebView
     * loading. For i2p hosts, a missing proxy port returns the 503 auto-refresh page and logs a
     * HOLD event.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      String host = uri.getHost();
      if (host == null)
        return super.shouldInterceptRequest(view, request);

      String h = host.toLowerCase(Locale.ROOT);
      if (!("i2p".equals(h) || h.endsWith(".i2p"))) {
        return super.shouldInterceptRequest(view, request);
      }

      int proxyPort = RouterService.getProxyPort();
      if (proxyPort <= 0) {
        RouterService.logEvent("PROXY", "HOLD " + uri + " (router proxyPort=" + proxyPort + ")");
        return autoRefreshPage(503, "Service Unavailable",
            "Starting bundled moon-i2p router and reseeding public I2P peers...");
      }

      long startedAt = System.currentTimeMillis();
      try {
        String targetUrl = uri.toString();
        String resolveUrl = targetUrl.toLowerCase(Locale.ROOT).startsWith("https://")
            ? "http://" + targetUrl.substring("https://".length())
            : targetUrl;

        // Each hop re-checks its host: i2p hosts go through the proxy and any other redirect
        // target is connected directly. There are at most five attempts. A 3xx with no Location
        // returns a 502 page.
        final int maxRedirects = 5;
        HttpURLConnection c = null;
        Proxy httpProxy = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(RouterService.ipv4Loopback(), proxyPort));
        // Follow redirects manually so each hop can be routed through the I2P proxy when needed
        for (int redirect = 0; redirect < maxRedirects; redirect++) {
          URL u = new URL(resolveUrl);
          String ch = u.getHost().toLowerCase(Locale.ROOT);
          boolean needProxy = "i2p".equals(ch) || ch.endsWith(".i2p");
          c = (HttpURLConnection) (needProxy ? u.openConnection(httpProxy) : u.openConnection());
          c.setInstanceFollowRedirects(false);
          c.setConnectTimeout(15000);
          c.setReadTimeout(30000);
          c.setRequestMethod(request.getMethod() != null ? request.getMethod() : "GET");
          if (request.getRequestHeaders() != null) {
            for (Map.Entry<String, String> e : request.getRequestHeaders().entrySet()) {
              String key = e.getKey();
              if (key == null)
                continue;
              // Host is set by HttpURLConnection from the hop URL. Leaving Accept-Encoding out
              // lets Android's HttpURLConnection request gzip itself and decompress transparently,
              // so the bytes returned to the WebView are already decoded.
              if (key.equalsIgnoreCase("Host") || key.equalsIgnoreCase("Accept-Encoding")
                  || key.equalsIgnoreCase("User-Agent"))
                continue;
              c.setRequestProperty(key, e.getValue());
            }
          }
          // The connection has no cookie store of its own, so cookies for the current hop URL are
          // copied from the WebView's CookieManager. Set-Cookie replies are written back further
          // down.
          String cookieHeader = CookieManager.getInstance().getCookie(resolveUrl);
          if (cookieHeader != null && !cookieHeader.isEmpty()) {
            c.setRequestProperty("Cookie", cookieHeader);
          }
          int code = c.getResponseCode();
          if (code >= 300 && code < 400) {
            String loc = c.getHeaderField("Location");
            c.disconnect();
            if (loc == null || loc.isEmpty()) {
              return autoRefreshPage(502, "Bad Gateway", "Empty redirect from " + resolveUrl);
            }
            URL next = new URL(u, loc);
            resolveUrl = next.toString();
            continue;
          }
          break;
        }

        // Reaching here without a connection reports a 503 page and a PROXY_ERR log entry.
        if (c == null) {
          RouterService.logEvent("PROXY_ERR", uri + " -> null HttpURLConnection");
          return autoRefreshPage(503, "Service Unavailable", "Proxy connection failed.");
        }

        int code = c.getResponseCode();
        String statusText = c.getResponseMessage();
        if (statusText == null || statusText.isEmpty())
          statusText = "OK";

        // Header lists are joined with ", " into a single-valued map, as WebResourceResponse
        // requires. The null key, which HttpURLConnection uses for the status line, is skipped.
        // Transfer-Encoding and Connection are dropped because the body is handed over fully
        // buffered. Each Set-Cookie value is also stored in CookieManager under the final URL.
        Map<String, String> headers = new HashMap<>();
        Map<String, java.util.List<String>> fields = c.getHeaderFields();
        for (Map.Entry<String, java.util.List<String>> e : fields.entrySet()) {
          String key = e.getKey();
          if (key == null)
            continue;
          if (key.equalsIgnoreCase("Transfer-Encoding") || key.equalsIgnoreCase("Connection"))
            continue;
          java.util.List<String> vals = e.getValue();
          if (vals == null || vals.isEmpty())
            continue;
          if (key.equalsIgnoreCase("Set-Cookie")) {
            for (String sc : vals) {
              CookieManager.getInstance().setCookie(resolveUrl, sc);
            }
          }
          headers.put(key, String.join(", ", vals));
        }

        // Splits the Content-Type header on ";". For example, text/html; charset="ISO-8859-1"
        // gives mime "text/html" and encoding "ISO-8859-1". With no header, the defaults text/html
        // and utf-8 are used.
        String ctype = c.getContentType();
        String mime = "text/html";
        String enc = "utf-8";
        if (ctype != null && !ctype.isEmpty()) {
          String[] parts = ctype.split(";");
          mime = parts[0].trim();
          for (int p = 1; p < parts.length; p++) {
            String part = parts[p].trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
              enc = part.substring("charset=".length()).replace("\"", "");
            }
          }
        }

        String cd = c.getHeaderField("Content-Disposition");
        byte[] body;
        // Error statuses use the error stream so the WebView shows the server's own error page.
        // The body is capped near 8 MiB and becomes empty when no stream exists.
        try (InputStream rawIn = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
          if (rawIn != null) {
            body = readAllBytes(rawIn, 8 * 1024 * 1024);
          } else {
            body = new byte[0];
          }
        } finally {
          c.disconnect();
        }

        long elapsed = System.currentTimeMillis() - startedAt;
        String httpMethod = request.getMethod() != null ? request.getMethod() : "GET";
        RouterService.logEvent("PROXY",
            httpMethod + " " + resolveUrl + " via 127.0.0.1:" + proxyPort + " -> HTTP " + code
                + " (" + body.length + "B, " + elapsed + "ms)");

        // Any one of these counts as a torrent: the x-bittorrent MIME type, a .torrent filename in
        // Content-Disposition, the original path, or the final URL ending in .torrent.
        String pathLc = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.ROOT) : "";
        boolean looksLikeTorrent = "application/x-bittorrent".equalsIgnoreCase(mime)
            || (cd != null && cd.toLowerCase(Locale.ROOT).contains(".torrent"))
            || pathLc.endsWith(".torrent")
            || resolveUrl.toLowerCase(Locale.ROOT).endsWith(".torrent");

        // After a redirect, both the final and the original URL must be fresh; the check
        // short-circuits, so a stale final URL leaves the original unmarked. Duplicates are not
        // resubmitted but still switch to the torrents tab. The tab switch is posted because this
        // runs off the UI thread. The page receives an empty 204 instead of the torrent bytes.
        if (code == 200 && body.length > 0 && looksLikeTorrent) {
          boolean fresh = markRecentTorrentUrl(resolveUrl)
              && (resolveUrl.equals(uri.toString()) || markRecentTorrentUrl(uri.toString()));
          String name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : ".torrent";
          if (fresh) {
            submitTorrentBytesAsync(body, name);
          }
          runOnUiThread(() -> switchTab(true));
          return new WebResourceResponse(
              "text/plain", "utf-8", 204, "No Content",
              new HashMap<>(),
              new ByteArrayInputStream(new byte[0]));
        }

        return new WebResourceResponse(mime, enc, code, statusText, headers,
            new ByteArrayInputStream(body));
      } catch (Exception e) {
        long elapsed = System.currentTimeMillis() - startedAt;
        RouterService.logEvent("PROXY_ERR", uri + " via 127.0.0.1:" + proxyPort + " (" + elapsed + "ms)"
            + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
        return autoRefreshPage(503, "Bootstrapping I2P",
            "Connecting to " + h + " (" + e.getMessage() + ").");
      }
    }
  }

  /**
   * Called by the injected click script. JavaScript interface methods run on a WebView background
   * thread, which is why the tab switches are posted and the page check waits on a latch.
   */
  private class BrowserLinkBridge {
    @JavascriptInterface
    public void addMagnet(String uri) {
      if (!isCurrentBrowserPageI2p())
        return;
      if (uri == null || !uri.trim().toLowerCase(Locale.ROOT).startsWith("magnet:"))
        return;
      MainActivity.this.submitMagnetAsync(uri.trim());
      runOnUiThread(() -> MainActivity.this.switchTab(true));
    }

    @JavascriptInterface
    public void addTorrentUrl(String url) {
      if (url == null || !isCurrentBrowserPageI2p())
        return;
      url = url.trim();
      Uri u = Uri.parse(url);
      String host = u.getHost();
      if (host == null)
        return;
      String h = host.toLowerCase(Locale.ROOT);
      if (!("i2p".equals(h) || h.endsWith(".i2p")))
        return;
      if (!url.toLowerCase(Locale.ROOT).contains(".torrent"))
        return;
      MainActivity.this.fetchAndSubmitTorrentUrlAsync(url, u.getLastPathSegment());
      runOnUiThread(() -> MainActivity.this.switchTab(true));
    }
  }

  /**
   * WebView.getUrl must be called on the UI thread, so the read is posted and this thread waits up
   * to 250 ms. On timeout or interruption the URL stays null and the answer is false. It is only
   * called from bridge threads.
   */
  private boolean isCurrentBrowserPageI2p() {
    final String[] url = {null};
    CountDownLatch latch = new CountDownLatch(1);
    runOnUiThread(() -> {
      url[0] = mBrowserView.getUrl();
      latch.countDown();
    });
    try {
      latch.await(250, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    String host = url[0] != null ? Uri.parse(url[0]).getHost() : null;
    return host != null && ("i2p".equalsIgnoreCase(host) || host.toLowerCase(Locale.ROOT).endsWith(".i2p"));
  }

  private boolean isCurrentBrowserPageStart() {
    // On the main thread the URL is read directly, because posting and then waiting on the same
    // thread would always time out and report false.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      String url = mBrowserView.getUrl();
      return HOMEPAGE.equals(url);
    }

    final boolean[] isStart = {false};
    CountDownLatch latch = new CountDownLatch(1);
    runOnUiThread(() -> {
      try {
        isStart[0] = HOMEPAGE.equals(mBrowserView.getUrl());
      } finally {
        latch.countDown();
      }
    });
    try {
      latch.await(250, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return isStart[0];
  }

  /**
   * Each method does nothing unless the browser view is on the exact start page URL; getStatusJson
   * then returns "{}". When the API is ready, the status and torrent list from the local API are
   * added if fetched. A missing torrents key becomes an empty array. Any exception yields
   * {"api_ready":false}.
   */
  private class StartPageBridge {
    @JavascriptInterface
    public String getStatusJson() {
      if (!isCurrentBrowserPageStart())
        return "{}";
      try {
        JSONObject root = new JSONObject();
        boolean ready = RouterService.isApiReady();
        root.put("api_ready", ready);
        root.put("status_text", RouterService.getStatusText());
        root.put("proxy_port", RouterService.getProxyPort());
        root.put("api_port", RouterService.getApiPort());

        if (ready) {
          String statusJson = RouterService.fetchLocalApiJsonOrNull("/api/status");
          if (statusJson != null) {
            root.put("status", new JSONObject(statusJson));
          }
          String torrentsJson = RouterService.fetchLocalApiJsonOrNull("/api/torrents");
          if (torrentsJson != null) {
            JSONObject to = new JSONObject(torrentsJson);
            JSONArray arr = to.optJSONArray("torrents");
            root.put("torrents", arr != null ? arr : new JSONArray());
          }
        }
        return root.toString();
      } catch (Exception e) {
        return "{\"api_ready\":false}";
      }
    }

    @JavascriptInterface
    public void openUrl(String url) {
      if (!isCurrentBrowserPageStart())
        return;
      runOnUiThread(() -> MainActivity.this.navigateBrowser(url));
    }

    @JavascriptInterface
    public void openTorrents() {
      if (!isCurrentBrowserPageStart())
        return;
      runOnUiThread(() -> MainActivity.this.switchTab(true));
    }

    @JavascriptInterface
    public void openDiagnostics() {
      if (!isCurrentBrowserPageStart())
        return;
      runOnUiThread(() -> MainActivity.this.showDiagnosticsDialog());
    }

    @JavascriptInterface
    public void copyText(String text) {
      if (!isCurrentBrowserPageStart())
        return;
      runOnUiThread(() -> MainActivity.this.copyToClipboard(text == null ? "" : text, "Copied to clipboard"));
    }
  }

  /**
   * Attached only to the manager view, whose page is the bundled asset with the loopback API as
   * its base URL. Its methods run on a bridge thread and post any UI work.
   */
  private class ManagerBridge {
    @JavascriptInterface
    public void pickTorrentFile() {
      // The picker accepts any MIME type. The chosen URI comes back through onActivityResult and
      // is then read and submitted like a shared torrent.
      runOnUiThread(() -> {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, REQ_PICK_TORRENT);
      });
    }

    @JavascriptInterface
    public String getRouterLog() {
      // Asks RouterService for the tail of its log file with a limit of 16384.
      return RouterService.readFileTail(RouterService.getLogFilePath(), 16384);
    }

    @JavascriptInterface
    public String getAndroidLog() {
      return RouterService.getAndroidLogText();
    }

    @JavascriptInterface
    public String getDiagnosticsReport() {
      return RouterService.buildDiagnosticsReport(MainActivity.this);
    }

    @JavascriptInterface
    public String copyDiagnostics() {
      // Builds the report on the bridge thread, posts the clipboard copy to the UI thread and also
      // returns the text to the page.
      String report = RouterService.buildDiagnosticsReport(MainActivity.this);
      runOnUiThread(() -> MainActivity.this.copyToClipboard(report, "Copied diagnostics to clipboard"));
      return report;
    }

    @JavascriptInterface
    public String getDownloadDir() {
      return RouterService.getDownloadDir();
    }

    @JavascriptInterface
    public void copyText(String text) {
      runOnUiThread(() -> MainActivity.this.copyToClipboard(text, "Copied to clipboard"));
    }

    @JavascriptInterface
    public void openUrl(String url) {
      // navigateBrowser switches to the browser tab for ordinary addresses, but keeps the torrents
      // tab for magnets, which it submits.
      runOnUiThread(() -> MainActivity.this.navigateBrowser(url));
    }
  }
}
