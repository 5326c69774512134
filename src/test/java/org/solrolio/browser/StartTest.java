/*
 * Follows MainActivity from creation to its first screen and on to an online router. The first
 * test checks the notification permission request, the queued service start, the browser on the
 * start page, the badge, and the status poll the activity posts to its handler. The second test
 * starts the router from the activity's own queued intent and then checks the badge and the
 * manager WebView after a real status change.
 */
package org.solrolio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start, and the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends RouterHarness {

  @Test
  public void startAsksForNotificationsStartsRouterAndShowsBrowser() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // peek leaves the intent queued, unlike the getNextStartedService call in startRouter.
    Intent started = shadowOf(mApp).peekNextStartedService();
    assertEquals(RouterService.class.getName(), started.getComponent().getClassName());
    assertEquals(View.VISIBLE, RouterHarness.<View>field(activity, "mTopBar").getVisibility());
    WebView browser = RouterHarness.field(activity, "mBrowserView");
    assertEquals(View.VISIBLE, browser.getVisibility());
    assertEquals("file:///android_asset/start.html", shadowOf(browser).getLastLoadedUrl());
    // Before any status arrives the badge reads Boot...
    assertEquals("Boot...", RouterHarness.<TextView>field(activity, "mRouterBadge").getText().toString());

    Handler handler = RouterHarness.field(activity, "mHandler");
    Runnable poll = RouterHarness.field(activity, "mStatusTick");
    // mStatusTick stays posted on mHandler while the activity lives and is removed on destroy, so
    // no poll runs afterwards.
    assertTrue(handler.hasCallbacks(poll));
    controller.destroy();
    assertFalse(handler.hasCallbacks(poll));
  }

  @Test
  public void badgeTurnsOnlineAndManagerLoads() throws Exception {
    RouterHarness.installStandIn(mApp);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    mService = RouterHarness.startRouter(mApp);

    TextView badge = RouterHarness.field(activity, "mRouterBadge");
    // The badge changes through the status poll, so the wait runs the looper until it leaves its
    // Boot text.
    RouterHarness.waitFor(() -> !badge.getText().toString().startsWith("Boot"), 5000);
    WebView browser = RouterHarness.field(activity, "mBrowserView");
    WebView manager = RouterHarness.field(activity, "mManagerView");
    // Prints one summary line of the screen to the test output; nothing is asserted on it.
    System.out.println("Screen: badge " + badge.getText() + " · tab "
        + (browser.getVisibility() == View.VISIBLE ? "Browser (.i2p)" : "Torrents & DHT")
        + " · browser at " + shadowOf(browser).getLastLoadedUrl()
        + " · router: " + RouterService.getStatusText());

    // Online, the badge shows I2P: and the proxy port; the manager page is loaded as HTML data
    // with the torrent API's root as base URL, so its relative links resolve against that API.
    assertEquals("I2P:" + RouterService.getProxyPort(), badge.getText().toString());
    assertEquals("http://127.0.0.1:" + RouterService.getApiPort() + "/",
        shadowOf(manager).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(shadowOf(manager).getLastLoadDataWithBaseURL().data.contains("<"));
  }
}
