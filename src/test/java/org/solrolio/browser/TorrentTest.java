/*
 * Checks that each way the app accepts a magnet or .torrent ends with the torrent listed by the
 * router's local API. The entry points are launch and new intents, the URL bar, the page bridge,
 * link navigation, the download listener, intercepted .torrent responses, device files and the
 * document picker. setUp starts the local site and the router before any activity exists, and each
 * test then builds the activity with the intent it needs through launch. Progress is read from
 * /api/torrents, from the count of add requests in the router log, and from toasts.
 */
package org.solrolio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Magnets and .torrent files reach the router. */
@RunWith(RobolectricTestRunner.class)
public class TorrentTest extends RouterHarness {

  private ActivityController<MainActivity> mController;
  private MainActivity mActivity;
  private WebView mBrowser;

  @Before
  public void setUp() throws Exception {
    RouterHarness.installStandIn(mApp);
    mSite = RouterHarness.startSite(mApp);
    mApp.startForegroundService(new Intent(mApp, RouterService.class));
    mService = RouterHarness.startRouter(mApp);
  }

  /**
   * Builds and sets up the activity with this intent, keeping the controller for later newIntent
   * calls.
   */
  private void launch(Intent intent) throws Exception {
    mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
    mActivity = mController.get();
    mBrowser = RouterHarness.field(mActivity, "mBrowserView");
  }

  private static String magnet(int n) {
    // Repeats the digit 40 times as the btih; n = 3 gives forty 3s with dn=file3.
    return "magnet:?xt=urn:btih:" + String.valueOf(n).repeat(40) + "&dn=file" + n;
  }

  private static String listed() {
    // String.valueOf turns a null reply into the text null, so contains checks simply fail while
    // the API is unreachable.
    return String.valueOf(RouterService.fetchLocalApiJsonOrNull("/api/torrents"));
  }

  private static int torrentPosts() {
    // Counts add requests in the last 64 KiB of the router log; split with limit -1 keeps trailing
    // empty pieces, so two occurrences give three pieces and a count of 2.
    return RouterService.readFileTail(RouterService.getLogFilePath(), 65536).split("API POST /api/torrents/add", -1).length - 1;
  }

