package com.selrirex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio as a foreground media service.
 *
 * <p>It mirrors the state of the web page's player and drives it with the same commands a
 * button would, or plays its own station list through {@link NativeRadio}. A MediaSession on
 * top supplies the system's controls: headset keys, notification, lockscreen, media browsers.
 */
public class RadioService extends MediaBrowserService implements NativeRadio.Listener {

    static final String ACTION_TOGGLE = "com.selrirex.app.radio.TOGGLE";
    static final String ACTION_CLOSE = "com.selrirex.app.radio.CLOSE";
    private static final String ACTION_SEARCH = "com.selrirex.app.radio.SEARCH";
    private static final String CHANNEL = "radio";
    /**
     * The same id is used for startForeground() and notify(), so notifyNow() replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_QUERY = "query";
    private static final String PREFS = "lattenweb";
    private static final String PREF_TOKEN = "radio_token";
    /**
     * Timeout for the wake lock, in minutes. Renewal runs 5 minutes before it.
     */
    private static final int LOCK_MINUTES = 15;
    private static final String ROOT = "root";

    /** State posted by the page while no service is running yet. */
    private static State pending = null;
    /** Running instance; null while only pending states exist. */
    private static RadioService instance = null;

    /**
     * The WebView reports its state. A running service takes it directly; otherwise an active
     * state starts the service and waits as pending until it runs.
     */
    static void update(Context context, State state) {
        RadioService service = instance;
        if (service != null) {
            service.fromWeb(state);
            return;
        }
        if (!state.active) {
            // The radio is off: only replace a state that is already waiting for a starting
            // service; don't start one just to hear this.
            if (pending != null) pending = state;
            return;
        }
        // A pending state means a start is already under way. Later active states only replace it,
        // so the service is not started twice.
        boolean alreadyStarting = pending != null;
        pending = state;
        if (alreadyStarting) return;

        Intent start = new Intent(context, RadioService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(start);
            else context.startService(start);
        } catch (RuntimeException e) {
            // The system may refuse the start, for example from the background. Dropping pending
            // lets the next active state try again.
            pending = null;
        }
    }

