package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 to 10: the update that the stand-in offers (1.1, code 2) over the installed 1.0. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;

    @Before
    public void site() throws Exception {
        Site.open(true);
    }

    @After
    public void close() {
        if (activity != null) activity.destroy();
    }

    /** The offer of the activity's quiet check; it may already show once the activity has started. */
    private AlertDialog awaitOffer() throws InterruptedException {
        Site.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity.Bridge bridge() {
        WebView web = activity.get().findViewById(R.id.webview);
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE);
    }

    @Test
    public void quietCheckOffersTheNewVersionAndLaterMutesIt() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog offer = awaitOffer();
        assertEquals(app.getString(R.string.update_message, "1.1", "1.0") + "\n\n" + app.getString(R.string.update_size, "1 KB"),
                shadowOf(offer).getMessage().toString());
        click(offer, DialogInterface.BUTTON_NEGATIVE);
        activity.destroy();

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkOnRequestReportsNoUpdateOrAFailedCheck() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge().checkUpdate();
        Site.await(() -> app.getString(R.string.update_none).equals(ShadowToast.getTextOfLatestToast()));

        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            bridge().checkUpdate();
            Site.await(() -> app.getString(R.string.update_check_failed).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    /** Offer, Install, the permission dialog and its settings; the sessions that end, with success or not. */
    private List<Boolean> installUntilSettings() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        List<Boolean> finished = new ArrayList<>();
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int sessionId) {}
            @Override public void onBadgingChanged(int sessionId) {}
            @Override public void onActiveChanged(int sessionId, boolean active) {}
            @Override public void onProgressChanged(int sessionId, float progress) {}

            @Override
            public void onFinished(int sessionId, boolean success) {
                finished.add(success);
            }
        }, new Handler(Looper.getMainLooper()));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        click(awaitOffer(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_permission_title), shadowOf(permission).getTitle().toString());
        click(permission, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.get()).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        return finished;
    }

    @Test
    public void installWithPermissionDownloadsChecksAndCommits() throws Exception {
        List<Boolean> finished = installUntilSettings();
        activity.pause().resume();
        Site.await(() -> finished.contains(true));
    }

    @Test
    public void aDownloadThatMissesItsChecksumIsNotCommitted() throws Exception {
        List<Boolean> finished = installUntilSettings();
        // The file that arrives is not the one offered.
        Object updater = Site.field(MainActivity.class, activity.get(), "updater");
        Object release = Site.field(AppUpdater.class, updater, "waitingRelease");
        AppUpdater.Release.class.getDeclaredField("sha256").set(release, "0".repeat(64));
        activity.pause().resume();
        Site.await(() -> app.getString(R.string.update_corrupt).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(finished.contains(true));
    }
}
