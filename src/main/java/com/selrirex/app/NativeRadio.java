/*
 * Plays the site's radio natively through one MediaPlayer at a time, reading the station list and
 * now-playing data as JSON from the site's /radio endpoints with the WebView's cookies. Control
 * runs from play or skip through choose and start, then either straight to begin for https streams
 * or through loadTrack for "local" stations, which fetches each track file and seeks to the live
 * offset. Failures go to reconnect, which retries with growing delays, while halt tears everything
 * down. State is changed on the main thread, network work runs on the executor and posts results
 * back, and the counters playSeq, trackSeq and pollSeq let late replies be dropped. Audio focus
 * and the becoming-noisy broadcast pause or stop playback, and changed() only notifies the
 * Listener when the visible state really differs.
 */
package com.selrirex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Radio without the WebView: one MediaPlayer, station state read from the
 * site's /radio/* JSON with the cookies of the shared CookieManager.
 */
final class NativeRadio {

    /**
     * Built from one entry of the stations JSON array; a missing name falls back to the id, and
     * the logo is resolved against SITE and kept only if the result is https, otherwise it is "".
     */
    static final class Station {
        final String id;
        final String name;
        final String hint;
        final String kind;
        final String stream;
        final String logo;
        /**
         * Null until loadIcons fetches it or readStations carries it over from the previous list;
         * set on the main thread.
         */
        Bitmap icon;

        Station(JSONObject json) {
            id = json.optString("id", "");
            name = json.optString("name", id);
            hint = json.optString("hint", "");
            kind = json.optString("kind", "");
            stream = json.optString("stream", "");
            logo = absolute(json.optString("logo", ""));
        }
    }

    /**
     * snapshot maps ERROR, LOGIN and EMPTY to error texts, and counts LOADING, PLAYING and HELD as
     * active while playback is wanted.
     */
    private enum Phase { STOPPED, LOADING, PLAYING, HELD, ERROR, EMPTY, LOGIN }

    interface Listener {
        /** Zustand der Anzeige hat sich geändert */
        void onRadioChanged();
        /** Senderliste oder Senderbilder geändert */
        void onStationsChanged();
    }

    /**
     * Base for every JSON request and cookie lookup, and the root against which absolute()
     * resolves relative URLs.
     */
    private static final String SITE = "https://radio.example";
    private static final String PREFS = "lattenweb";
    private static final String PREF_STATION = "radio_station";
    private static final String PREF_STATIONS = "radio_stations";
    /**
     * One hour; used by stationsStale.
     */
    private static final long STATIONS_MAX_AGE_MS = 60L * 60 * 1000;
    /**
     * In seconds: a different track is only sought into when its offset is beyond this, and it
     * also caps the wait before asking again for the next track.
     */
    private static final double MAX_LAG = 30;
    /**
     * In seconds: once the finished track has at most this much left on the server's clock,
     * loadTrack switches to the next track.
     */
    private static final double MAX_LEAD = 3;
    private static final int STALL_MS = 20000;
    /** Abbruch nach so vielen Wiederverbindungen */
    private static final int MAX_RETRIES = 6;
    /**
     * Longest edge of a station icon after scaling.
     */
    private static final int ICON_PX = 128;
    /**
     * readText aborts once a response body grows past this size.
     */
    private static final int JSON_MAX_BYTES = 256 * 1024;

    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    private final Context context;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final AudioManager audio;
    /**
     * Every network reply, retry, stall check and poll is posted here, so state is only touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newCachedThreadPool();

    /**
     * Replaced in place by readStations, from the constructor and from main-thread callbacks;
     * loadIcons iterates a copy.
     */
    private final List<Station> stations = new ArrayList<>();
    /**
     * From the "default" field; the third fallback in choose.
     */
    private String defaultId = "";
    /**
     * Persisted under PREF_STATION and restored in the constructor, so it can be "" before the
     * first choice.
     */
    private String stationId;
    /**
     * elapsedRealtime of the last successful network load; 0 means none yet, even when a cached
     * list was restored.
     */
    private long stationsLoaded = 0;
    /**
     * Lets concurrent loadStations calls share one request; their callbacks wait in afterStations.
     */
    private boolean stationsLoading = false;
    /**
     * Set by a 403 from the stations request and cleared by a successful one.
     */
    private boolean loginNeeded = false;
    private final List<Runnable> afterStations = new ArrayList<>();

