package com.selrirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.media.browse.MediaBrowser;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.service.media.IMediaBrowserService;
import android.service.media.IMediaBrowserServiceCallbacks;
import android.service.media.MediaBrowserService;

import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 4 to 7: the radio's own station list from the site, without the page. */
@RunWith(RobolectricTestRunner.class)
public class NativeRadioTest {

    private static final String AUTO = "com.google.android.projection.gearhead";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> activity;

    @Before
    public void players() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void close() {
        System.clearProperty("site.now");
        if (activity != null) activity.destroy();
        if (service != null) service.destroy();
    }

    /** The media session's binder, which Android calls for a controller: Auto, headset, lockscreen. */
    private ISessionCallback session() throws Exception {
        return (ISessionCallback) Site.field(MediaSession.class, Site.field(RadioService.class, service.get(), "session"), "mCbStub");
    }

    private boolean plays(String url) {
        ShadowMediaPlayer player = players.isEmpty() ? null : players.get(players.size() - 1);
        return player != null && player.getState() == ShadowMediaPlayer.State.STARTED
                && player.getDataSource().equals(DataSource.toDataSource(url));
    }

    private String shown(String key) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        return notification == null ? null : notification.extras.getString(key);
    }

    @Test
    public void browsersGetTheStationsOnlyWhenAllowed() throws Exception {
        Site.open(true);
        service = Robolectric.buildService(RadioService.class).create();
        IMediaBrowserService browser = IMediaBrowserService.Stub.asInterface(
                service.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        IMediaBrowserServiceCallbacks client = new IMediaBrowserServiceCallbacks.Stub() {
            @Override public void onConnect(String root, MediaSession.Token session, Bundle extras) {}
            @Override public void onConnectFailed() {}
            @Override public void onDisconnect() {}

            @Override
            public void onLoadChildren(String parentId, ParceledListSlice list, Bundle options) {
                items.clear();
                items.addAll(list.getList());
            }
        };
        browser.connect(app.getPackageName(), null, client);
        browser.addSubscription("root", new Binder(), null, client);
        Site.await(() -> items.size() == 3);
        assertEquals("keller", items.get(2).getMediaId());
        assertEquals("Jazzkeller", items.get(2).getDescription().getTitle().toString());
        assertEquals(true, items.get(2).isPlayable());

        PackageInfo stranger = new PackageInfo();
        stranger.packageName = "com.example.stranger";
        stranger.applicationInfo = new ApplicationInfo();
        stranger.applicationInfo.uid = 12345;
        shadowOf(app.getPackageManager()).installPackage(stranger);
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, stranger.packageName);
        assertNull(service.get().onGetRoot(stranger.packageName, 12345, null));
        assertNotNull(service.get().onGetRoot(app.getPackageName(), Process.myUid(), null));
    }

    @Test
    public void withoutLoginTheLoginProblemShowsWhileTheRadioIsOff() throws Exception {
        Site.open(false);
        service = Robolectric.buildService(RadioService.class).create();
        service.get().onGetRoot(app.getPackageName(), Process.myUid(), null);
        Object session = Site.field(RadioService.class, service.get(), "session");
        Site.await(() -> {
            try {
                PlaybackState state = (PlaybackState) Site.field(MediaSession.class, session, "mPlaybackState");
                return app.getString(R.string.radio_car_login).equals(String.valueOf(state.getErrorMessage()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void playsAStationWithItsSongAndSkipsOnAroundTheList() throws Exception {
        Site.open(true);
        service = Robolectric.buildService(RadioService.class).create();
        session().onPlayFromMediaId(AUTO, 1, 10001, "keller", null);
        Site.await(() -> plays("https://radio.example/stream/keller") && "Blue Monday".equals(shown(Notification.EXTRA_TITLE)));
        assertEquals("Trio Kellerlicht", shown(Notification.EXTRA_TEXT));

        session().onNext(AUTO, 1, 10001);
        Site.await(() -> plays("https://radio.example/stream/nord") && "Sturmflut".equals(shown(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aStreamThatKeepsFailingEndsOffline() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://radio.example/stream/nord"), new IOException("gone"));
        Site.open(true);
        service = Robolectric.buildService(RadioService.class).create();
        session().onPlay(AUTO, 1, 10001);
        Site.await(() -> !players.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(7, players.size());
        assertEquals(app.getString(R.string.radio_car_offline), shown(Notification.EXTRA_TEXT));
    }

    @Test
    public void searchesPickTheStationByNameElseByHint() throws Exception {
        Site.open(true);
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "Jazzkeller, bitte");
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, search).setup();
        service = Robolectric.buildService(RadioService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Site.await(() -> plays("https://radio.example/stream/keller"));

        session().onPlayFromSearch(AUTO, 1, 10001, "Nachrichten", null);
        Site.await(() -> plays("https://radio.example/stream/nord"));
    }

    @Test
    public void aLocalStationPlaysItsScheduleTrackByTrack() throws Exception {
        // The stand-in's clock: 100 s into the first track (180 s, then a gap of 2 s).
        System.setProperty("site.now", "100000");
        Site.open(true);
        service = Robolectric.buildService(RadioService.class).create();
        session().onPlayFromMediaId(AUTO, 1, 10001, "werkstatt", null);
        Site.await(() -> plays("https://radio.example/local/w1.mp3"));
        assertEquals(100_000, players.get(players.size() - 1).getCurrentPositionRaw(), 500);

        // The track ends in its last second: the next one is due.
        System.setProperty("site.now", "179000");
        players.get(players.size() - 1).invokeCompletionListener();
        Site.await(() -> plays("https://radio.example/local/w2.mp3") && "Sägeblatt-Blues".equals(shown(Notification.EXTRA_TITLE)));
    }
}
