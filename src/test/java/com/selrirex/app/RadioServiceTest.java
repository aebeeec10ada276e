package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 2 and 3: the page's radio mirrored by the service, and driven from its notification. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<RadioService> service;
    private WebView web;

    @Before
    public void openPage() throws Exception {
        Site.open(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        web = activity.get().findViewById(R.id.webview);
    }

    @After
    public void close() {
        // The service stays null when no report in the test led to a service start.
        if (service != null) service.destroy();
        activity.destroy();
    }

    /** The page reports through its bridge; a start of the service is run as Android would. */
    private void pageSays(String json) {
        ((MainActivity.Bridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE)).radioState(json);
        // Draining the main looper lets any work the bridge call posted run before the
        // started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Only the first start builds a controller. Later starts are taken from the queue here but
        // not passed on, so the one service instance lasts for the whole test.
        if (started != null && service == null) {
            // The start id is 1, which is why the tests' own later onStartCommand calls use 2 and
            // 3.
            service = Robolectric.buildService(RadioService.class, started).create().startCommand(0, 1);
        }
    }

    @Test
    public void pageStateRunsTheForegroundNotificationAndOffDetachesIt() {
        pageSays("{\"active\":true,\"playing\":true,\"station\":\"Welle Nord\",\"title\":\"Song A\",\"artist\":\"Band B\"}");

        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Song A", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band B", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Welle Nord", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        // With active false, foreground must stop, but notification 4711 must stay posted without
        // FLAG_ONGOING_EVENT, so a zero result of the mask means it can be dismissed.
        pageSays("{\"active\":false,\"station\":\"Welle Nord\"}");
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        Notification left = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        assertEquals(0, left.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void notificationToggleStopsThePageRadioButIgnoresForeignTokens() {
        pageSays("{\"active\":true,\"playing\":true,\"station\":\"Welle Nord\"}");
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The toggle is the first action's PendingIntent; Robolectric keeps the intent it wraps,
        // so the test can send it straight to onStartCommand.
        Intent toggle = shadowOf(shown.actions[0].actionIntent).getSavedIntent();

        // A copy with its token extra set to "foreign" must leave the page untouched, so no
        // JavaScript at all may have been evaluated.
        service.get().onStartCommand(new Intent(toggle).putExtra("token", "foreign"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        // The unchanged intent, sent while the page reports playing, has to turn into a stop
        // command.
        service.get().onStartCommand(toggle, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("radioCommand(\"stop\")"));
    }

    @Test
    public void heldPageRadioShowsItsErrorAndToggleResumesIt() {
        // A held radio with an error shows the error where the artist would go, and its toggle
        // asks the page to play rather than stop.
        pageSays("{\"active\":true,\"held\":true,\"station\":\"Welle Nord\",\"error\":\"Stream gestört\"}");
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stream gestört", shown.extras.getString(Notification.EXTRA_TEXT));

        service.get().onStartCommand(shadowOf(shown.actions[0].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("radioCommand(\"play\")"));
    }
}