    /**
     * Listeners compare their player against this field, so events from a replaced or released
     * player are ignored.
     */
    private MediaPlayer player;
    private boolean prepared = false;
    /** Wiedergabe gewünscht — also weder gestoppt noch fehlerhaft */
    private boolean wanted = false;
    /** pausiert wegen vorübergehendem Fokusverlust */
    private boolean held = false;
    /**
     * While set, applyVolume plays at 20 % volume.
     */
    private boolean ducked = false;
    private boolean hasFocus = false;
    private boolean noisyRegistered = false;

    private Phase phase = Phase.STOPPED;
    private String title = "";
    private String artist = "";
    private String stationName = "";
    private String logo = "";

    /**
     * Id of the local track being played; passed as previousId to loadTrack when it ends.
     */
    private String trackId = null;
    /**
     * Drives the backoff in reconnect; reset in choose and by a successful startPlayer.
     */
    private int retries = 0;
    /** zählt jede neue Wiedergabe auf, damit verspätete Antworten verworfen werden */
    private int playSeq = 0;
    /**
     * Bumped per loadTrack and per poll request respectively, and by halt, so only the newest
     * reply is applied.
     */
    private int trackSeq = 0;
    private int pollSeq = 0;
    /**
     * Key of the state last reported by changed().
     */
    private String lastSent = "";
    /**
     * Set by release; blocks new requests and suppresses callbacks still on their way.
     */
    private boolean released = false;

    /**
     * Posted by reconnect after the backoff delay; does nothing if playback was stopped meanwhile.
     */
    private final Runnable retry = () -> { if (wanted) start(); };
    /**
     * Watchdog armed by watchStall: if nothing is playing after STALL_MS, tear down and retry.
     */
    private final Runnable stall = () -> {
        if (wanted && !held && phase != Phase.PLAYING) reconnect();
    };
    /**
     * Argument for the delayed trackTask, kept so the re-check still compares against the finished
     * track.
     */
    private String trackAfter;
    private final Runnable trackTask = () -> { if (wanted) loadTrack(trackAfter); };
    private final Runnable pollTask = this::poll;