    /** A voice or media search. */
    static void playFromSearch(Context context, String query) {
        RadioService service = instance;
        if (service != null) {
            service.useNative();
            // A null query becomes an empty one, as in onPlayFromSearch.
            service.radio.play(null, query == null ? "" : query);
            return;
        }
        Intent start = new Intent(context, RadioService.class)
                .setAction(ACTION_SEARCH)
                .putExtra(EXTRA_QUERY, query == null ? "" : query)
                .putExtra(EXTRA_TOKEN, token(context));
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(start);
            else context.startService(start);
        } catch (RuntimeException ignored) {
            // No service, no search.
        }
    }

    /**
     * Makes any state the service still holds from the page stale. It lets go of the radio
     * unless its own list is playing; the page will say what it wants.
     */
    static void shutdown() {
        RadioService service = instance;
        if (service != null) {
            // An inactive empty state. It marks what the page said as stale without touching the
            // display.
            service.webState = new State();
            if (!service.nativeSource) service.close();
        }
    }

    /** State of the radio as reported by the page. */
    static final class State {
        boolean active;
        boolean held;
        boolean playing;
        /** Changes with the station even while the song does not. */
        String id = "";
        String title = "";
        String artist = "";
        String station = "Lattenradio";
        String logo = "";
        String error = "";

        /**
         * Returns null for text that is not a JSON object. Missing fields fall back to the
         * defaults above.
         */
        static State parse(String json) {
            try {
                JSONObject o = new JSONObject(json);
                State s = new State();
                s.active = o.optBoolean("active");
                s.held = o.optBoolean("held");
                s.playing = o.optBoolean("playing");
                s.title = o.optString("title", "");
                s.artist = o.optString("artist", "");
                s.station = o.optString("station", "Lattenradio");
                s.logo = o.optString("logo", "");
                s.id = o.optString("id", "");
                s.error = o.optString("error", "");
                return s;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaSession session;
    private NativeRadio radio;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private State state = new State();
    /** What the page last said. */
    private State webState = new State();
    private boolean nativeSource = false;
    private boolean started = false;
    private boolean foreground = false;
    private boolean destroyed = false;
    private Bitmap appIcon;
    private Bitmap listIcon;
    private Bitmap art;
    private String artUrl = "";
    /** The station list problem this service put on display, so it can take it down again. */
    private String shownProblem = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.radio_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        radio = new NativeRadio(this, this);

        session = new MediaSession(this, "Lattenradio");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { RadioService.this.play(); }
            @Override public void onPause() { RadioService.this.pause(); }
            @Override public void onStop() { RadioService.this.pause(); }
            @Override public void onSkipToNext() { RadioService.this.skip(1); }
            @Override public void onSkipToPrevious() { RadioService.this.skip(-1); }

            @Override
            public void onPlayFromMediaId(String id, Bundle extras) {
                // The media browser id is the station id.
                RadioService.this.useNative();
                RadioService.this.radio.play(id, null);
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                RadioService.this.useNative();
                RadioService.this.radio.play(null, query == null ? "" : query);
            }
        });
        session.setSessionActivity(openAppIntent());
        // The session has metadata and actions before its token is handed to connecting browsers.
        updateSession();
        setSessionToken(session.getSessionToken());

        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LattenWeb:radio");
        // Not reference-counted: one release() frees the lock however often it was acquired.
        wakeLock.setReferenceCounted(false);
        // Keeps Wi-Fi up while streaming. Best effort: without the service the radio must
        // still start.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            // HIGH_PERF asks for a Wi-Fi connection that does not drop into power saving while
            // streaming.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LattenWeb:radio");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        // A startForegroundService() must be answered with startForeground() within a few seconds.
        // This uses the state from before this start; the pending state below may promote again
        // through apply().
        if (!foreground && state.active) promote();

        // A state posted while we were not running arrives together with the start that
        // woke us.
        State queued = pending;
        if (queued != null) {
            pending = null;
            fromWeb(queued);
        }

        String action = intent != null ? intent.getAction() : null;
        // The notification's buttons address the exported service: a token closes the door.
        if (action != null && !token(this).equals(intent.getStringExtra(EXTRA_TOKEN))) {
            action = null;
        }

        if (ACTION_SEARCH.equals(action)) {
            useNative();
            radio.play(null, intent.getStringExtra(EXTRA_QUERY));
            // foreground is still false if the search did not make the radio active at once.
            if (!foreground && !state.active) {
                // Nothing playing: the promised startForeground() must still happen before
                // leaving again.
                promote();
                close();
            }
        } else if (ACTION_TOGGLE.equals(action)) {
            // What the button shows is what it must do. A held radio shows a play icon
            // (un-hold must find a button) but there is nothing to pause.
            if (!state.active || state.held) play();
            else pause();
        } else if (ACTION_CLOSE.equals(action)) {
            pause();
            close();
        } else if (!foreground && !state.active && action == null) {
            // The system restarted us and there is nothing to hand it. Leave again.
            promote();
            close();
        }
        // STICKY would restart us with a null intent; the state comes fresh from the page anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away must not strand a wake lock and a foreground service with no
        // controls—unless the radio is still playing on its own list.
        if (!nativeSource || !radio.isOn()) close();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        radio.release();
        releaseLocks();
        if (session != null) session.release();
        // A newer instance may already have registered. Only clear the field if it is still this
        // one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** The page's radio: mirrored, and driven by plain commands. */
    private void fromWeb(State s) {
        webState = s;
        // The page switched the radio on again while the list was playing: the page wins
        // (one radio at a time), the list steps aside.
        if (nativeSource) {
            // While the list plays, a page that reports "off" is recorded in webState but does not
            // take over the display.
            if (!s.active) return;
            nativeSource = false;
            radio.stop();
        }
        apply(s);
    }

    @Override
    public void onRadioChanged() {
        // Callbacks may still arrive after release() in onDestroy().
        if (nativeSource && !destroyed) apply(radio.snapshot());
    }

    /** Switches to the native list; the page's radio is stopped so only one plays. */
    private void useNative() {
        if (nativeSource) return;
        nativeSource = true;
        // The page is told to stop only if it reported an active radio.
        if (webState.active) MainActivity.radioCommand("stop");
    }

    private void play() {
        // The page's radio while there is a page; otherwise the native list.
        if (!nativeSource && MainActivity.hasPage()) {
            MainActivity.radioCommand("play");
            return;
        }
        useNative();
        radio.play(null, null);
    }

    private void pause() {
        if (nativeSource) radio.stop();
        else MainActivity.radioCommand("stop");
    }

    private void skip(int direction) {
        // The current station is read before useNative() switches the source, so a skip moves on
        // from what the page was playing.
        String current = nativeSource ? radio.stationId() : webState.id;
        useNative();
        radio.skip(direction, current);
    }

    private void apply(State s) {
        // This comparison must run before loadArt() below, which sets artUrl to the new logo.
        boolean logoChanged = !s.logo.equals(artUrl);
        state = s;
        if (logoChanged) loadArt(s.logo);

        if (s.active) {
            ensureStarted();
            if (!session.isActive()) session.setActive(true);
            updateSession();
            keepAwake();
            if (!foreground) promote();
            else notifyNow();
        } else {
            updateSession();
            releaseLocks();
            if (foreground) {
                // Detach, not remove: the notification stays, and with setOngoing(false) it can
                // now be swiped away.
                stopForegroundCompat(false);
                foreground = false;
            }
            // A started service keeps showing its notification, even for "nothing playing".
            if (started) notifyNow();
        }
    }

    /** Starts the service once, so that it can be promoted. */
    private void ensureStarted() {
        if (started) return;
        try {
            Intent start = new Intent(this, RadioService.class);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(start);
            else startService(start);
            started = true;
        } catch (RuntimeException ignored) {
            // Never crash the app over audio; the page keeps playing.
        }
    }

    /** Keeps the promise to call startForeground() after a foreground start. */
    private void promote() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, build());
            }
            foreground = true;
        } catch (RuntimeException ignored) {
            // Last resort: a notification beats a crash.
            notifyNow();
        }
    }

    private void close() {
        // Leaving the native source means the next play goes back to the page if one exists.
        nativeSource = false;
        releaseLocks();
        stopForegroundCompat(true);
        foreground = false;
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        if (session != null) session.setActive(false);
        stopSelf();
        // After stopSelf(), the next active state must start the service again through
        // ensureStarted().
        started = false;
    }

    private void stopForegroundCompat(boolean removeNotification) {
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
    }

    private final Runnable renewLocks = new Runnable() {
        @Override
        public void run() {
            if (state.active) keepAwake();
        }
    };

    /** acquire(timeout), not unnecessary refcounting: the lock lifts on its own if we crash, and renewed while playing. */
    private void keepAwake() {
        // The lock is not reference-counted, so each call only resets its timeout instead of
        // stacking holds.
        if (wakeLock != null) wakeLock.acquire(LOCK_MINUTES * 60L * 1000L);
        // isHeld() keeps the Wi-Fi lock from being acquired again on every renewal.
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        main.removeCallbacks(renewLocks);
        // Renews after 15 − 5 = 10 minutes, which leaves 5 minutes of margin before the wake lock
        // lapses.
        main.postDelayed(renewLocks, (LOCK_MINUTES - 5) * 60L * 1000L);
    }

    private void releaseLocks() {
        main.removeCallbacks(renewLocks);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    private static String token(Context context) {
        // The token is created once and then kept in the app's private preferences. The
        // notification's PendingIntents carry it, and the service compares it with every action.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        String token = prefs.getString(PREF_TOKEN, "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_TOKEN, token).apply();
        }
        return token;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackage, int clientUid, Bundle rootHints) {
        // Exported: anyone may ask, not everyone may see the list.
        if (!allowedClient(clientPackage, clientUid)) return null;
        // No root is offered for a recent-media request, so the system has nothing to resume from
        // here.
        if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) return null;
        // One refresh on demand if due, so the first contact finds current stations.
        if (radio.stationsStale()) radio.loadStations(null);

        Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
        return new BrowserRoot(ROOT, extras);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Only the root has children. Any other id gets an empty list.
        if (!ROOT.equals(parentId)) {
            result.sendResult(new ArrayList<>());
            return;
        }
        if (!radio.stations().isEmpty()) {
            result.sendResult(stationItems());
            return;
        }
        // Answer once the list has loaded.
        result.detach();
        radio.loadStations(() -> result.sendResult(stationItems()));
    }

    /**
     * The list arrived (or was refreshed) out of context of any request: tell the
     * browsing client, and show or clear the list's problem only while the radio is off.
     */
    @Override
    public void onStationsChanged() {
        if (destroyed) return;
        notifyChildrenChanged(ROOT);
        if (state.active) return;
        String problem = radio.stationsProblem();
        // Only a problem this service put up counts as its own. An error the page reported is
        // never cleared here.
        boolean shownByUs = !shownProblem.isEmpty() && shownProblem.equals(state.error);
        // Comparing with the shown error keeps the same problem from rebuilding the notification
        // on every refresh.
        if (!problem.isEmpty() && !problem.equals(state.error)) {
            shownProblem = problem;
            State error = new State();
            error.error = problem;
            apply(error);
        } else if (problem.isEmpty() && shownByUs) {
            shownProblem = "";
            apply(new State());
        }
    }

    private List<MediaBrowser.MediaItem> stationItems() {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        for (NativeRadio.Station station : radio.stations()) {
            MediaDescription description = new MediaDescription.Builder()
                    .setMediaId(station.id)
                    .setTitle(station.name)
                    .setSubtitle(station.hint)
                    // The logo is what the driver recognizes; the app icon stands in.
                    .setIconBitmap(station.icon != null ? station.icon : listIcon())
                    .build();
            items.add(new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    /** Android Auto (and the system's shells for it), the assistant and the watch may browse. */
    private static final Set<String> MEDIA_CLIENTS = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",          // Android Auto
            "com.google.android.googlequicksearchbox",         // the assistant
            "com.google.android.carassistant",                 // Android Auto's assistant
            "com.google.android.wearable.app",                 // the watch
            "com.android.car.media"));                         // the car's own shell

    private boolean allowedClient(String packageName, int uid) {
        // The app itself and the system are always let in.
        if (uid == android.os.Process.myUid() || uid == android.os.Process.SYSTEM_UID) return true;
        PackageManager pm = getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        // clientPackage is only what the caller claims. It counts only if it belongs to the
        // calling uid.
        if (packages == null || !Arrays.asList(packages).contains(packageName)) return false;
        if (MEDIA_CLIENTS.contains(packageName)) return true;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Preinstalled apps, and updates of them, may browse too.
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void updateSession() {
        // Without a song title, the station becomes the title and the radio's name the artist.
        // With a title but no artist, the station takes the artist line.
        String title = state.title.isEmpty() ? state.station : state.title;
        String artist = state.title.isEmpty() ? getString(R.string.radio_name)
                : (state.artist.isEmpty() ? state.station : state.artist);

        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM,
                        getString(R.string.radio_name) + " · " + state.station);
        Bitmap big = art != null ? art : appIcon();
        meta.putBitmap(MediaMetadata.METADATA_KEY_ART, big);

        if (!state.id.isEmpty()) {
            meta.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, state.id);
        }

        session.setMetadata(meta.build());

        // Precedence: an error wins over paused, and paused over playing. Active and not held, but
        // not playing yet, shows as buffering.
        int s = !state.error.isEmpty() ? PlaybackState.STATE_ERROR
                : !state.active || state.held ? PlaybackState.STATE_PAUSED
                : state.playing ? PlaybackState.STATE_PLAYING
                : PlaybackState.STATE_BUFFERING;
        PlaybackState.Builder builder = new PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(s, PlaybackState.PLAYBACK_POSITION_UNKNOWN, state.active && !state.held ? 1f : 0f);
        if (!state.error.isEmpty()) {
            builder.setErrorMessage(state.error);
        }
        session.setPlaybackState(builder.build());
    }

    // Radio cycles its whole list, but moving on and back is how a playlist is
    // steered—Android Auto hides buttons it has no action for.
    private static final long ACTIONS = PlaybackState.ACTION_PLAY
            | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE
            | PlaybackState.ACTION_STOP
            | PlaybackState.ACTION_SKIP_TO_NEXT
            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackState.ACTION_PLAY_FROM_SEARCH;

    private void notifyNow() {
        try {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, build());
        } catch (SecurityException ignored) {
            // The notification is not allowed: the service still runs, silently.
        }
    }

    private Notification build() {
        Notification.Builder n = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        boolean playing = state.active && !state.held;

        String title = state.title.isEmpty() ? state.station : state.title;
        String text = !state.error.isEmpty() ? state.error
                : state.title.isEmpty() ? getString(playing ? R.string.radio_name : R.string.radio_paused)
                : state.artist.isEmpty() ? state.station : state.artist;

        n.setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(playing ? state.station : getString(R.string.radio_paused))
                .setLargeIcon(art != null ? art : appIcon())
                .setContentIntent(openAppIntent())
                .setDeleteIntent(serviceIntent(ACTION_CLOSE, 2))
                .setOngoing(state.active)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, playing ? R.drawable.ic_stat_pause : R.drawable.ic_stat_play),
                        getString(playing ? R.string.radio_pause : R.string.radio_play),
                        serviceIntent(ACTION_TOGGLE, 1)).build())
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_stat_close),
                        getString(R.string.radio_close),
                        serviceIntent(ACTION_CLOSE, 2)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1));

        if (Build.VERSION.SDK_INT < 26) n.setPriority(Notification.PRIORITY_LOW);
        // On Android 12 and later, the notification shows at once instead of after the system's
        // delay for foreground services.
        if (Build.VERSION.SDK_INT >= 31) n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return n.build();
    }

    private PendingIntent serviceIntent(String action, int request) {
        Intent intent = new Intent(this, RadioService.class)
                .setAction(action)
                .putExtra(EXTRA_TOKEN, token(this)); // the service is exported, the notification is ours
        // Distinct request codes keep the toggle and close PendingIntents apart.
        // FLAG_UPDATE_CURRENT refreshes the token extra in each.
        return PendingIntent.getService(this, request, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Opens the app through its own launch intent. */
    private PendingIntent openAppIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Fallback when the package has no launch intent: open MainActivity directly.
        if (intent == null) intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The launcher icon, rasterized once. */
    private Bitmap appIcon() {
        if (appIcon != null) return appIcon;
        try {
            Drawable drawable = getDrawable(R.mipmap.ic_launcher);
            if (drawable == null) return null;
            // The launcher drawable need not be a bitmap, so it is drawn into a fixed 192 × 192
            // one for metadata and the large icon.
            Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, 192, 192);
            drawable.draw(canvas);
            appIcon = bitmap;
        } catch (RuntimeException ignored) {
            appIcon = null;
        }
        return appIcon;
    }

    /** The launcher icon, downscaled once for the station list. */
    private Bitmap listIcon() {
        if (listIcon == null && appIcon() != null) {
            // 128 × 128, smaller than the 192 px icon, for each station entry in the browse list.
            listIcon = Bitmap.createScaledBitmap(appIcon(), 128, 128, true);
        }
        return listIcon;
    }

    /** Loads the station logo off the main thread; https only. */
    private void loadArt(String url) {
        // artUrl is set before the scheme check, so a rejected or empty logo still counts as
        // current and cancels any fetch in flight. Clearing art drops the old station's logo right
        // away.
        artUrl = url;
        art = null;
        if (url.isEmpty() || !"https".equals(Uri.parse(url).getScheme())) return;
        new Thread(() -> {
            Bitmap bitmap = fetchBitmap(url, 256);
            main.post(() -> {
                // The page may have moved to another station while we fetched.
                if (instance == this && url.equals(artUrl) && bitmap != null) {
                    art = bitmap;
                    updateSession();
                    if (started) notifyNow();
                }
            });
        }).start();
    }

    private static final int ART_MAX_BYTES = 3 * 1024 * 1024;

    /**
     * Fetches an image over https. Without a cap, a server answering with endless data
     * drags the radio down with it. The image is downsampled while decoding to about the
     * wanted size. Only the app's own host gets the login cookie; on any other, the request
     * goes out with none.
     */
    static Bitmap fetchBitmap(String url, int wantedPx) {
        Uri uri = Uri.parse(url);
        if (url.isEmpty() || !"https".equals(uri.getScheme())) return null;
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            if (MainActivity.isOwnHost(uri.getHost())) {
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            }
            // getContentLength() is -1 when the server sends no length, which passes this check;
            // readLimited then enforces the same cap while reading.
            if (connection.getResponseCode() == 200 && connection.getContentLength() <= ART_MAX_BYTES) {
                try (InputStream in = connection.getInputStream()) {
                    byte[] data = readLimited(in);
                    if (data != null) {
                        BitmapFactory.Options first = new BitmapFactory.Options();
                        first.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, first);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 1;
                        int longer = Math.max(first.outWidth, first.outHeight);
                        while (longer / (opts.inSampleSize * 2) >= wantedPx) opts.inSampleSize *= 2;
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    }
                }
            }
        } catch (Exception ignored) {
            // Nothing loaded: the placeholder icon stands.
        } finally {
            // Disconnecting in finally frees the connection even after a timeout or failed decode.
            if (connection != null) connection.disconnect();
        }
        return bitmap;
    }

    private static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            // The cap is 3 × 1024 × 1024 = 3,145,728 bytes. One byte more and the whole image is
            // dropped rather than decoded from a cut-off stream.
            if (out.size() > ART_MAX_BYTES) return null;
        }
        return out.toByteArray();
    }
}
