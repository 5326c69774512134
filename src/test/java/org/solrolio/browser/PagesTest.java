/*
 * Exercises the two JavaScript bridges the activity registers. MoonI2pStart sits on the browser
 * WebView and answers only while that WebView shows the start page. MoonAndroid sits on the
 * manager WebView and hands out logs, the diagnostics report and the download directory. Bridge
 * methods are called by reflection through RouterHarness.call, as page script would call them, and
 * the main looper is run afterwards so work they post takes effect. setUp queues the service
 * intent itself and starts the router before the activity exists, so both tests begin online.
 */
package org.solrolio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bridges of the Torrents & DHT page and of the start page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends RouterHarness {

  private MainActivity mActivity;
  private WebView mBrowser;

  @Before
  public void setUp() throws Exception {
    RouterHarness.installStandIn(mApp);
    // Queued by hand because the activity is built after startRouter, which takes the first
    // pending service intent.
    mApp.startForegroundService(new Intent(mApp, RouterService.class));
    mService = RouterHarness.startRouter(mApp);
    mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    mBrowser = RouterHarness.field(mActivity, "mBrowserView");
  }

  private String clipboard() {
    // A zero-timeout wait on a true condition just drains the main looper once, so a posted
    // clipboard write lands before it is read.
    RouterHarness.waitFor(() -> true, 0);
    return mApp.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
  }

  @Test
  public void startPageBridgeAnswersOnlyOnTheStartPage() throws Exception {
    Object start = shadowOf(mBrowser).getJavascriptInterface("MoonI2pStart");
    RouterHarness.call(start, "openTorrents");
    RouterHarness.waitFor(() -> mBrowser.getVisibility() == View.GONE, 5000);
    // 'ab' repeated 20 times gives the 40-digit btih; the status below lists it under torrents.
    RouterHarness.call(start, "openUrl", "magnet:?xt=urn:btih:" + "ab".repeat(20));
    RouterHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
    // The status merges the service's readiness, ports and status text with the router's
    // /api/status object and torrent list.
    JSONObject status = new JSONObject((String) RouterHarness.call(start, "getStatusJson"));
    assertTrue(status.getBoolean("api_ready"));
    assertEquals(RouterService.getProxyPort(), status.getInt("proxy_port"));
    assertEquals(RouterService.getApiPort(), status.getInt("api_port"));
    assertEquals(RouterService.getStatusText(), status.getString("status_text"));
    assertEquals("stand-in", status.getJSONObject("status").getString("router"));
    assertEquals("ab".repeat(20), status.getJSONArray("torrents").getJSONObject(0).getString("info_hash"));

    RouterHarness.call(start, "copyText", "state");
    assertEquals("state", clipboard());
    RouterHarness.call(start, "openDiagnostics");
    RouterHarness.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null, 5000);
    // After this load the browser is no longer on the start page, so the calls below are refused:
    // status comes back as {}, and neither openTorrents nor openUrl changes the URL or hides the
    // browser.
    RouterHarness.call(start, "openUrl", "stats");
    RouterHarness.waitFor(() -> true, 0);
    assertEquals("http://stats.i2p/", shadowOf(mBrowser).getLastLoadedUrl());

    assertEquals("{}", RouterHarness.call(start, "getStatusJson"));
    RouterHarness.call(start, "openTorrents");
    RouterHarness.call(start, "openUrl", "zzz");
    RouterHarness.waitFor(() -> true, 0);
    assertEquals("http://stats.i2p/", shadowOf(mBrowser).getLastLoadedUrl());
    assertEquals(View.VISIBLE, mBrowser.getVisibility());
  }

  @Test
  public void managerBridgeReturnsLogsReportAndDownloadDir() throws Exception {
    Object manager = shadowOf(RouterHarness.<WebView>field(mActivity, "mManagerView")).getJavascriptInterface("MoonAndroid");
    RouterHarness.waitFor(() -> RouterService.readFileTail(RouterService.getLogFilePath(), 4096).contains("up"), 5000);
    assertTrue(((String) RouterHarness.call(manager, "getRouterLog")).contains("stand-in router up"));
    assertTrue(((String) RouterHarness.call(manager, "getAndroidLog")).contains("[ROUTER] Launching: "));
    assertTrue(((String) RouterHarness.call(manager, "getDiagnosticsReport")).startsWith("=== Moon I2P Browser Diagnostics"));
    // copyDiagnostics returns the text it put on the clipboard, so the two must match.
    String copied = (String) RouterHarness.call(manager, "copyDiagnostics");
    assertEquals(copied, clipboard());
    String dir = (String) RouterHarness.call(manager, "getDownloadDir");
    // The directory is named moon-i2p and exists by the time the bridge returns it.
    assertTrue(dir.endsWith("moon-i2p") && new File(dir).isDirectory());
    RouterHarness.call(manager, "copyText", "hash");
    assertEquals("hash", clipboard());

    // openUrl from the manager page loads in the browser WebView and switches back to it.
    RouterHarness.call(manager, "openUrl", "http://tracker2.postman.i2p/");
    RouterHarness.waitFor(() -> true, 0);
    assertEquals("http://tracker2.postman.i2p/", shadowOf(mBrowser).getLastLoadedUrl());
    assertEquals(View.VISIBLE, mBrowser.getVisibility());
  }
}
