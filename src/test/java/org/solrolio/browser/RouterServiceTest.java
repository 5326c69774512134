package org.solrolio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The router service. */
@RunWith(RobolectricTestRunner.class)
public class RouterServiceTest extends RouterHarness {

  private String notificationText() {
    NotificationManager nm = mApp.getSystemService(NotificationManager.class);
    // Reads the status line from the foreground notification, id 1001, which the service updates
    // as its state changes.
    return shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TEXT);
  }

  @Test
  public void launchesRouterGoesOnlineAndStopActionEndsIt() throws Exception {
    RouterHarness.installStandIn(mApp);
    mApp.startForegroundService(new Intent(mApp, RouterService.class));
    mService = RouterHarness.startRouter(mApp);

    assertNotNull(shadowOf(mService.get()).getLastForegroundNotification());
    assertNotNull(mApp.getSystemService(NotificationManager.class).getNotificationChannel("moon_i2p_router"));
    assertTrue(RouterService.isApiReady());
    String su3 = new File(mApp.getFilesDir(), "i2pseeds.su3").getAbsolutePath();
    assertTrue(RouterService.getAndroidLogText().contains("--public --debug --su3 " + su3
        + " --sam 127.0.0.1:" + RouterService.getSamPort() + " --http-proxy 127.0.0.1:" + RouterService.getProxyPort()
        + " --torrent-api 127.0.0.1:" + RouterService.getApiPort() + " --download-dir " + RouterService.getDownloadDir()));
    assertTrue(RouterService.fetchLocalApiJsonOrNull("/api/status").contains("\"ok\":true"));
    assertEquals("Online · Proxy :" + RouterService.getProxyPort() + " · Torrent API :" + RouterService.getApiPort(),
        notificationText());
    RouterHarness.waitFor(() -> RouterService.readFileTail(RouterService.getLogFilePath(), 4096).contains("su3 " + su3),
        5000);

    // Taken before the stop so the test can wait on the process itself.
    Process router = RouterHarness.field(mService.get(), "mRouterProc");
    // Start id 2 follows the first start; the stop must end the process within 5 s, clear
    // readiness and stop the service itself.
    mService.withIntent(new Intent(RouterService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(router.waitFor(5, TimeUnit.SECONDS));
    assertFalse(RouterService.isApiReady());
    assertTrue(shadowOf(mService.get()).isStoppedBySelf());
  }

  @Test
  public void takenPortIsReplacedAndDestroyEndsRouter() throws Exception {
    RouterHarness.installStandIn(mApp);
    // Holding 4444 on loopback while the service starts forces it to choose another proxy port;
    // the socket closes when the try block ends.
    try (ServerSocket taken = new ServerSocket(4444, 1, InetAddress.getByName("127.0.0.1"))) {
      mApp.startForegroundService(new Intent(mApp, RouterService.class));
      mService = RouterHarness.startRouter(mApp);
      assertTrue(RouterService.getProxyPort() != 4444 && RouterService.getProxyPort() > 0);
    }
    Process router = RouterHarness.field(mService.get(), "mRouterProc");
    // Destroy without a stop action must still end the process; mService is nulled so stopRouter
    // does not destroy it twice.
    mService.destroy();
    mService = null;
    assertTrue(router.waitFor(5, TimeUnit.SECONDS));
  }

  @Test
  public void stopBeforeTheLaunchStartsNoRouter() throws Exception {
    RouterHarness.installStandIn(mApp);
    // Holding the service's static log lock blocks the worker at its first log write.
    java.lang.reflect.Field logLock = RouterService.class.getDeclaredField("sLogLock");
    logLock.setAccessible(true);
    mService = Robolectric.buildService(RouterService.class, new Intent(mApp, RouterService.class)).create();
    // The worker waits at its first log line while the stop arrives.
    synchronized (logLock.get(null)) {
      mService.startCommand(0, 1);
      mService.withIntent(new Intent(RouterService.ACTION_STOP)).startCommand(0, 2);
    }
    // Once the lock is released the worker sees the stop, exits within 5 s and never creates
    // mRouterProc.
    Thread worker = RouterHarness.field(mService.get(), "mWorker");
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertNull(RouterHarness.field(mService.get(), "mRouterProc"));
  }

  @Test
  public void missingRouterBinaryIsReported() throws Exception {
    // filesDir holds no launcher, so the service finds no binary there.
    mApp.getApplicationInfo().nativeLibraryDir = mApp.getFilesDir().getAbsolutePath();
    mService = Robolectric.buildService(RouterService.class, new Intent(mApp, RouterService.class)).create()
        .startCommand(0, 1);
    // The error shows in the notification first, then the running flag drops.
    RouterHarness.waitFor(() -> notificationText().equals("Error: router binary missing in nativeLibraryDir"), 5000);
    RouterHarness.waitFor(() -> !RouterService.isRunning(), 5000);
  }

  @Test
  public void diagnosticsHelpersReportWhatIsThere() throws Exception {
    // Reset left the ports at 0 and nothing listens, so the fetch returns null and the report says
    // the API port is unbound.
    assertNull(RouterService.fetchLocalApiJsonOrNull("/api/status"));
    String report = RouterService.buildDiagnosticsReport(mApp);
    assertTrue(report.contains("App Version: 1.0 (code=1)"));
    assertTrue(report.contains("(apiPort not bound yet)"));

    File log = new File(mApp.getFilesDir(), "big.log");
    // 40000 bytes ending in E: a 32768-byte tail drops 40000 - 32768 = 7232 leading bytes, notes
    // that in a header line and still ends at the E.
    byte[] data = new byte[40000];
    java.util.Arrays.fill(data, (byte) 'x');
    data[39999] = 'E';
    Files.write(log.toPath(), data);
    String tail = RouterService.readFileTail(log.getAbsolutePath(), 32768);
    assertTrue(tail.startsWith("...(truncated 7232 earlier bytes)...\n"));
    assertTrue(tail.endsWith("xE"));
    // A missing file yields an empty string rather than an exception.
    assertEquals("", RouterService.readFileTail(new File(mApp.getFilesDir(), "none").getAbsolutePath(), 10));
  }
}
