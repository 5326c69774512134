package org.solrolio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing through the router's proxy, toolbar and back key, bookmarks, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends RouterHarness {

  private MainActivity mActivity;
  private WebView mBrowser;

  @Before
  public void setUp() throws Exception {
    RouterHarness.installStandIn(mApp);
    mSite = RouterHarness.startSite(mApp);
    mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Read by reflection; RouterHarness.field only sees fields declared on MainActivity itself,
    // not inherited ones.
    mBrowser = RouterHarness.field(mActivity, "mBrowserView");
  }

  private WebResourceResponse intercept(String url) {
    // Hands a main-frame GET to the client the activity installed; a null result means the app
    // leaves the load to the WebView, as for example.com below.
    return shadowOf(mBrowser).getWebViewClient().shouldInterceptRequest(mBrowser, RouterHarness.request(url));
  }

  private static String body(WebResourceResponse r) throws Exception {
    // Decodes with the charset the response declares, so a wrong encoding would garble the é in
    // the site's page.
    return new String(r.getData().readAllBytes(), r.getEncoding());
  }

  private void go(String typed) throws Exception {
    EditText url = RouterHarness.field(mActivity, "mUrlInput");
    url.setText(typed);
    // Same path as pressing Go on the keyboard after typing into the URL bar.
    url.onEditorAction(EditorInfo.IME_ACTION_GO);
  }

  @Test
  public void browsesAnI2pSiteThroughTheRouterProxy() throws Exception {
    go("notbob");
    assertEquals("http://notbob.i2p/", shadowOf(mBrowser).getLastLoadedUrl());
    go("zzz.i2p/x");
    assertEquals("http://zzz.i2p/x", shadowOf(mBrowser).getLastLoadedUrl());
    go(" ");
    assertEquals("file:///android_asset/start.html", shadowOf(mBrowser).getLastLoadedUrl());

    // The router only comes up here, after the typed-address checks, which need no router.
    mService = RouterHarness.startRouter(mApp);
    WebResourceResponse page = intercept("http://site.i2p/");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // The site sends charset=iso-8859-1 inside Content-Type; the response carries it as the
    // encoding, apart from the plain MIME type.
    assertEquals("iso-8859-1", page.getEncoding());
    assertEquals("<p>caf\u00e9</p>", body(page));

    // /old answers 302 to /new, so a 200 means the redirect was followed; the Set-Cookie from /new
    // must land in CookieManager and go back out on /cookie, whose body echoes the Cookie header.
    WebResourceResponse moved = intercept("http://site.i2p/old");
    assertEquals(200, moved.getStatusCode());
    assertTrue(CookieManager.getInstance().getCookie("http://site.i2p/new").contains("sid=abc"));
    assertEquals("sid=abc", body(intercept("http://site.i2p/cookie")));
  }

  @Test
  public void proxyRulesForHoldUnknownNamesAndOtherHosts() throws Exception {
    // No router runs yet in this test, so the request is held: 503 with Retry-After 3 and a page
    // whose meta refresh retries.
    WebResourceResponse hold = intercept("http://site.i2p/");
    assertEquals(503, hold.getStatusCode());
    assertEquals("3", hold.getResponseHeaders().get("Retry-After"));
    assertTrue(body(hold).contains("http-equiv=\"refresh\""));

    mService = RouterHarness.startRouter(mApp);
    // Once online, a name missing from hosts.txt gets a 404 page naming the host, and a non-.i2p
    // host returns null.
    WebResourceResponse unknown = intercept("http://nobody.i2p/");
    assertEquals(404, unknown.getStatusCode());
    assertTrue(body(unknown).contains("nobody.i2p"));
    assertNull(intercept("http://example.com/"));
  }

  @Test
  public void toolbarAndBackKey() throws Exception {
    View root = mActivity.findViewById(android.R.id.content);
    go("site.i2p/a");
    // withText finds toolbar buttons by their label, so renaming H, R or < breaks these lookups.
    RouterHarness.withText(root, "H").performClick();
    assertEquals("file:///android_asset/start.html", shadowOf(mBrowser).getLastLoadedUrl());
    RouterHarness.withText(root, "R").performClick();
    assertEquals(1, shadowOf(mBrowser).getReloadInvocations());
    // canGoBack is set so the back request has history to use.
    shadowOf(mBrowser).setCanGoBack(true);
    RouterHarness.withText(root, "<").performClick();
    assertEquals(1, shadowOf(mBrowser).getGoBackInvocations());

    RouterHarness.withText(root, "Torrents & DHT").performClick();
    assertEquals(View.GONE, mBrowser.getVisibility());
    // With the torrents page showing, the first back press only brings the browser back and leaves
    // the goBack count at 1; the next one goes back in the browser's history.
    mActivity.onBackPressed();
    assertEquals(View.VISIBLE, mBrowser.getVisibility());
    assertEquals(1, shadowOf(mBrowser).getGoBackInvocations());
    mActivity.onBackPressed();
    assertEquals(2, shadowOf(mBrowser).getGoBackInvocations());
  }

  @Test
  public void bookmarksOpenTheChosenSite() {
    RouterHarness.withText(mActivity.findViewById(android.R.id.content), "BM").performClick();
    AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // Five bookmarks are listed; item 1 is the second entry, whose address is checked below.
    assertEquals(5, dlg.getListView().getAdapter().getCount());
    shadowOf(dlg).clickOnItem(1);
    assertEquals("http://tracker2.postman.i2p/", shadowOf(mBrowser).getLastLoadedUrl());
  }

  @Test
  public void diagnosticsShowRefreshAndCopyTheReport() throws Exception {
    mService = RouterHarness.startRouter(mApp);
    View root = mActivity.findViewById(android.R.id.content);
    RouterHarness.withText(root, "DIAG").performClick();
    AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The dialog's view is a ScrollView whose first child holds the report, which is filled in
    // later, so waitFor runs the looper until it starts with ===.
    TextView text = (TextView) ((ScrollView) shadowOf(dlg).getView()).getChildAt(0);
    RouterHarness.waitFor(() -> text.getText().toString().startsWith("==="), 5000);
    String report = text.getText().toString();
    // The proxy and torrent API ports share one line, joined by a middle dot.
    assertTrue(report.contains("Proxy: " + RouterService.getProxyPort() + " · Torrent API: " + RouterService.getApiPort()));
    assertTrue(report.contains("\"router\":\"stand-in\""));
    assertTrue(report.contains("[ROUTER] Launching: "));

    // Clearing the text first makes the next wait prove that the neutral button rebuilt the
    // report, and the dialog stays open after it.
    text.setText("");
    dlg.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    RouterHarness.waitFor(() -> text.getText().toString().startsWith("==="), 5000);
    assertTrue(dlg.isShowing());
    // The positive button copies the report; the clipboard is polled because the copy lands later.
    dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ClipboardManager cm = mApp.getSystemService(ClipboardManager.class);
    RouterHarness.waitFor(cm::hasPrimaryClip, 5000);
    assertEquals(text.getText().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());

    // Tapping the router badge also opens diagnostics, as a new dialog rather than the one already
    // shown.
    RouterHarness.<TextView>field(mActivity, "mRouterBadge").performClick();
    assertTrue(ShadowAlertDialog.getLatestDialog() != dlg);
  }
}