    /** Verloren: pausieren. Endgültig genommen: Wiedergabe beenden. Zurück: weitermachen. */
    private final AudioManager.OnAudioFocusChangeListener onFocus = change -> {
        // Runs on the main Handler on API 26 and up, where Focus26 registers it with that Handler.
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (wanted) hold();
                break;
            // A permanent loss goes through halt, which also gives up focus and unregisters the
            // noisy receiver.
            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ducked = true;
                applyVolume();
                break;
            // Restores full volume and resumes only if hold() paused playback and it is still
            // wanted.
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                ducked = false;
                applyVolume();
                if (held && wanted) {
                    held = false;
                    // Lokaler Player ist noch vorbereitet — einfach fortsetzen
                    if (isLocal() && player != null && prepared) {
                        // A prepared local player resumes where it paused; any other case rebuilds
                        // playback through start().
                        startPlayer();
                    } else {
                        start();
                    }
                }
                break;
            default:
                break;
        }
    };

    /**
     * Registered by choose and unregistered by halt, so it only listens while playback is set up.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Kopfhörer raus / Bluetooth weg — anhalten
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) stop();
        }
    };

    /**
     * Restores the last station and the cached list so stations() can be shown before any network
     * load; stationsLoaded stays 0, so stationsStale reports true. A broken cache leaves the list
     * empty.
     */
    NativeRadio(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stationId = prefs.getString(PREF_STATION, "");
        try {
            readStations(new JSONObject(prefs.getString(PREF_STATIONS, "{}")));
        } catch (JSONException ignored) {
            // fehlerhaft gespeichert — ignorieren
        }
    }

    // ---- Queries (werden aus dem Hauptthread heraus gestellt) ----

    boolean isOn() {
        return wanted;
    }

    String stationId() {
        return stationId;
    }

    List<Station> stations() {
        return stations;
    }

    /**
     * elapsedRealtime is used so wall-clock changes do not affect the age; a never-loaded list is
     * always stale.
     */
    boolean stationsStale() {
        return SystemClock.elapsedRealtime() - stationsLoaded > STATIONS_MAX_AGE_MS
                || stationsLoaded == 0;
    }

    /**
     * Empty while stations exist; otherwise the login text after a 403, or the generic stations
     * text.
     */
    String stationsProblem() {
        if (!stations.isEmpty()) return "";
        return context.getString(loginNeeded ? R.string.radio_car_login : R.string.radio_car_stations);
    }

    /**
     * Builds a fresh State from the fields; the station name falls back to radio_name, and error
     * is set only for ERROR, LOGIN and EMPTY.
     */
    RadioService.State snapshot() {
        RadioService.State state = new RadioService.State();
        state.active = wanted && (phase == Phase.LOADING || phase == Phase.PLAYING
                || phase == Phase.HELD);
        state.playing = phase == Phase.PLAYING;
        state.held = phase == Phase.HELD;
        state.title = title;
        state.artist = artist;
        state.station = stationName.isEmpty() ? context.getString(R.string.radio_name) : stationName;
        state.logo = logo;
        state.id = stationId;
        if (phase == Phase.ERROR) {
            state.error = context.getString(R.string.radio_car_offline);
        } else if (phase == Phase.LOGIN) {
            state.error = context.getString(R.string.radio_car_login);
        } else if (phase == Phase.EMPTY) {
            state.error = context.getString(R.string.radio_car_empty);
        }
        return state;
    }

    // ---- Sender laden ----

    void loadStations(Runnable after) {
        // Queued before the guard so a caller arriving while a load is running is still run when
        // that load ends.
        if (after != null) afterStations.add(after);
        if (stationsLoading || released) return;
        stationsLoading = true;
        // The callback runs on the main thread, after the request has finished or failed.
        getJson("/radio/stations", (json, code) -> {
            stationsLoading = false;
            if (released) return;
            // A 403 carries no JSON, because getJson only parses 200 responses.
            if (code == 403) loginNeeded = true;
            if (json != null && json.optBoolean("ok")) {
                loginNeeded = false;
                readStations(json);
                stationsLoaded = SystemClock.elapsedRealtime();
                // The raw reply is cached so the constructor can rebuild the list on the next
                // start.
                prefs.edit().putString(PREF_STATIONS, json.toString()).apply();
                loadIcons();
            }
            // The callbacks below run even when the load failed; each one checks the list itself.
            listener.onStationsChanged();
            // Auch bei Fehler ausführen — die Wartenden prüfen selbst das Ergebnis
            List<Runnable> pending = new ArrayList<>(afterStations);
            afterStations.clear();
            for (Runnable run : pending) run.run();
        });
    }

    /**
     * Without a "stations" array the list and defaultId stay as they were. Icons are keyed by id
     * plus logo URL, so a station whose logo changed gets a new fetch.
     */
    private void readStations(JSONObject json) {
        JSONArray list = json.optJSONArray("stations");
        if (list == null) return;
        // Schon geladene Bilder behalten
        Map<String, Bitmap> kept = new HashMap<>();
        for (Station station : stations) {
            if (station.icon != null) kept.put(station.id + "\n" + station.logo, station.icon);
        }
        stations.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject object = list.optJSONObject(i);
            if (object == null) continue;
            Station station = new Station(object);
            // Entries without an id are skipped, so every listed station can be looked up by id.
            if (station.id.isEmpty()) continue;
            station.icon = kept.get(station.id + "\n" + station.logo);
            stations.add(station);
        }
        defaultId = json.optString("default", "");
    }

    /**
     * Starts one executor task for each station that has a logo but no icon yet, and puts the
     * result on the captured Station object on the main thread.
     */
    private void loadIcons() {
        // Kopie — die Liste kann sich währenddessen ändern
        List<Station> pending = new ArrayList<>(stations);
        for (Station station : pending) {
            if (station.icon != null || station.logo.isEmpty()) continue;
            net.execute(() -> {
                Bitmap bitmap = RadioService.fetchBitmap(station.logo, ICON_PX);
                // Only shrinks: a 512×256 image gives scale 0.25 and becomes 128×64, while 100×80
                // stays as is.
                if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > ICON_PX) {
                    float scale = ICON_PX / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }
                final Bitmap result = bitmap;
                main.post(() -> {
                    // A failed fetch leaves icon null, so the next loadIcons tries again.
                    if (result == null || released) return;
                    station.icon = result;
                    listener.onStationsChanged();
                });
            });
        }
    }

    /**
     * Linear search by id; returns null for null or an unknown id.
     */
    private Station station(String id) {
        if (id == null) return null;
        for (Station station : stations) {
            if (station.id.equals(id)) return station;
        }
        return null;
    }

    /** Freitextsuche: Name gewinnt vor dem Hinweis */
    private String find(String query) {
        String needle = normalize(query);
        if (needle.isEmpty()) return null;
        for (Station station : stations) {
            String name = normalize(station.name);
            if (name.isEmpty()) continue;
            if (name.contains(needle) || needle.contains(name)) return station.id;
        }
        for (Station station : stations) {
            if (normalize(station.hint).contains(needle)) return station.id;
        }
        return null;
    }

    private static String normalize(String value) {
        // Lowercases with the root locale and removes everything but letters and digits, so
        // "Radio-1 FM" becomes "radio1fm".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    // ---- Ansagen ----

    void play(String id, String query) {
        if (released) return;
        boolean sameWasPlaying = wanted && (phase == Phase.PLAYING || phase == Phase.LOADING);
        wanted = true;

        // An empty list is loaded first; LOADING is shown meanwhile and the choice is made in the
        // callback.
        if (stations.isEmpty()) {
            // Ohne Senderliste geht nichts — erst laden; playSeq verwirft veraltete Aufrufe
            final int seq = ++playSeq;
            setPhase(Phase.LOADING);
            loadStations(() -> {
                // A newer play or a halt has bumped playSeq or cleared wanted, so this older
                // request is dropped.
                if (seq != playSeq || !wanted) return;
                if (stations.isEmpty()) {
                    fail(loginNeeded ? Phase.LOGIN : Phase.ERROR);
                    return;
                }
                choose(id, query, false);
            });
            return;
        }
        choose(id, query, sameWasPlaying);
    }

    /**
     * A non-null query wins over id; then the saved station, the default, and finally the first
     * entry are tried, so the list must not be empty here.
     */
    private void choose(String id, String query, boolean refreshIfSame) {
        Station target = station(query != null ? find(query) : id);
        if (target == null) target = station(stationId);
        if (target == null) target = station(defaultId);
        if (target == null) target = stations.get(0);

        if (refreshIfSame && target.id.equals(stationId)) return;

        // Nach vorübergehendem Verlust den Fokus neu anfordern
        if (held) hasFocus = false;
        // If focus is denied while held, held stays set and startPlayer will only prepare, showing
        // HELD until focus returns.
        if (!requestFocus() && !held) {
            wanted = false;
            setPhase(Phase.STOPPED);
            return;
        }
        // held is cleared only when focus was actually granted.
        if (hasFocus) held = false;

        // A station change is persisted and the old title, artist and logo are dropped so they are
        // not shown for the new station.
        if (!target.id.equals(stationId)) {
            stationId = target.id;
            prefs.edit().putString(PREF_STATION, target.id).apply();
            // Anzeige des alten Senders verwerfen
            title = "";
            artist = "";
            logo = "";
        }
        trackId = null;
        stationName = target.name;
        // The list's logo stands in until stationInfo supplies one from /radio/now.
        if (logo.isEmpty()) logo = target.logo;
        retries = 0;
        registerNoisy();
        start();
        // poll reschedules itself, so one call starts the metadata updates for this station.
        poll();
    }

    /**
     * Wraps around the list: index 0 with delta −1 on 5 stations gives ((−1 % 5) + 5) % 5 = 4. An
     * unknown current station counts as index 0, and an empty list falls back to play(null, null).
     */
    void skip(int delta, String currentId) {
        if (stations.isEmpty()) {
            play(null, null);
            return;
        }
        String from = currentId == null || currentId.isEmpty() ? stationId : currentId;
        int index = stations.indexOf(station(from));
        if (index < 0) index = 0;
        int count = stations.size();
        int next = ((index + delta) % count + count) % count;
        play(stations.get(next).id, null);
    }

    // ---- Abspielen ----

    void stop() {
        halt(Phase.STOPPED);
    }

    /**
     * After halt the instance cannot be reused: released blocks requests and callbacks, and
     * shutdownNow interrupts running fetches.
     */
    void release() {
        halt(Phase.STOPPED);
        released = true;
        net.shutdownNow();
    }

    private void fail(Phase error) {
        halt(error);
    }

    /**
     * wanted is cleared first so queued callbacks see it; the phase is set last so the listener
     * hears about the final state once.
     */
    private void halt(Phase target) {
        wanted = false;
        held = false;
        // Anstehende Antworten der bisherigen Wiedergabe werden ungelesen verworfen
        playSeq++;
        trackSeq++;
        pollSeq++;
        main.removeCallbacks(retry);
        main.removeCallbacks(stall);
        main.removeCallbacks(pollTask);
        main.removeCallbacks(trackTask);
        releasePlayer();
        abandonFocus();
        unregisterNoisy();
        trackId = null;
        setPhase(target);
    }

    private boolean isLocal() {
        Station station = station(stationId);
        return station != null && "local".equals(station.kind);
    }

    /**
     * Local stations go through loadTrack(null) to join the current track at its live offset;
     * other stations need an https stream URL, otherwise ERROR with no retry.
     */
    private void start() {
        main.removeCallbacks(retry);
        main.removeCallbacks(trackTask);
        Station station = station(stationId);
        if (station == null) {
            fail(Phase.ERROR);
            return;
        }
        if ("local".equals(station.kind)) {
            loadTrack(null);
            return;
        }
        // Nur per https direkt abspielen
        if (station.stream.startsWith("https://")) {
            begin(station.stream, 0);
        } else {
            fail(Phase.ERROR);
        }
    }

    /**
     * Builds a new player for each attempt, arms the stall watchdog, and prepares asynchronously.
     * startMs is honoured only when above 500 ms and at least 1 s before the end: 61000 in a
     * 180000 ms file seeks, 300 starts at 0.
     */
    private void begin(String url, int startMs) {
        releasePlayer();
        setPhase(Phase.LOADING);
        watchStall();

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        prepared = false;
        mediaPlayer.setAudioAttributes(ATTRIBUTES);
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != player) return;
            prepared = true;
            int duration = mp.getDuration();
            if (startMs > 500 && duration > 0 && startMs < duration - 1000) {
                // Playback starts only once the seek has finished.
                mp.setOnSeekCompleteListener(seeked -> {
                    if (seeked == player) startPlayer();
                });
                mp.seekTo(startMs);
            } else {
                startPlayer();
            }
        });
        // Buffering shows LOADING and re-arms the watchdog; buffering end cancels it. Returning
        // false leaves the event unhandled.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (mp != player || !wanted || held) return false;
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setPhase(Phase.LOADING);
                watchStall();
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                main.removeCallbacks(stall);
                setPhase(Phase.PLAYING);
            }
            return false;
        });
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener for it.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == player && wanted) reconnect();
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // Lokaler Titel zu Ende: nächsten laden; sonst neu verbinden
            if (mp != player || !wanted) return;
            // For local stations the finished trackId tells loadTrack which track to skip past.
            if (isLocal()) loadTrack(trackId);
            else reconnect();
        });

        try {
            // Eigene Adressen brauchen die Cookies der Seite
            Uri uri = Uri.parse(absolute(url));
            Map<String, String> headers = new HashMap<>();
            // Cookies are only sent to hosts that MainActivity.isOwnHost accepts.
            if (MainActivity.isOwnHost(uri.getHost())) {
                String cookie = cookie();
                if (cookie != null) headers.put("Cookie", cookie);
            }
            mediaPlayer.setDataSource(context, uri, headers);
            // Nie synchron — prepare() würde den Hauptthread blockieren
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException error) {
            reconnect();
        }
    }

    /**
     * With held set, the prepared player stays paused in HELD until focus returns; a successful
     * start resets the retry count and cancels the watchdog.
     */
    private void startPlayer() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null || !wanted) return;
        applyVolume();
        if (held) {
            setPhase(Phase.HELD);
            return;
        }
        try {
            mediaPlayer.start();
        } catch (IllegalStateException error) {
            reconnect();
            return;
        }
        retries = 0;
        main.removeCallbacks(stall);
        setPhase(Phase.PLAYING);
    }

    private void releasePlayer() {
        MediaPlayer mediaPlayer = player;
        // The field is cleared before release, so callbacks from this player no longer match and
        // are ignored.
        player = null;
        prepared = false;
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Delays are 1, 2, 4, 8 s, then capped at 15 s for the fifth and sixth retry; the next failure
     * after six retries ends in ERROR.
     */
    private void reconnect() {
        main.removeCallbacks(retry);
        main.removeCallbacks(stall);
        releasePlayer();
        if (retries >= MAX_RETRIES) {
            fail(Phase.ERROR);
            return;
        }
        retries++;
        setPhase(Phase.LOADING);
        long delay = Math.min(15000, 1000L << (retries - 1));
        main.postDelayed(retry, delay);
    }

    /**
     * Re-posting restarts the 20 s window from now.
     */
    private void watchStall() {
        main.removeCallbacks(stall);
        main.postDelayed(stall, STALL_MS);
    }

    // ---- Blocktitel folgen ----

    private void loadTrack(String previousId) {
        final int seq = ++trackSeq;
        final String target = stationId;
        final long asked = SystemClock.elapsedRealtime();
        main.removeCallbacks(trackTask);
        setPhase(Phase.LOADING);
        watchStall();
        getJson("/radio/now?station=" + encode(target), (json, code) -> {
            // Drops the reply if a newer loadTrack ran, playback stopped, or the station changed
            // meanwhile.
            if (seq != trackSeq || !wanted || !target.equals(stationId)) return;
            if (code == 403) {
                fail(Phase.LOGIN);
                return;
            }
            // A failed or not-ok reply is retried through reconnect, which later starts over with
            // loadTrack(null).
            if (json == null || !json.optBoolean("ok")) {
                reconnect();
                return;
            }
            stationInfo(json.optJSONObject("station"));
            JSONObject track = json.optJSONObject("track");
            // No current track ends playback in EMPTY, which also stops polling.
            if (track == null) {
                // Kein Titel verfügbar
                title = "";
                artist = "";
                fail(Phase.EMPTY);
                return;
            }

            double offset = track.optDouble("offset", 0);
            double duration = track.optDouble("duration", 0);
            double startsIn = track.optDouble("starts_in", 0);
            // Noch derselbe Titel und schon über die Hälfte vorbei
            boolean current = track.optString("id").equals(previousId) && startsIn == 0
                    && offset > duration / 2;

            JSONObject song = json.optJSONObject("song");
            if (previousId == null) {
                // Halbe Antwortzeit als Versatz dazurechnen
                double elapsed = (SystemClock.elapsedRealtime() - asked) / 2000.0;
                playTrack(track, song, offset + elapsed);
                return;
            }
            if (!current) {
                // Anderer Titel — nur bei großem Rückstand dorthin springen
                playTrack(track, song, offset > MAX_LAG ? offset : 0);
                return;
            }
            // Example: duration 200, offset 180 and gap 2 leave 22 s, so the task below waits
            // min(30, 22 − 3 + 0.1) = 19.1 s, i.e. 19100 ms.
            double remaining = duration - offset + json.optDouble("gap", 0);
            JSONObject next = json.optJSONObject("next");
            JSONObject nextTrack = next != null ? next.optJSONObject("track") : null;
            if (remaining <= MAX_LEAD && nextTrack != null) {
                // The "next" object supplies both the track and its song data, played from its
                // start.
                playTrack(nextTrack, next, 0);
                return;
            }
            // Noch nicht Zeit für den nächsten Titel — kurz vor dessen Beginn erneut fragen
            main.removeCallbacks(stall);
            trackAfter = previousId;
            main.postDelayed(trackTask,
                    Math.round(Math.min(MAX_LAG, remaining - MAX_LEAD + 0.1) * 1000));
        });
    }

    /**
     * Offsets are rounded to whole milliseconds; missing song data leaves title and artist empty.
     */
    private void playTrack(JSONObject track, JSONObject song, double offsetSeconds) {
        trackId = track.optString("id");
        title = song != null ? song.optString("title", "") : "";
        artist = song != null ? song.optString("artist", "") : "";
        begin(track.optString("url"), (int) Math.round(offsetSeconds * 1000));
    }

    // ---- Titel/Cover/Intervall ----

    private void poll() {
        main.removeCallbacks(pollTask);
        if (!wanted) return;
        final int seq = ++pollSeq;
        final String target = stationId;
        getJson("/radio/now?station=" + encode(target), (json, code) -> {
            if (seq != pollSeq || !wanted || !target.equals(stationId)) return;
            int next = 20;
            if (json != null && json.optBoolean("ok")) {
                // Bei lokalen Sendern stammt der Titel aus dem laufenden Track
                if (!isLocal() || trackId == null) {
                    JSONObject song = json.optJSONObject("song");
                    title = song != null ? song.optString("title", "") : "";
                    artist = song != null ? song.optString("artist", "") : "";
                }
                stationInfo(json.optJSONObject("station"));
                next = json.optInt("next_in", 20);
                changed();
            }
            // 5–60 s
            main.postDelayed(pollTask, Math.max(5, Math.min(60, next)) * 1000L);
        });
    }

    /**
     * Only non-empty values overwrite; logo_large is preferred, and both pass through absolute(),
     * so non-https logos are ignored.
     */
    private void stationInfo(JSONObject object) {
        if (object == null) return;
        String name = object.optString("name", "");
        if (!name.isEmpty()) stationName = name;
        // Großes Logo bevorzugt
        String logoUrl = absolute(object.optString("logo_large", ""));
        if (logoUrl.isEmpty()) logoUrl = absolute(object.optString("logo", ""));
        if (!logoUrl.isEmpty()) logo = logoUrl;
    }

    // ---- Wiederbeleben ----

    private void hold() {
        held = true;
        try {
            if (player != null && prepared && player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {
        }
        main.removeCallbacks(stall);
        setPhase(Phase.HELD);
    }

    /**
     * Without a player nothing happens; startPlayer applies the volume when playback begins.
     */
    private void applyVolume() {
        MediaPlayer mediaPlayer = player;
        if (mediaPlayer == null) return;
        float volume = ducked ? 0.2f : 1f;
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException ignored) {
        }
    }

    // ---- Audio-Fokus ----

    private boolean requestFocus() {
        if (hasFocus) return true;
        if (audio == null) return true;
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) focusRequest = Focus26.request(onFocus, main);
            result = Focus26.gain(audio, focusRequest);
        } else {
            result = audio.requestAudioFocus(onFocus, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    /**
     * Resets the flags even on API 26 and up when no request was ever built.
     */
    private void abandonFocus() {
        if (audio == null) return;
        hasFocus = false;
        ducked = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                Focus26.abandon(audio, focusRequest);
            }
        } else {
            audio.abandonAudioFocus(onFocus);
        }
    }

    // ---- AUDIO_BECOMING_NOISY ----

    private void registerNoisy() {
        if (noisyRegistered) return;
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(noisy, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(noisy, filter);
        }
        noisyRegistered = true;
    }

    /**
     * The flag is cleared first; an IllegalArgumentException from unregistering is swallowed.
     */
    private void unregisterNoisy() {
        if (!noisyRegistered) return;
        noisyRegistered = false;
        try {
            context.unregisterReceiver(noisy);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Held as Object and only handled through Focus26, the one code that casts it to
     * AudioFocusRequest.
     */
    private Object focusRequest;

    /** AudioFocusRequest gibt es erst ab API 26 */
    private static final class Focus26 {
        /**
         * Focus changes are delivered on the given Handler; ducking is handled by onFocus lowering
         * the volume, not by pausing.
         */
        static Object request(AudioManager.OnAudioFocusChangeListener listener, Handler handler) {
            return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(ATTRIBUTES)
                    .setOnAudioFocusChangeListener(listener, handler)
                    .setWillPauseWhenDucked(false)
                    .build();
        }

        static int gain(AudioManager audio, Object request) {
            return audio.requestAudioFocus((AudioFocusRequest) request);
        }

        static void abandon(AudioManager audio, Object request) {
            audio.abandonAudioFocusRequest((AudioFocusRequest) request);
        }
    }

    // ---- Helfer ----

    private void setPhase(Phase value) {
        // Every phase change is passed through changed(), which decides whether the listener hears
        // of it.
        phase = value;
        changed();
    }

    /**
     * The key joins every displayed field, so repeated setPhase calls with the same outcome do not
     * notify the listener again.
     */
    private void changed() {
        RadioService.State state = snapshot();
        String key = state.active + "|" + state.playing + "|" + state.held + "|"
                + state.title + "|" + state.artist + "|" + state.station + "|" + state.logo
                + "|" + state.id + "|" + state.error;
        if (key.equals(lastSent)) return;
        lastSent = key;
        listener.onRadioChanged();
    }

    /**
     * json is null on any failure or non-200 status; code is 0 when no response arrived.
     */
    private interface Done {
        void run(JSONObject json, int code);
    }

    /**
     * HTTP GET gegen die Seite — mit den Cookies des CookieManagers in beide
     * Richtungen. Das Ergebnis kommt auf dem Hauptthread an.
     */
    private void getJson(String path, Done done) {
        if (released) return;
        try {
            net.execute(() -> {
                JSONObject json = null;
                int code = 0;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(SITE + path).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Requested-With", "fetch");
                    String cookie = cookie();
                    if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                    code = connection.getResponseCode();
                    keepCookies(connection);
                    // Only 200 responses are parsed; other codes such as 403 reach the callback
                    // with null JSON.
                    if (code == HttpURLConnection.HTTP_OK) {
                        try (InputStream stream = connection.getInputStream()) {
                            json = new JSONObject(readText(stream));
                        }
                    }
                } catch (Exception ignored) {
                    // Fehler — der Aufrufer bekommt kein JSON
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final JSONObject result = json;
                final int resultCode = code;
                main.post(() -> {
                    if (!released) done.run(result, resultCode);
                });
            });
        } catch (RuntimeException ignored) {
            // Executor schon abgeschaltet
            main.post(() -> {
                if (!released) done.run(null, 0);
            });
        }
    }

    /**
     * Returns null if the CookieManager cannot be used.
     */
    private static String cookie() {
        try {
            return CookieManager.getInstance().getCookie(SITE);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /**
     * The status line has a null header key and is skipped; each Set-Cookie value is stored for
     * SITE and flushed.
     */
    private static void keepCookies(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() == null
                    || !entry.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            try {
                CookieManager cookies = CookieManager.getInstance();
                for (String value : entry.getValue()) cookies.setCookie(SITE, value);
                cookies.flush();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Bodies over JSON_MAX_BYTES throw, which getJson treats like any other failure.
     */
    private static String readText(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            if (output.size() > JSON_MAX_BYTES) throw new IOException("zu groß");
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Form-encodes the station id for the query string; null becomes "".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            return "";
        }
    }

    /**
     * Resolves relative values against the site root, so "/img/a.png" becomes a URL on SITE; any
     * result that is not https becomes "".
     */
    static String absolute(String value) {
        if (value == null || value.isEmpty()) return "";
        try {
            String resolved = new URL(new URL(SITE + "/"), value).toString();
            return resolved.startsWith("https://") ? resolved : "";
        } catch (MalformedURLException error) {
            return "";
        }
    }
}
