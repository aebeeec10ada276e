package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.SiteStub;

/** Jobs 11 and 12: pushed reminders, and the device's push registration with the site. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    @Before
    public void site() throws Exception {
        Site.open(true);
    }

    /** Delivers a data message as Firebase does, then opens the app from its notification. */
    private String openedFrom(String id, String url) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("id", id).putExtra("title", "Gießen").putExtra("text", "Die Tomaten").putExtra("url", url);
        Robolectric.buildService(PushService.class, message).create().startCommand(0, 1).destroy();

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification reminder = shadowOf(manager).getNotification(id.hashCode());
        assertEquals("Gießen", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("todo", reminder.getChannelId());

        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, open).setup();
        WebView web = activity.get().findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        activity.destroy();
        return loaded;
    }

    @Test
    public void reminderOpensItsOwnPageAndNeverAForeignOne() {
        assertEquals("https://company.example/todo/7", openedFrom("7", "https://company.example/todo/7"));
        assertEquals("https://company.example/", openedFrom("8", "https://elsewhere.example/todo/8"));
    }

    @Test
    public void newTokenReachesTheSiteWithTheLoginCookie() throws Exception {
        Files.deleteIfExists(SiteStub.TOKENS);
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(value -> token[0] = value);
        Robolectric.buildService(PushService.class).create().get().onNewToken("new");
        Site.await(() -> {
            try {
                return token[0] != null && Files.exists(SiteStub.TOKENS)
                        && Files.readAllLines(SiteStub.TOKENS).contains(token[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