  private static String infoHash() {
    StringBuilder hex = new StringBuilder();
    try {
      // A torrent's btih is the SHA-1 of its bencoded info dictionary, hex-encoded here to 40
      // lowercase digits.
      for (byte b : MessageDigest.getInstance("SHA-1").digest(RouterHarness.INFO.getBytes(StandardCharsets.US_ASCII)))
        hex.append(String.format("%02x", b));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
    return hex.toString();
  }

  @Test
  public void magnetsFromEveryEntryReachTheRouter() throws Exception {
    launch(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet(1))));
    mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet(2))));
    // Puts the browser on an .i2p page so the page bridge accepts the call below.
    mBrowser.loadUrl("http://site.i2p/");
    EditText url = RouterHarness.field(mActivity, "mUrlInput");
    url.setText(magnet(3));
    url.onEditorAction(EditorInfo.IME_ACTION_GO);
    // Magnet 4 comes from page script, 5 from a link the client takes over by returning true, and
    // 6 from the download listener.
    RouterHarness.call(shadowOf(mBrowser).getJavascriptInterface("SolroLioPage"), "addMagnet", magnet(4));
    WebViewClient client = shadowOf(mBrowser).getWebViewClient();
    assertTrue(client.shouldOverrideUrlLoading(mBrowser, RouterHarness.request(magnet(5))));
    shadowOf(mBrowser).getDownloadListener().onDownloadStart(magnet(6), "", null, null, 0);

    // Each add shows one toast; the wait ends once the last magnet is listed and all six toasts
    // are shown.
    RouterHarness.waitFor(() -> listed().contains("6666666666") && ShadowToast.shownToastCount() == 6, 10000);
    for (int n = 1; n <= 6; n++) {
      assertTrue(listed().contains("\"info_hash\":\"" + String.valueOf(n).repeat(40) + "\""));
      // The toast names the first 12 digits of the btih.
      assertTrue(ShadowToast.showedToast("Added magnet " + String.valueOf(n).repeat(12)));
    }
    // Adding a magnet switches to the manager view.
    assertEquals(View.VISIBLE, RouterHarness.<View>field(mActivity, "mManagerView").getVisibility());
  }

  @Test
  public void refusedMagnetAndThePageClickHook() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    Object bridge = shadowOf(mBrowser).getJavascriptInterface("SolroLioPage");
    // On a non-.i2p page both bridge calls are ignored, so nothing is added and the manager stays
    // hidden.
    mBrowser.loadUrl("http://example.com/");
    RouterHarness.call(bridge, "addMagnet", magnet(7));
    RouterHarness.call(bridge, "addTorrentUrl", "http://site.i2p/files/c.torrent");
    assertEquals(View.GONE, mManager().getVisibility());
    mBrowser.loadUrl("http://site.i2p/");
    // A magnet without xt=urn:btih is refused with an error toast.
    RouterHarness.call(bridge, "addMagnet", "magnet:?dn=x");
    RouterHarness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
    assertEquals("Magnet error: magnet has no usable btih", ShadowToast.getTextOfLatestToast());

    // When a page finishes, the client injects a click hook that does nothing without a link or
    // the bridge and otherwise passes magnet links to addMagnet.
    shadowOf(mBrowser).getWebViewClient().onPageFinished(mBrowser, "http://site.i2p/");
    String hook = shadowOf(mBrowser).getLastEvaluatedJavascript();
    assertTrue(hook.contains("if(!a||!window.SolroLioPage)return;"));
    assertTrue(hook.contains("window.SolroLioPage.addMagnet(mag)"));
  }

  @Test
  public void torrentServedByAnI2pSiteIsAddedOnce() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    WebViewClient client = shadowOf(mBrowser).getWebViewClient();
    // The intercepted .torrent goes to the router and the WebView gets an empty 204, so the file
    // never opens as a page.
    assertEquals(204, client.shouldInterceptRequest(mBrowser, RouterHarness.request("http://site.i2p/files/a.torrent"))
        .getStatusCode());
    RouterHarness.waitFor(() -> listed().contains(infoHash()) && ShadowToast.shownToastCount() == 1, 10000);
    assertTrue(listed().contains("\"name\":\"a.txt\""));
    // The toast names the file from the URL path.
    assertTrue(ShadowToast.showedToast("Added torrent a.torrent"));

    // Intercepting the same file again still answers 204, but after half a second the log holds
    // only one add request.
    assertEquals(204, client.shouldInterceptRequest(mBrowser, RouterHarness.request("http://site.i2p/files/a.torrent"))
        .getStatusCode());
    Thread.sleep(500);
    assertEquals(1, torrentPosts());
  }

  @Test
  public void torrentLinksAreFetchedThroughTheProxyOnlyFromI2p() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    Object bridge = shadowOf(mBrowser).getJavascriptInterface("SolroLioPage");
    int hits = RouterHarness.SITE_HITS.get();
    // A torrent URL on a plain loopback host and a .torrent download outside .i2p are both
    // refused; the download shows a toast naming its MIME type.
    RouterHarness.call(bridge, "addTorrentUrl", "http://127.0.0.1:" + mSite.getAddress().getPort() + "/b.torrent");
    shadowOf(mBrowser).getDownloadListener().onDownloadStart("http://127.0.0.1/b.torrent", "", null,
        "application/x-bittorrent", 0);
    assertEquals("Download not handled: application/x-bittorrent", ShadowToast.getTextOfLatestToast());

    mBrowser.loadUrl("http://site.i2p/");
    RouterHarness.call(bridge, "addTorrentUrl", "http://site.i2p/files/b.torrent");
    RouterHarness.waitFor(() -> listed().contains(infoHash()), 10000);
    // Exactly one new site hit shows that the first call fetched nothing and the .i2p one fetched
    // the file once.
    assertEquals(hits + 1, RouterHarness.SITE_HITS.get());
  }

  @Test
  public void torrentFilesFromTheDeviceReachTheRouter() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    Uri opened = Uri.parse("content://downloads/a.torrent");
    // Registers TORRENT as the stream behind this content URI.
    shadowOf(mApp.getContentResolver()).registerInputStream(opened, new ByteArrayInputStream(RouterHarness.TORRENT));
    // A VIEW intent with the torrent MIME type is read from the content URI and posted to the
    // router.
    mController.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(opened, "application/x-bittorrent"));
    RouterHarness.waitFor(() -> listed().contains(infoHash()), 10000);

    // pickTorrentFile starts an ACTION_OPEN_DOCUMENT request, and the URI in its result is read
    // the same way.
    RouterHarness.call(shadowOf(mManager()).getJavascriptInterface("MoonAndroid"), "pickTorrentFile");
    RouterHarness.waitFor(() -> true, 0);
    Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri picked = Uri.parse("content://documents/b.torrent");
    shadowOf(mApp.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(RouterHarness.TORRENT));
    shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    // Both files carry the same info, so the listing cannot tell them apart; the wait counts add
    // requests instead.
    RouterHarness.waitFor(() -> torrentPosts() == 2, 10000);
    // Neither entry is recorded with source magnet.
    assertFalse(listed().contains("\"source\":\"magnet\""));
  }

  private WebView mManager() throws Exception {
    return RouterHarness.field(mActivity, "mManagerView");
  }
}
